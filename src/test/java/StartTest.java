import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {

	/** Start: the splash, then the drive list; then Path from it, before any folder was opened. */
	@Test
	public void splashThenDriveListThenPath() {
		Phone.boot();
		// Made after boot, which empties the folder; Path opens it below.
		Phone.file("C:/Docs").mkdirs();
		// The splash canvas carries the version in its title.
		assertTrue(Phone.waitFor("FileExplorer 2.0") instanceof Canvas);
		List drives = Phone.list("FileExplorer");
		assertEquals("C:/ E:/", Phone.entries(drives));
		Phone.press("Path");
		Phone.type("Path:", "C:/Docs/", "OK");
		Phone.list("Docs");
	}
}
