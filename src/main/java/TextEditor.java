/*
 * A form for editing text files of up to 24 KB. The caller sets fileUrl, or leaves it null for a
 * new file, and then runs run. run loads the bytes into an editable field and a read-only copy,
 * then shows the form. Edits set the modified flags, which make Back ask for confirmation. Save
 * writes the field to the path in the name field and refreshes the browser. closeAndReturn closes
 * the connection that run opened and returns to the browser.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class TextEditor extends Form implements CommandListener, Runnable,
		ItemStateListener {

	private FileExplorerMidlet myMidlet;
	private FileBrowser browser;
	private TextField contentField, nameField;
	private StringItem contentItem;
	/**
	 * 24 * 1024 = 24576 bytes, used both as the file size limit and as the capacity of both text
	 * fields.
	 */
	private long maxFileSize = 24 * 1024;
	private Command saveCommand, backCommand, yesCommand, noCommand;
	/**
	 * The two flags are always changed together: any edit sets modified to true and unchanged to
	 * false, and a save or close resets them.
	 */
	private boolean modified = false, unchanged = true;
	/**
	 * Stays open from run until closeAndReturn.
	 */
	private FileConnection fileConnection;
	private DataInputStream input;
	private Alert confirmAlert;
	public String fileUrl;
	private String fileContent;
	private byte[] data;

	public TextEditor(FileExplorerMidlet midlet, FileBrowser browser) {
		super("Text Editor");
		this.myMidlet = midlet;
		this.browser = browser;
		contentField = new TextField("Edit File:", "", (int) maxFileSize,
				TextField.ANY);
		nameField = new TextField("File Name:", "", (int) maxFileSize,
				TextField.ANY);
		contentItem = new StringItem("File Contents", "");
		contentItem.setFont(midlet.propFont);

		append(nameField);
		append(contentField);
		append(contentItem);
		backCommand = new Command("Back", Command.BACK, 0);
		saveCommand = new Command("Save", Command.OK, 1);
		addCommand(backCommand);
		addCommand(saveCommand);
		this.setCommandListener(this);
		this.setItemStateListener(this);

		noCommand = new Command("No", Command.BACK, 1);
		yesCommand = new Command("Yes", Command.OK, 2);
		confirmAlert = new Alert("FileExplorer");
		confirmAlert.addCommand(noCommand);
		confirmAlert.addCommand(yesCommand);
		confirmAlert.setCommandListener(this);
	}

	public final void run() {
		try {
			if (fileUrl != null) {
				fileConnection = (FileConnection) Connector.open(fileUrl,
						Connector.READ_WRITE);
				input = fileConnection.openDataInputStream();
				// drop the prefix
				nameField.setString(fileConnection.getURL().substring("file:///"
						.length()));
				// Checked before the buffer is allocated, so a 30000-byte file, which is larger
				// than 24576, only shows an error, and the finally block closes the stream.
				if (fileConnection.fileSize() > maxFileSize) {
					myMidlet.showAlert(
							"Only files with max size 24K can be edited.",
							AlertType.ERROR, browser);
					return;
				}

				try {
					// The cast is exact because the size has already been checked to be at most
					// 24576.
					data = new byte[(int) fileConnection.fileSize()];
					input.readFully(data);
				} catch (Exception e) {
					input.close();
					myMidlet.reportException(e, browser);
					return;
				}

				// Decoded with the platform default encoding, which saveFile also uses when it
				// writes.
				fileContent = new String(data);
			} else {
				fileContent = "";
				nameField.setString("");
			}

			// Only the text field is editable, so the string item keeps showing the loaded text
			// after edits.
			contentField.setString(fileContent);
			contentItem.setText(fileContent);

			Display.getDisplay(myMidlet).setCurrent(this);
		} catch (Exception e) {
			myMidlet.reportException(e, browser);
		} finally {
			// The finally block closes the input stream on every path, including the early
			// returns, but it leaves the connection open.
			try {
				if (input != null) {
					input.close();
					input = null;
				}
			} catch (IOException e) {
				myMidlet.reportException(e, browser);
			}
		}
	}

	public final void commandAction(Command cmd, Displayable scr) {
		if (cmd == backCommand) {
			// Leaves without asking only when no item has changed since the file was loaded or
			// last saved.
			if (!modified && unchanged) {
				closeAndReturn();
			} else {
				confirmAlert.setString("Changes not saved! Continue?");
				confirmAlert.setImage(myMidlet.warnIcon);
				Display.getDisplay(myMidlet).setCurrent(confirmAlert, this);
			}
		} else if (cmd == saveCommand) {
			saveFile();
		} else if (cmd == yesCommand) {
			closeAndReturn();
		} else if (cmd == noCommand) {
			Display.getDisplay(myMidlet).setCurrent(this);
		}
	}

	/**
	 * Any change counts as an edit, including a change to the file name field.
	 */
	public final void itemStateChanged(Item itemChanged) {
		// stateChanged notificator
		this.modified = true;
		this.unchanged = false;
	}

	/**
	 * Opens the path from the name field. The file is truncated if it exists and created
	 * otherwise, the field's bytes are written, and both streams are closed. On success the flags
	 * are reset and the browser refreshes. On failure the error is shown over the editor.
	 */
	private void saveFile() {
		try {
			FileConnection target = (FileConnection) Connector.open("file:///"
					+ nameField.getString(), Connector.READ_WRITE);
			if (target.exists()) {
				// Truncating first stops a shorter new text from leaving old bytes at the end of
				// the file.
				target.truncate(0);
			} else {
				target.create();
			}
			OutputStream output = target.openOutputStream();
			output.write(contentField.getString().getBytes());
			output.close();
			target.close();
			modified = false;
			unchanged = true;
			myMidlet.showAlert("File saved", AlertType.INFO, browser);
			browser.refresh();
		} catch (Exception e) {
			myMidlet.reportException(e, this);
		}
	}

	/**
	 * Resets the flags before leaving and ignores errors from closing the connection, so the
	 * browser is always shown.
	 */
	private void closeAndReturn() {
		modified = false;
		unchanged = true;
		try {
			if (fileConnection != null) {
				fileConnection.close();
				fileConnection = null;
			}
		} catch (Exception e) {
		}
		Display.getDisplay(myMidlet).setCurrent(browser);
	}
}
