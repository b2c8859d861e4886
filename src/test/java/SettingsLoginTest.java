/*
 * Saves settings with login on and checks that an empty password is refused and that the saved
 * values come back. It then restarts the MIDlet twice to test a right password and the attempts
 * limit.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Settings, then the login on the next starts. */
public class SettingsLoginTest {

	/**
	 * Item 0 is the On/Off choice with On first, item 1 the password and item 2 the number of
	 * attempts.
	 */
	private static Form settings(String login, String password, String attempts) {
		Form form = (Form) Phone.waitFor("Settings");
		Phone.ui(() -> {
			((ChoiceGroup) form.get(0)).setSelectedIndex(login.equals("On") ? 0 : 1, true);
			((TextField) form.get(1)).setString(password);
			((TextField) form.get(2)).setString(attempts);
		});
		return form;
	}

	@Test
	public void settingsAreStoredAndGuardTheNextStarts() {
		Phone.boot();
		Phone.list("FileExplorer");
		Phone.press("Settings");
		settings("On", "", "2");
		Phone.press("Save");
		// An empty password with login On is refused, and the form is filled again.
		Phone.waitFor("Please enter password");
		settings("On", "1234", "2");
		Phone.press("Save");
		Phone.waitFor("Settings saved");
		Phone.list("FileExplorer");
		Phone.press("Settings");
		Form stored = (Form) Phone.waitFor("Settings");
		assertEquals(0, ((ChoiceGroup) stored.get(0)).getSelectedIndex());
		assertEquals("1234", ((TextField) stored.get(1)).getString());
		assertEquals("2", ((TextField) stored.get(2)).getString());
		Phone.press("Back");
		Phone.list("FileExplorer");
		Phone.press("Exit");

		Phone.start();
		Phone.type("Enter password:", "999", "Login");
		Phone.waitFor("Access Denied");
		// A wrong password clears the box for the next try.
		assertEquals("", ((TextBox) Phone.waitFor("Enter password:")).getString());
		Phone.type("Enter password:", "1234", "Login");
		Phone.waitFor("Access Granted");
		Phone.list("FileExplorer");
		Phone.press("Exit");

		Phone.start();
		Phone.type("Enter password:", "999", "Login");
		Phone.waitFor("Access Denied");
		Phone.type("Enter password:", "999", "Login");
		// With the limit set to 2, the second wrong password of this start ends the MIDlet.
		Phone.waitFor("Launcher");
	}
}
