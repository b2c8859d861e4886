/*
 * Shows one text box whose OK action depends on a static mode: 0 renames the file at currentPath
 * to the entered name, 1 creates a directory of that name under currentPath, and 2 hands the text
 * to the browser to open. Callers set the mode, title, text and currentPath, then call run to show
 * the box; after OK the browser is shown again unless an alert was raised.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Text input screen used for renaming files, creating directories
 * and passing entered text to the browser.
 */
public final class RenameForm implements CommandListener, Runnable {
	private FileExplorerMidlet midlet;
	
	private FileBrowser browser;
	
	private TextBox nameBox;

	private Command backCommand, okCommand, clearCommand;
	
	public String currentPath;    

	private  FileConnection connection=null;
	
	/**
	 * Static, so every instance shares the mode set through setMode.
	 */
	private static int mode;
	
	
	public RenameForm(FileExplorerMidlet midlet, FileBrowser browser) {
		this.midlet=midlet;
		this.browser=browser;
		
		backCommand=new Command("Back",Command.BACK,0);
		okCommand=new Command("OK",Command.OK,1);
		clearCommand=new Command("Clear Text",Command.OK,2);
		
		nameBox=new TextBox("Rename:","",512,TextField.ANY);
		
		nameBox.addCommand(okCommand);
		nameBox.addCommand(backCommand);
		nameBox.addCommand(clearCommand);
		
		nameBox.setCommandListener(this);
		}
	
	public final void commandAction(Command c, Displayable d) {
		if(c==backCommand) {
			Display.getDisplay(midlet).setCurrent(browser);
		}
		else if(c==okCommand) {
			switch(mode) {
			case 0:
				renameFile();
				browser.refresh();
				break;
			case 1:
				createDirectory();
				browser.refresh();
				break;
			case 2:
				passInput();
				browser.openPendingPath();
				break;
			}
			// When an operation raised an alert, that alert stays current and leads to its own
			// next screen instead of being replaced by the browser.
			if (!(Display.getDisplay(midlet).getCurrent() instanceof Alert))
				Display.getDisplay(midlet).setCurrent(browser);
		}
		else if(c==clearCommand) {
			nameBox.setString("");
		}
	}
	

	public final void run() {
		Display.getDisplay(midlet).setCurrent(nameBox);
	}
	
	public final void setText(String path) {
		nameBox.setString(path);
	}
	
	public final void setTitle(String title) {
		nameBox.setTitle(title);
	}
	
	public final void setMode(int mode) {
		this.mode=mode;
	}
	
	private void renameFile() {
		try {
			if (connection!=null) {
				connection.setFileConnection(currentPath+nameBox.getString()+FileBrowser.SEPARATOR);
			}
			else
				connection=(FileConnection) Connector.open(currentPath, Connector.READ_WRITE);
			// rename takes the new name only, not a full path, so the file stays in its directory.
			connection.rename(nameBox.getString());
		}
		catch(Exception ex) {
			midlet.reportException(ex, this.browser);
		}
		finally {
			// The connection is closed and cleared after every attempt, so the next call opens a
			// fresh one.
			try {
			if (null!=connection) {
	            connection.close();
	            connection = null;
	        	}
			}
			catch (Exception ex) {
				midlet.reportException(ex, this.browser);
			}			
		}
	}
	
	private void createDirectory() {
		try {
			if (connection!=null) {
				connection.setFileConnection(currentPath+nameBox.getString()+FileBrowser.SEPARATOR);
			}
			else
				connection=(FileConnection) Connector.open(currentPath+nameBox.getString()+FileBrowser.SEPARATOR, Connector.READ_WRITE);
			// An existing entry of that name raises an alert that returns to this text box and
			// nothing is created; otherwise mkdir creates the directory, whose URL ends with the
			// separator.
			if (connection.exists()) {
				midlet.showAlert("A directory of same name exists.", AlertType.ERROR, nameBox);
			}
			else {
				connection.mkdir();
			}
		}
		catch(Exception ex) {
			midlet.reportException(ex, this.browser);
		}
		finally {
			try {
				if (null!=connection) {
		            connection.close();
		            connection = null;
		        	}
			}
				catch (Exception ex) {
					midlet.reportException(ex, this.browser);
				}
		}
	}
	
	private void passInput() {
		// The browser acts on this text in openPendingPath, which commandAction calls right after
		// this method.
		this.browser.setPendingPath(nameBox.getString());
	}

}
