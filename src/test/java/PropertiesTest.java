/*
 * Reads the Properties form of a drive, a folder and a file as StringItem text. It then checks
 * that the Read-Only choice reaches the host file's owner write bit once the form is left with
 * Back.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Properties of a file, a folder and a drive; Read-Only set from the form. */
public class PropertiesTest {

	private static String properties(String folder, String entry) throws Exception {
		Phone.choose(folder, entry, "Properties");
		Phone.waitFor("Properties");
		return Phone.text();
	}

	@Test
	public void showsSizesTypesAndSetsReadOnly() throws Exception {
		Phone.boot();
		// 2000 bytes show as 1 KB, by integer division.
		File f = Phone.write("C:/pr12/f.txt", new String(new char[2000]).replace('\0', 'a'));
		Phone.write("C:/pr12/sub/g.txt", new String(new char[3000]).replace('\0', 'b'));
		String drive = properties("FileExplorer", "C:/");
		assertTrue(drive, drive.startsWith("Name: C:/\nType: Drive\nFree Space: ") && drive.contains("\nUsed Space: ")
				&& drive.contains("\nTotal Space: "));
		Phone.press("Back");
		Phone.choose("FileExplorer", "C:/", "Select");
		String folder = properties("C:/", "pr12/");
		// The folder's size counts its sub-folder: (2000 + 3000) / 1024 = 4 KB.
		assertTrue(folder, folder.startsWith("Name: pr12\nType: Directory\nModified: ") && folder.contains("\nSize: 4 KB\nFree Space: "));
		Phone.press("Back");
		Phone.choose("C:/", "pr12/", "Select");
		String file = properties("pr12", "f.txt");
		assertTrue(file, file.startsWith("Name: f.txt\nType: File\nModified: ") && file.contains("\nSize: 1 KB\nFree Space: "));
		// Item 1 holds the attributes; choice 0 is Read-Only, which is unset for a fresh file.
		ChoiceGroup attributes = (ChoiceGroup) ((Form) Phone.current()).get(1);
		assertFalse(attributes.isSelected(0));
		Phone.ui(() -> {
			attributes.setSelectedIndex(0, true);
			// notifyStateChanged lets the form's listener see the change as if the user had made
			// it.
			attributes.notifyStateChanged();
		});
		Phone.press("Back");
		Phone.list("pr12");
		assertFalse(Files.getPosixFilePermissions(f.toPath()).contains(PosixFilePermission.OWNER_WRITE));
	}
}
