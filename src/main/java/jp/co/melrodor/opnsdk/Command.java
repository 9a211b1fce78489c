/*
 * Holds the command strings for a scanner device and a table of setting characters, each tied to a
 * localized display label, a short command code and an int value. The string constants are plain
 * values. The SettingChar enum can be looked up by its display label or by its int value. Labels
 * are fetched from Android string resources through one static Context stored in Command, so
 * setContext must run before any label is read; until then every label is the empty string. That
 * Context is shared by all constants, and a later setContext call changes the labels that every
 * constant returns.
 */
package jp.co.melrodor.opnsdk;

import android.content.Context;

public class Command {
    /**
     * Fixed command codes, one per operation; this class only stores them and never combines or
     * sends them.
     */
    public static final String INITIALIZE_SETTING_ALL = "U1";
    public static final String INITIALIZE_SETTING_BLUETOOTH = "]INIT";
    public static final String GET_FIRMWARE_VERSION = "Z1";
    public static final String SAVE_SETTING = "Z2";
    public static final String READ_BARCODE = "Z";
    public static final String GET_STORED_BARCODE_ALL = "[EBD";
    public static final String ERASE_STORED_BARCODE_ALL = "+-MCLR-+";
    /**
     * Pairs ending in _START and _END (date and time, PIN, remote device address, device name) are
     * separate strings; nothing in this class joins either half to a payload.
     */
    public static final String SET_DATE_AND_TIME_START = "[EBE";
    public static final String SET_DATE_AND_TIME_END = "[EBF";
    public static final String GET_DATE_AND_TIME = "[EBG";
    public static final String GET_BATTERY_LEVEL = "[BAL";
    public static final String GET_SETTING = "[XZ5";
    public static final String SET_PIN_START = "]PINS";
    public static final String SET_PIN_END = "]PINE";
    public static final String SET_REMOTE_DEVICE_ADDRESS_START = "]BDAS";
    public static final String SET_REMOTE_DEVICE_ADDRESS_END = "]BDAE";
    public static final String SET_DEVICE_NAME_START = "[E65";
    public static final String SET_DEVICE_NAME_END = "[E66";
    public static final String SETTING_SIGNAL = "ZZ";
    public static final String SETTING_PERMISSION = "Z7";
    public static final String ENABLE_ACKNAK_CONTROL = "P3";
    public static final String RESPONSE_COMMAND = "WC";
    public static final String DISABLE_TRIGGER = "S7";
    public static final String ENABEL_TRIGGER = "S8";
    public static final String VIBRATOR_ON = "V";
    public static final String BEEP_BUZZER = "B";

