import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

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
	private long maxFileSize = 24 * 1024;
	private Command saveCommand, backCommand, yesCommand, noCommand;
	private boolean modified = false, unchanged = true;
	private FileConnection fileConnection;
	private DataInputStream input;
	private Alert confirmAlert;
	public String fileUrl;
	private String fileContent, line;
	private StringBuffer buffer;
	private byte[] data;
	private ByteArrayInputStream byteStream;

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
				if (fileConnection.fileSize() > maxFileSize) {
					myMidlet.showAlert(
							"Only files with max size 24K can be edited.",
							AlertType.ERROR, browser);
					return;
				}

				try {
					buffer = new StringBuffer("");
					data = new byte[(int) fileConnection.fileSize()];
					input.readFully(data);
				} catch (Exception e) {
					input.close();
				}

				byteStream = new ByteArrayInputStream(data);
				input = new DataInputStream(byteStream);

				try {
					buffer = new StringBuffer("");
					while ((line = input.readUTF()) != null) {
						buffer.append(line);
					}
				} catch (EOFException e) {
				}
			} else {
				fileContent = "";
				nameField.setString(fileUrl);
			}

			contentField.setString(fileContent);
			contentItem.setText(fileContent);

			Display.getDisplay(myMidlet).setCurrent(this);
		} catch (Exception e) {
			myMidlet.reportException(e, browser);
		} finally {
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
			if (modified == false && unchanged == true) {
				closeAndReturn();
			} else {
				confirmAlert.setString("Changes not saved! Continue?");
				confirmAlert.setImage(myMidlet.warnIcon);
				Display.getDisplay(myMidlet).setCurrent(confirmAlert, this);
			}
		} else if (cmd == saveCommand) {

		} else if (cmd == yesCommand) {
			closeAndReturn();
		} else if (cmd == noCommand) {
			closeAndReturn();
		}
	}

	public final void itemStateChanged(Item itemChanged) {
		// stateChanged notificator
		this.modified = true;
		this.unchanged = false;
	}

	private void closeAndReturn() {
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
