/*
 * Checks Command.SettingChar names and lookups, which resolve through the context given to
 * Command.setContext. tearDown clears that context, so withoutContextNamesAreEmpty sees it unset
 * whatever order the tests run in.
 */
package jp.co.melrodor.opnsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.melrodor.opnsdk.Command.SettingChar;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {
	@After
	public void tearDown() {
		Command.setContext(null);
	}

	@Test
	public void settingCharsAreNamedAndFoundThroughTheResources() {
		Command.setContext(RuntimeEnvironment.getApplication());
		assertEquals("A", SettingChar.A.Name());
		assertEquals("@", SettingChar.COMMERCIAL.toString());
		assertSame(SettingChar.NUM_7, SettingChar.searchByName("7"));
		assertSame(SettingChar.z_SMALL, SettingChar.searchByName("z"));
		assertSame(SettingChar.SPACE, SettingChar.searchByName(" "));
		assertSame(SettingChar.COMMERCIAL, SettingChar.searchByName("@"));
		assertSame(SettingChar.BACK_SLASH, SettingChar.searchByName("\\"));
		// searchByPFSF finds a SettingChar by number: 16640 gives the one whose command is "0A",
		// and 1 gives none.
		assertEquals("0A", SettingChar.searchByPFSF(16640).Command());
		assertNull(SettingChar.searchByPFSF(1));
		// A character with no SettingChar gives null.
		assertNull(SettingChar.searchByName("é"));
	}

	@Test
	public void withoutContextNamesAreEmpty() {
		// Without a context Name() is empty, so even "A" matches nothing by name.
		assertEquals("", SettingChar.A.Name());
		assertNull(SettingChar.searchByName("A"));
	}
}