    /**
     * Each constant carries a resource id for its label, the code string returned by Command() and
     * the int returned by PFSF(). The lookup methods scan values() in declaration order, so the
     * position of a constant decides which one wins when a search could match more than one.
     */
    public static enum SettingChar {
        /**
         * NONE comes first and has an empty command with value 65535. Because the lookups return
         * the first match, searchByPFSF(65535) returns NONE, and without a Context any search for
         * an empty label also stops here.
         */
        NONE(Command_142, "", 65535),
        NUM_0(Command_001, "Q0", 12288),
        NUM_1(Command_002, "Q1", 12544),
        NUM_2(Command_003, "Q2", 12800),
        NUM_3(Command_004, "Q3", 13056),
        NUM_4(Command_005, "Q4", 13312),
        NUM_5(Command_006, "Q5", 13568),
        NUM_6(Command_007, "Q6", 13824),
        NUM_7(Command_008, "Q7", 14080),
        NUM_8(Command_009, "Q8", 14336),
        NUM_9(Command_010, "Q9", 14592),
        A(Command_011, "0A", 16640),
        B(Command_012, "0B", 16896),
        C(Command_013, "0C", 17152),
        D(Command_014, "0D", 17408),
        E(Command_015, "0E", 17664),
        F(Command_016, "0F", 17920),
        G(Command_017, "0G", 18176),
        H(Command_018, "0H", 18432),
        I(Command_019, "0I", 18688),
        J(Command_020, "0J", 18944),
        K(Command_021, "0K", 19200),
        L(Command_022, "0L", 19456),
        M(Command_023, "0M", 19712),
        N(Command_024, "0N", 19968),
        O(Command_025, "0O", 20224),
        P(Command_026, "0P", 20480),
        Q(Command_027, "0Q", 20736),
        R(Command_028, "0R", 20992),
        S(Command_029, "0S", 21248),
        T(Command_030, "0T", 21504),
        U(Command_031, "0U", 21760),
        V(Command_032, "0V", 22016),
        W(Command_033, "0W", 22272),
        X(Command_034, "0X", 22528),
        Y(Command_035, "0Y", 22784),
        Z(Command_036, "0Z", 23040),
        a_SMALL(Command_037, "$A", 24832),
        b_SMALL(Command_038, "$B", 25088),
        c_SMALL(Command_039, "$C", 25344),
        d_SMALL(Command_040, "$D", 25600),
        e_SMALL(Command_041, "$E", 25856),
        f_SMALL(Command_042, "$F", 26112),
        g_SMALL(Command_043, "$G", 26368),
        h_SMALL(Command_044, "$H", 26624),
        i_SMALL(Command_045, "$I", 26880),
        j_SMALL(Command_046, "$J", 27136),
        k_SMALL(Command_047, "$K", 27392),
        l_SMALL(Command_048, "$L", 27648),
        m_SMALL(Command_049, "$M", 27904),
        n_SMALL(Command_050, "$N", 28160),
        o_SMALL(Command_051, "$O", 28416),
        p_SMALL(Command_052, "$P", 28672),
        q_SMALL(Command_053, "$Q", 28928),
        r_SMALL(Command_054, "$R", 29184),
        s_SMALL(Command_055, "$S", 29440),
        t_SMALL(Command_056, "$T", 29696),
        u_SMALL(Command_057, "$U", 29952),
        v_SMALL(Command_058, "$V", 30208),
        w_SMALL(Command_059, "$W", 30464),
        x_SMALL(Command_060, "$X", 30720),
        y_SMALL(Command_061, "$Y", 30976),
        z_SMALL(Command_062, "$Z", 31232),
        SPACE(Command_063, "5A", 8192),
        EXCLAMATION(Command_064, "5B", 8448),
        DOUBLE_QUOTATION(Command_065, "5C", 8704),
        NUMBER_SIGN(Command_066, "5D", 8960),
        DOLLAR(Command_067, "5E", 9216),
        PERCENT(Command_068, "5F", 9472),
        AMPERSAND(Command_069, "5G", 9728),
        APOSTROPHE(Command_070, "5H", 9984),
        LEFT_PARENTHESIS(Command_071, "5I", 10240),
        RIGHT_PARENTHESIS(Command_072, "5J", 10496),
        ASTERISK(Command_073, "5K", 10752),
        PLUS(Command_074, "5L", 11008),
        COMMA(Command_075, "5M", 11264),
        HYPHEN(Command_076, "5N", 11520),
        PERIOD(Command_077, "5O", 11776),
        SLASH(Command_078, "5P", 12032),
        COLON(Command_079, "6A", 14848),
        SEMI_COLON(Command_080, "6B", 15104),
        LESS_THAN(Command_081, "6C", 15360),
        EQUAL(Command_082, "6D", 15616),
        GREATER_THAN(Command_083, "6E", 15872),
        QUESTION(Command_084, "6F", 16128),
        COMMERCIAL(Command_085, "6G", 16384),
        LEFT_SQUARE_BRACKET(Command_086, "7A", 23296),
        BACK_SLASH(Command_087, "7B", 23552),
        RIGHT_SQUARE_BRACKET(Command_088, "7C", 23808),
        CARET(Command_089, "7D", 24064),
        UNDERSCORE(Command_090, "7E", 24320),
        BACKQUOTE(Command_091, "7F", 24576),
        LEFT_CURLY_BRACKET(Command_092, "9T", 31488),
        PIPE(Command_093, "9U", 31744),
        RIGHT_CURLY_BRACKET(Command_094, "9V", 32000),
        OVER_LINE(Command_095, "9W", 32256),
        NULL(Command_096, "9G", 255),
        SOH(Command_097, "1A", 511),
        STX(Command_098, "1B", 767),
        ETX(Command_099, "1C", 1023),
        EOT(Command_100, "1D", 1279),
        ENQ(Command_101, "1E", 1535),
        ACK(Command_102, "1F", 1791),
        BEL(Command_103, "1G", 2047),
        BS(Command_104, "1H", 2303),
        HT(Command_105, "1I", 2559),
        LF(Command_106, "1J", 2815),
        VT(Command_107, "1K", 3071),
        FF(Command_108, "1L", 3327),
        CR(Command_109, "1M", 3583),
        SO(Command_110, "1N", 3839),
        SI(Command_111, "1O", 4095),
        DLE(Command_112, "1P", 4351),
        DC1(Command_113, "1Q", 4607),
        DC2(Command_114, "1R", 4863),
        DC3(Command_115, "1S", 5119),
        DC4(Command_116, "1T", 5375),
        NAK(Command_117, "1U", 5631),
        SYN(Command_118, "1V", 5887),
        ETB(Command_119, "1W", 6143),
        CAN(Command_120, "1X", 6399),
        EM(Command_121, "1Y", 6655),
        SUB(Command_122, "1Z", 6911),
        ESC(Command_123, "9A", 7167),
        FS(Command_124, "9B", 7423),
        GS(Command_125, "9C", 7679),
        RS(Command_126, "9D", 7935),
        US(Command_127, "9E", 8191),
        DEL(Command_128, "9F", 32767),
        /**
         * From here on the command codes are four characters starting with "[$" instead of two
         * characters like the entries above.
         */
        YEAR(Command_143, "[$YR", 9561),
        MONTH(Command_144, "[$MO", 9549),
        DAY(Command_145, "[$DY", 9540),
        HOUR(Command_146, "[$HR", 9576),
        MINUTE(Command_147, "[$MI", 9581),
        SECOND(Command_148, "[$SC", 9587),
        SCAN_COUNT(Command_149, "[$CT", 9539),
        BARCODE_IDENTIFIER(Command_150, "[$BT", 9556),
        BARCODE_DATA_LENGTH(Command_151, "[$BL", 9548),
        BATTERY(Command_152, "[$BV", 9558),
        BD_ADDRESS(Command_153, "[$AR", 9537),
        TERMINAL_ID(Command_154, "[$ID", 9545),
        TERMINAL_NAME(Command_155, "[$NM", 9550);

