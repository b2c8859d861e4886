/*
 * Marks files in the browser, copies or cuts them, pastes them into another folder and checks the
 * host files and the report. It then deletes chosen, marked and refused entries. The paste helper
 * shows how each report is read: as the StringItem text of the current Form, polled until it
 * starts with the expected line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** Copy, cut, paste and delete, on files made in the stand-in's folder. */
public class FileOperationTest {

	@BeforeClass
	public static void boot() {
		Phone.boot();
		Phone.list("FileExplorer");
	}

	/**
	 * Select on a file toggles its mark.
	 */
	private static void mark(String folder, String name) {
		Phone.choose(folder, name, "Select");
	}

	/** Pastes in the folder, waits for the result and goes back to the browser. */
	private static void paste(String folder, String result) throws Exception {
		Phone.openFolder(folder);
		Phone.press("Paste");
		// text() is empty while no Form is current, so this keeps polling until the report form
		// shows.
		Phone.until(result, () -> Phone.text().startsWith(result));
		Phone.press("OK");
		Phone.list(folder);
	}

	@Test
	public void copyAndCutThenPaste() throws Exception {
		Phone.write("C:/c7/x.txt", "x1");
		Phone.write("C:/c7/y.txt", "y1");
		Phone.write("C:/c7to/y.txt", "old");
		Phone.openFolder("c7");
		mark("c7", "x.txt");
		mark("c7", "y.txt");
		Phone.press("Copy");
		paste("c7to", "2 files successfully copied.");
		assertEquals("x1", Phone.read("C:/c7to/x.txt"));
		// A name that already exists in the target keeps its old content, and the copy gets the
		// prefix copy_of_.
		assertEquals("old", Phone.read("C:/c7to/y.txt"));
		assertEquals("y1", Phone.read("C:/c7to/copy_of_y.txt"));
		Phone.press("Paste");
		// The clipboard is empty once the paste is done.
		Phone.waitFor("Nothing to paste.");

		Phone.openFolder("c7");
		mark("c7", "x.txt");
		Phone.press("Cut");
		// The target folder is made on the host after Cut and before the folder is opened.
		Phone.file("C:/c7moved").mkdirs();
		paste("c7moved", "1 file successfully moved.");
		assertEquals("x1", Phone.read("C:/c7moved/x.txt"));
		assertFalse(Phone.file("C:/c7/x.txt").exists());
		mark("c7moved", "x.txt");
		Phone.press("Cut");
		Phone.press("Paste");
		// Cut followed by Paste in the folder the files came from is refused.
		Phone.waitFor("Cannot move. Source and target directory are same.");
	}

	@Test
	public void movingKeepsReadOnlySources() throws Exception {
		File locked = Phone.write("C:/ro7/locked.txt", "l");
		// This clears the host write bits, which PhoneFileConnection reads as read-only, so its
		// delete throws and the source stays.
		locked.setWritable(false);
		Phone.file("C:/ro7to").mkdirs();
		Phone.openFolder("ro7");
		mark("ro7", "locked.txt");
		Phone.press("Cut");
		paste("ro7to", "1 file successfully moved.");
		assertEquals("l", Phone.read("C:/ro7to/locked.txt"));
		assertTrue(locked.exists());
	}

	@Test
	public void deleteAsksThenDeletes() throws Exception {
		Phone.write("C:/d8/one.txt", "1");
		Phone.write("C:/d8/two.txt", "2");
		Phone.write("C:/d8/three.txt", "3");
		Phone.write("C:/d8/four.txt", "4");
		Phone.write("C:/d8/full/inner.txt", "i");
		Phone.openFolder("d8");
		Phone.choose("d8", "one.txt", "Delete");
		Phone.waitFor("Delete file one.txt ?");
		Phone.press("No");
		Phone.list("d8");
		assertTrue(Phone.file("C:/d8/one.txt").exists());
		Phone.press("Delete");
		Phone.waitFor("Delete file one.txt ?");
		Phone.press("Yes");
		Phone.until("one.txt deleted", () -> !Phone.file("C:/d8/one.txt").exists());

		mark("d8", "four.txt");
		Phone.choose("d8", "two.txt", "Delete");
		// While a file is marked, Delete acts on the marked files, not on the chosen one.
		Phone.waitFor("Delete 1 file ?");
		Phone.press("Yes");
		Phone.until("the marked file deleted", () -> !Phone.file("C:/d8/four.txt").exists());
		assertTrue(Phone.file("C:/d8/two.txt").exists());

		mark("d8", "two.txt");
		mark("d8", "three.txt");
		Phone.press("Delete");
		Phone.waitFor("Delete 2 files ?");
		Phone.press("Yes");
		Phone.until("2 files successfully deleted.", () -> Phone.text().startsWith("2 files successfully deleted."));
		assertFalse(Phone.file("C:/d8/two.txt").exists());
		assertFalse(Phone.file("C:/d8/three.txt").exists());
		Phone.press("OK");

		Phone.choose("d8", "full/", "Delete");
		Phone.waitFor("Delete directory full ?");
		Phone.press("Yes");
		// PhoneFileConnection refuses to delete a folder that holds any entry other than .hidden.
		Phone.waitFor("The directory is not empty.");
		assertTrue(Phone.file("C:/d8/full/inner.txt").exists());
		Phone.choose("d8", "..", "Delete");
		Phone.waitFor("Cannot delete .. .");
	}
}
