/*
 * Drives the suite's top-level commands from the drive list, and each test ends back on that list.
 * The last test restarts the MIDlet with the file API's version property cleared and expects a
 * fatal alert that stays until OK.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.util.MIDletSystemProperties;

/** Help, About, Exit, from the drive list; a phone without the file API. */
public class AppTest {

	@BeforeClass
	public static void boot() {
		Phone.boot();
		Phone.list("FileExplorer");
	}

	@Test
	public void helpShowsAndBackReturns() {
		Phone.press("Help");
		assertTrue(Phone.waitFor("Help") instanceof Form);
		Phone.press("Back");
		Phone.list("FileExplorer");
	}

	@Test
	public void aboutShowsTheSuiteAttributes() {
		Phone.press("About");
		Alert about = (Alert) Phone.waitFor("FileExplorer v2.0\nJane Doe");
		assertEquals("FileExplorer", about.getTitle());
		Phone.list("FileExplorer");
	}

	@Test
	public void exitEndsTheMidlet() {
		Phone.press("Exit");
		Phone.waitFor("Launcher");
		// The old value is kept so that it can be set again before the next start.
		String version = MIDletSystemProperties.clearProperty("microedition.io.file.FileConnection.version");
		Phone.start();
		String fatal = "File-system access is not supported on this phone. ";
		Phone.waitFor(fatal);
		// The alert is still shown after a second, so it waits for OK rather than timing out.
		Phone.sleep(1000);
		Phone.waitFor(fatal);
		Phone.press("OK");
		Phone.waitFor("Launcher");
		MIDletSystemProperties.setProperty("microedition.io.file.FileConnection.version", version);
		Phone.start();
		Phone.list("FileExplorer");
	}
}