        /**
         * Android string resource id used to fetch the localized label; the label text itself is
         * not stored, so it follows the Context's current resources on every call.
         */
        private final int nameId;
        private final String command;
        /**
         * Int value matched exactly by searchByPFSF; the code does no arithmetic on it.
         */
        private final int pfsf;

        /**
         * The name parameter is a resource id, not text; the label is resolved later by
         * getMultilingualName.
         */
        private SettingChar(int name, String command, int pfsf) {
            this.nameId = name;
            this.command = command;
            this.pfsf = pfsf;
        }

        /**
         * Resolves the label again on each call through the shared Command.mContext, so the result
         * depends on the Context set most recently and is empty if none has been set.
         */
        public String Name() {
            return getMultilingualName(Command.mContext);
        }
        /**
         * Returns the code string stored at construction; it is empty only for NONE.
         */
        public String Command() {
            return this.command;
        }
        public int PFSF() {
            return this.pfsf;
        }

        /**
         * Linear search comparing each constant's localized label with searchChar using equals, so
         * the argument must be in the language of the current Context's resources. A null argument
         * never matches, because equals(null) is false, and null comes back. With no Context every
         * label is empty, so only an empty string matches, and the result is NONE as the first
         * constant. Each loop pass calls Name(), so each comparison performs a resource lookup.
         */
        public static SettingChar searchByName(String searchChar) {
            for(SettingChar d : SettingChar.values()) {
                if(d.Name().equals(searchChar)) {
                    return d;
                }
            }
            return null;
        }
        /**
         * Exact int comparison over all constants in declaration order, returning the first hit or
         * null when nothing matches. For example, searchByPFSF(12288) reaches NUM_0 second, after
         * NONE fails with 65535, and returns it.
         */
        public static SettingChar searchByPFSF(int searchValue) {
            for(SettingChar d : SettingChar.values()) {
                if(d.PFSF() == searchValue) {
                    return d;
                }
            }
            return null;
        }

