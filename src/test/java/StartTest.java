import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {

	/** J1: the splash, then the drive list with one entry a drive. */
	@Test
	public void splashThenDriveList() {
		Phone.boot();
		assertTrue(Phone.waitFor("FileExplorer 2.0") instanceof Canvas);
		List drives = Phone.list("FileExplorer");
		assertEquals("C:/ E:/", Phone.entries(drives));
	}
}
