/*
 * Each test writes files under the host folder that the phone sees as drive C:, opens that folder
 * through the drive list and drives the browser's commands. It then checks the entries, their
 * icons and the files on the host. The phone is booted once for the class, so each test uses its
 * own folder name. Most tests begin with openFolder, which first walks Back to the drive list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** The browser: browse, path, refresh, marking, rename, new folder and hide, on files made in the stand-in's folder. */
public class BrowserTest {

	@BeforeClass
	public static void boot() {
		Phone.boot();
		Phone.list("FileExplorer");
	}

	@Test
	public void browseIntoFoldersAndBack() throws Exception {
		Phone.write("C:/b3/sub/inner.txt", "x");
		Phone.write("C:/b3/a.txt", "x");
		Phone.write("C:/b3/noext", "x");
		List list = Phone.openFolder("b3");
		// After "..", folders come first with a trailing slash, then files.
		assertEquals(".. sub/ a.txt noext", Phone.entries(list));
		// Icons are compared by identity: index 1 is the folder, index 2 a file.
		assertNotSame(list.getImage(1), list.getImage(2));
		Phone.choose("b3", "sub/", "Select");
		assertEquals(".. inner.txt", Phone.entries(Phone.list("sub")));
		Phone.choose("sub", "..", "Select");
		Phone.list("b3");
		Phone.press("Back");
		Phone.list("C:/");
		Phone.press("Back");
		Phone.list("FileExplorer");
		// Back on the drive list ends the MIDlet, so the test starts it again from the launcher.
		Phone.press("Back");
		Phone.waitFor("Launcher");
		Phone.start();
		Phone.list("FileExplorer");
	}

	@Test
	public void pathOpensTheTypedFolder() throws Exception {
		Phone.file("C:/p4/deep").mkdirs();
		Phone.openFolder("p4");
		Phone.press("Path");
		// The Path box is filled with the current folder's path, ending in a slash.
		assertEquals("C:/p4/", ((TextBox) Phone.waitFor("Path:")).getString());
		Phone.type("Path:", "C:/p4/deep", "OK");
		Phone.list("deep");
		Phone.press("Path");
		// A bare drive name opens that drive's root, titled "C:/".
		Phone.type("Path:", "C:", "OK");
		Phone.list("C:/");
		Phone.press("Path");
		Phone.type("Path:", "C:/nowhere", "OK");
		Phone.waitFor("The path is invalid.");
	}

	@Test
	public void refreshShowsAFileMadeMeanwhile() throws Exception {
		Phone.file("C:/r5").mkdirs();
		List list = Phone.openFolder("r5");
		Phone.write("C:/r5/new.txt", "x");
		Phone.press("Refresh List");
		// This reads the List fetched before the refresh, so it holds only if Refresh List refills
		// that same List.
		assertEquals(".. new.txt", Phone.entries(list));
	}

	@Test
	public void markingFilesButNotFolders() throws Exception {
		Phone.file("C:/m6/sub").mkdirs();
		Phone.write("C:/m6/a.txt", "x");
		Phone.write("C:/m6/b.txt", "x");
		List list = Phone.openFolder("m6");
		// Index 0 is "..", 1 the folder sub/, 2 a.txt and 3 b.txt.
		Image plain = list.getImage(2), folder = list.getImage(1);
		Phone.choose("m6", "a.txt", "Select");
		Image marked = list.getImage(2);
		assertNotSame(plain, marked);
		Phone.press("Select All");
		// Marked files share one Image, and Select All leaves the folder's icon alone.
		assertSame(marked, list.getImage(3));
		assertSame(folder, list.getImage(1));
		// Both files were marked, so inverting unmarks both.
		Phone.press("Invert Selection");
		assertSame(plain, list.getImage(2));
		assertSame(plain, list.getImage(3));
		Phone.press("Invert Selection");
		Phone.press("Deselect All");
		assertSame(plain, list.getImage(2));
		assertSame(plain, list.getImage(3));
		Phone.home();
		Phone.press("Select All");
		Phone.waitFor("Can't select drives.");
	}

	@Test
	public void renameAFileAndAFolder() throws Exception {
		Phone.file("C:/n9/dir").mkdirs();
		Phone.write("C:/n9/old.txt", "x");
		Phone.openFolder("n9");
		Phone.choose("n9", "old.txt", "Rename");
		Phone.type("Rename file old.txt:", "new.txt", "OK");
		// The prompt names a folder without its trailing slash.
		Phone.choose("n9", "dir/", "Rename");
		Phone.type("Rename directory dir:", "dir2", "OK");
		Phone.until("renamed", () -> Phone.file("C:/n9/new.txt").exists() && Phone.file("C:/n9/dir2").isDirectory());
		assertEquals(".. dir2/ new.txt", Phone.entries(Phone.list("n9")));
		Phone.choose("n9", "..", "Rename");
		Phone.waitFor("Cannot rename ..");
	}

	@Test
	public void newFolder() throws Exception {
		Phone.file("C:/f10").mkdirs();
		Phone.openFolder("f10");
		Phone.press("Add New Folder");
		Phone.type("Directory Name:", "made", "OK");
		assertEquals(".. made/", Phone.entries(Phone.list("f10")));
		assertTrue(Phone.file("C:/f10/made").isDirectory());
		Phone.press("Add New Folder");
		Phone.type("Directory Name:", "made", "OK");
		// After the alert the Directory Name box comes back, so Back is needed to leave it.
		Phone.waitFor("A directory of same name exists.");
		Phone.waitFor("Directory Name:");
		Phone.press("Back");
		Phone.home();
		Phone.press("Add New Folder");
		Phone.waitFor("This is the root. Folder cannot be created here.");
	}

	@Test
	public void hideAndUnhide() throws Exception {
		Phone.file("C:/h11/d").mkdirs();
		Phone.write("C:/h11/s.txt", "x");
		List list = Phone.openFolder("h11");
		Image folder = list.getImage(1), file = list.getImage(2);
		Phone.choose("h11", "s.txt", "Hide/Unhide");
		Phone.choose("h11", "d/", "Hide/Unhide");
		assertNotSame(file, list.getImage(2));
		assertNotSame(folder, list.getImage(1));
		// The folder's .hidden file gets one line per name, in the order the names were hidden.
		assertEquals("s.txt\nd\n", Phone.read("C:/h11/.hidden"));
		Phone.choose("h11", "s.txt", "Hide/Unhide");
		assertEquals("d\n", Phone.read("C:/h11/.hidden"));
		Phone.home();
		Phone.press("Hide/Unhide");
		Phone.waitFor("Can't hide drive.");
	}
}
