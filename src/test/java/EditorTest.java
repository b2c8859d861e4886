/*
 * Opens text files from the browser in the editor, changes them through the form's fields, saves
 * them and checks the host file. It also makes a new file with Add File.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Text editor and Add File. */
public class EditorTest {

	@BeforeClass
	public static void boot() {
		Phone.boot();
		Phone.list("FileExplorer");
	}

	/**
	 * Item 0 of the editor form is the path, item 1 the text.
	 */
	private static TextField field(int index) {
		return (TextField) ((Form) Phone.waitFor("Text Editor")).get(index);
	}

	/** Types as the user does, so that the editor knows of the change. */
	private static void edit(int index, String text) {
		TextField field = field(index);
		Phone.ui(() -> {
			field.setString(text);
			field.notifyStateChanged();
		});
	}

	@Test
	public void openEditSaveAndRefuseBigFiles() throws Exception {
		Phone.write("C:/e14/Read Me.TXT", "hello\nworld");
		// This is 25 * 1024 = 25600 characters, past 24 * 1024 = 24576.
		Phone.write("C:/e14/big.txt", new String(new char[25 * 1024]).replace('\0', 'b'));
		Phone.openFolder("e14");
		Phone.choose("e14", "Read Me.TXT", "Open File");
		assertEquals("C:/e14/Read Me.TXT", field(0).getString());
		assertEquals("hello\nworld", field(1).getString());
		edit(1, "changed");
		Phone.press("Back");
		Phone.waitFor("Changes not saved! Continue?");
		Phone.press("No");
		Phone.waitFor("Text Editor");
		Phone.press("Save");
		Phone.waitFor("File saved");
		Phone.list("e14");
		// The new text is shorter than the old, and PhoneFileConnection's output stream writes
		// over the file without shortening it, so this also checks that the file is cut to the new
		// length.
		assertEquals("changed", Phone.read("C:/e14/Read Me.TXT"));
		Phone.choose("e14", "big.txt", "Open File");
		Phone.waitFor("Only files with max size 24K can be edited.");
	}

	@Test
	public void addFileCreatesIt() throws Exception {
		Phone.home();
		Phone.choose("FileExplorer", "C:/", "Select");
		Phone.press("Add File");
		assertEquals("", field(0).getString());
		edit(0, "C:/added.txt");
		edit(1, "new text");
		Phone.press("Save");
		Phone.waitFor("File saved");
		Phone.until("added.txt listed", () -> Phone.entries(Phone.list("C:/")).contains(" added.txt"));
		assertEquals("new text", Phone.read("C:/added.txt"));
	}
}
