import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Drives the packed suite in MicroEmulator's headless mode as a user does:
 * it chooses entries, fires commands by their labels, types and presses keys,
 * waits for the screen to change and reads what it shows.
 */
public class Phone {

	/** The stand-in's folder: its sub-folders C: and E: are the drives. */
	public static final File ROOT = new File(System.getProperty("fileexplorer.fsroot"));

	/** Starts the suite, on an empty phone. */
	public static void boot() {
		// The folder is emptied first, so every boot starts with no files.
		delete(ROOT);
		Headless.main(new String[] { "--impl", "PhoneFileSystem", System.getProperty("fileexplorer.suite") });
	}

	/** Starts FileExplorer again from the launcher, once it has ended. */
	public static void start() {
		List launcher = (List) waitFor("Launcher");
		// The suite is taken as the launcher's last entry.
		ui(() -> launcher.setSelectedIndex(launcher.size() - 1, true));
		press("Start");
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
	}

	/** Runs the user's action on the phone's event thread, as the phone does, and waits for it. */
	public static void ui(Runnable action) {
		final Object done = new Object();
		final boolean[] ran = new boolean[1];
		// The action runs on the event thread, after the events already queued there.
		display().getDisplay().callSerially(() -> {
			try {
				action.run();
			} finally {
				synchronized (done) {
					ran[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			long end = System.currentTimeMillis() + 15000;
			// Polls every 100 ms, so the 15 s deadline is checked even without a notify.
			while (!ran[0] && System.currentTimeMillis() < end) {
				try {
					done.wait(100);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
		assertTrue("the action never ran", ran[0]);
	}

	public static Displayable current() {
		return display().getCurrent();
	}

	/** Waits until the current screen has this title, or is an Alert with this text. */
	public static Displayable waitFor(String text) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			Displayable d = current();
			// An Alert is matched by its text, any other screen by its title.
			if (d instanceof Alert ? text.equals(((Alert) d).getString()) : d != null && text.equals(d.getTitle())) {
				return d;
			}
			sleep(50);
		}
		fail("never shown: " + text + "; showing " + describe(current()));
		return null;
	}

	private static String describe(Displayable d) {
		return d == null ? "nothing" : d.getClass().getName() + " " + d.getTitle()
				+ (d instanceof Alert ? " " + ((Alert) d).getString() : "");
	}

	/** Fires the current screen's command with this label. */
	public static void press(String label) {
		// The screen is taken before the search, so the command is sent to the screen whose
		// commands were read.
		Displayable d = current();
		Vector commands = display().getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command c = ((CommandUI) commands.elementAt(i)).getCommand();
			if (c.getLabel().equals(label)) {
				ui(() -> display().commandAction(c, d));
				return;
			}
		}
		fail("no command " + label + " on " + describe(d));
	}

	/** The browser's list, once it shows this title. */
	public static List list(String title) {
		return (List) waitFor(title);
	}

	/** Chooses the entry of the browser showing title, and fires the command. */
	public static void choose(String title, String entry, String command) {
		List list = list(title);
		int index = indexOf(list, entry);
		ui(() -> list.setSelectedIndex(index, true));
		press(command);
	}

	public static int indexOf(List list, String entry) {
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(entry)) {
				return i;
			}
		}
		fail("no entry " + entry + " in " + entries(list));
		return -1;
	}

	public static String entries(List list) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			s.append(list.getString(i)).append(' ');
		}
		// Entries are joined by single spaces, for example ".. sub/ a.txt".
		return s.toString().trim();
	}

	/** Types into the text box showing title and fires the command. */
	public static void type(String title, String text, String command) {
		TextBox box = (TextBox) waitFor(title);
		ui(() -> box.setString(text));
		press(command);
	}

	/** Goes back to the drive list. */
	public static List home() {
		long end = System.currentTimeMillis() + 15000;
		// Back is pressed only on lists; other screens are waited out until they close.
		while (!(current() instanceof List) || !"FileExplorer".equals(current().getTitle())) {
			assertTrue("not back at the drive list; showing " + describe(current()), System.currentTimeMillis() < end);
			if (current() instanceof List) {
				press("Back");
			}
			sleep(100);
		}
		return (List) current();
	}

	/** The text of the current screen, if it is a form. */
	public static String text() {
		if (!(current() instanceof Form)) {
			// Gives empty text for screens that are not forms, so startsWith checks keep polling.
			return "";
		}
		Form form = (Form) current();
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof StringItem) {
				s.append(((StringItem) form.get(i)).getText()).append('\n');
			}
		}
		return s.toString();
	}

	/** Opens a folder of the drive C: from the drive list. */
	public static List openFolder(String folder) {
		home();
		choose("FileExplorer", "C:/", "Select");
		choose("C:/", folder + "/", "Select");
		return list(folder);
	}

	public static File file(String path) {
		return new File(ROOT, path);
	}

	public static File write(String path, String text) throws IOException {
		File f = file(path);
		f.getParentFile().mkdirs();
		// The default charset is used both ways, so written text reads back unchanged.
		Files.write(f.toPath(), text.getBytes(Charset.defaultCharset()));
		return f;
	}

	public static String read(String path) throws IOException {
		return new String(Files.readAllBytes(file(path).toPath()), Charset.defaultCharset());
	}

	/** Waits until the condition holds. */
	public static void until(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			// Fails after 15 s, naming the condition and the current screen.
			assertTrue(what + "; showing " + describe(current()), System.currentTimeMillis() < end);
			sleep(50);
		}
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		// Children go first, as File.delete removes only empty folders; a plain file lists null
		// and has none.
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}
}