        /**
         * Returns the same localized label as Name() instead of the constant's identifier, so any
         * code that prints or string-concatenates a constant shows the label, and shows nothing
         * before setContext has run.
         */
        @Override
        public String toString() {
            return getMultilingualName(Command.mContext);
        }

        /**
         * Returns the empty string instead of failing when context is null; otherwise it reads the
         * string resource for nameId from that Context's resources.
         */
        private String getMultilingualName(Context context) {
            String name = "";
            if (context != null) {
                name = context.getResources().getString(this.nameId);
            }
            return name;
        }
    }

    /**
     * Resource ids that the enum constructors read as their first argument; each entry points at
     * the label resource with the matching number.
     */
    private static final int Command_001  = R.string.Command_001;
    private static final int Command_002  = R.string.Command_002;
    private static final int Command_003  = R.string.Command_003;
    private static final int Command_004  = R.string.Command_004;
    private static final int Command_005  = R.string.Command_005;
    private static final int Command_006  = R.string.Command_006;
    private static final int Command_007  = R.string.Command_007;
    private static final int Command_008  = R.string.Command_008;
    private static final int Command_009  = R.string.Command_009;
    private static final int Command_010  = R.string.Command_010;
    private static final int Command_011  = R.string.Command_011;
    private static final int Command_012  = R.string.Command_012;
    private static final int Command_013  = R.string.Command_013;
    private static final int Command_014  = R.string.Command_014;
    private static final int Command_015  = R.string.Command_015;
    private static final int Command_016  = R.string.Command_016;
    private static final int Command_017  = R.string.Command_017;
    private static final int Command_018  = R.string.Command_018;
    private static final int Command_019  = R.string.Command_019;
    private static final int Command_020  = R.string.Command_020;
    private static final int Command_021  = R.string.Command_021;
    private static final int Command_022  = R.string.Command_022;
    private static final int Command_023  = R.string.Command_023;
    private static final int Command_024  = R.string.Command_024;
    private static final int Command_025  = R.string.Command_025;
    private static final int Command_026  = R.string.Command_026;
    private static final int Command_027  = R.string.Command_027;
    private static final int Command_028  = R.string.Command_028;
    private static final int Command_029  = R.string.Command_029;
    private static final int Command_030  = R.string.Command_030;
    private static final int Command_031  = R.string.Command_031;
    private static final int Command_032  = R.string.Command_032;
    private static final int Command_033  = R.string.Command_033;
    private static final int Command_034  = R.string.Command_034;
    private static final int Command_035  = R.string.Command_035;
    private static final int Command_036  = R.string.Command_036;
    private static final int Command_037  = R.string.Command_037;
    private static final int Command_038  = R.string.Command_038;
    private static final int Command_039  = R.string.Command_039;
    private static final int Command_040  = R.string.Command_040;
    private static final int Command_041  = R.string.Command_041;
    private static final int Command_042  = R.string.Command_042;
    private static final int Command_043  = R.string.Command_043;
    private static final int Command_044  = R.string.Command_044;
    private static final int Command_045  = R.string.Command_045;
    private static final int Command_046  = R.string.Command_046;
    private static final int Command_047  = R.string.Command_047;
    private static final int Command_048  = R.string.Command_048;
    private static final int Command_049  = R.string.Command_049;
    private static final int Command_050  = R.string.Command_050;
    private static final int Command_051  = R.string.Command_051;
    private static final int Command_052  = R.string.Command_052;
    private static final int Command_053  = R.string.Command_053;
    private static final int Command_054  = R.string.Command_054;
    private static final int Command_055  = R.string.Command_055;
    private static final int Command_056  = R.string.Command_056;
    private static final int Command_057  = R.string.Command_057;
    private static final int Command_058  = R.string.Command_058;
    private static final int Command_059  = R.string.Command_059;
    private static final int Command_060  = R.string.Command_060;
    private static final int Command_061  = R.string.Command_061;
    private static final int Command_062  = R.string.Command_062;
    private static final int Command_063  = R.string.Command_063;
    private static final int Command_064  = R.string.Command_064;
    private static final int Command_065  = R.string.Command_065;
    private static final int Command_066  = R.string.Command_066;
    private static final int Command_067  = R.string.Command_067;
    private static final int Command_068  = R.string.Command_068;
    private static final int Command_069  = R.string.Command_069;
    private static final int Command_070  = R.string.Command_070;
    private static final int Command_071  = R.string.Command_071;
    private static final int Command_072  = R.string.Command_072;
    private static final int Command_073  = R.string.Command_073;
    private static final int Command_074  = R.string.Command_074;
    private static final int Command_075  = R.string.Command_075;
    private static final int Command_076  = R.string.Command_076;
    private static final int Command_077  = R.string.Command_077;
    private static final int Command_078  = R.string.Command_078;
    private static final int Command_079  = R.string.Command_079;
    private static final int Command_080  = R.string.Command_080;
    private static final int Command_081  = R.string.Command_081;
    private static final int Command_082  = R.string.Command_082;
    private static final int Command_083  = R.string.Command_083;
    private static final int Command_084  = R.string.Command_084;
    private static final int Command_085  = R.string.Command_085;
    private static final int Command_086  = R.string.Command_086;
    private static final int Command_087  = R.string.Command_087;
    private static final int Command_088  = R.string.Command_088;
    private static final int Command_089  = R.string.Command_089;
    private static final int Command_090  = R.string.Command_090;
    private static final int Command_091  = R.string.Command_091;
    private static final int Command_092  = R.string.Command_092;
    private static final int Command_093  = R.string.Command_093;
    private static final int Command_094  = R.string.Command_094;
    private static final int Command_095  = R.string.Command_095;
    private static final int Command_096  = R.string.Command_096;
    private static final int Command_097  = R.string.Command_097;
    private static final int Command_098  = R.string.Command_098;
    private static final int Command_099  = R.string.Command_099;
    private static final int Command_100  = R.string.Command_100;
    private static final int Command_101  = R.string.Command_101;
    private static final int Command_102  = R.string.Command_102;
    private static final int Command_103  = R.string.Command_103;
    private static final int Command_104  = R.string.Command_104;
    private static final int Command_105  = R.string.Command_105;
    private static final int Command_106  = R.string.Command_106;
    private static final int Command_107  = R.string.Command_107;
    private static final int Command_108  = R.string.Command_108;
    private static final int Command_109  = R.string.Command_109;
    private static final int Command_110  = R.string.Command_110;
    private static final int Command_111  = R.string.Command_111;
    private static final int Command_112  = R.string.Command_112;
    private static final int Command_113  = R.string.Command_113;
    private static final int Command_114  = R.string.Command_114;
    private static final int Command_115  = R.string.Command_115;
    private static final int Command_116  = R.string.Command_116;
    private static final int Command_117  = R.string.Command_117;
    private static final int Command_118  = R.string.Command_118;
    private static final int Command_119  = R.string.Command_119;
    private static final int Command_120  = R.string.Command_120;
    private static final int Command_121  = R.string.Command_121;
    private static final int Command_122  = R.string.Command_122;
    private static final int Command_123  = R.string.Command_123;
    private static final int Command_124  = R.string.Command_124;
    private static final int Command_125  = R.string.Command_125;
    private static final int Command_126  = R.string.Command_126;
    private static final int Command_127  = R.string.Command_127;
    private static final int Command_128  = R.string.Command_128;
    private static final int Command_142 = R.string.Command_142;
    private static final int Command_143 = R.string.Command_143;
    private static final int Command_144 = R.string.Command_144;
    private static final int Command_145 = R.string.Command_145;
    private static final int Command_146 = R.string.Command_146;
    private static final int Command_147 = R.string.Command_147;
    private static final int Command_148 = R.string.Command_148;
    private static final int Command_149 = R.string.Command_149;
    private static final int Command_150 = R.string.Command_150;
    private static final int Command_151 = R.string.Command_151;
    private static final int Command_152 = R.string.Command_152;
    private static final int Command_153 = R.string.Command_153;
    private static final int Command_154 = R.string.Command_154;
    private static final int Command_155 = R.string.Command_155;
    /**
     * Single static Context shared by every SettingChar constant for label lookup; it stays null
     * until setContext is called.
     */
    private static Context mContext;
    /**
     * Stores the given Context for all later label lookups, replacing any earlier one. Passing
     * null makes every label empty again.
     */
    public static void setContext(Context context) {
        mContext = context;
    }
}
