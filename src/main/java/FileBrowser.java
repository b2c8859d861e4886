/*
 * Shows the device's file-system roots and directory contents as an implicit list, and lets the
 * user browse, mark entries and act on them through menu commands. run loads the roots and shows
 * them. Selecting a directory goes through openPath to loadDirectory, which rebuilds the list with
 * ".." at index 0 followed by each entry and an icon picked from its extension. The icon on each
 * row also stores its state: pasteIcon means marked, and cutIcon or copyIcon means the entry is on
 * the clipboard. selectedCount and the clipboard fields must stay in step with those icons. Longer
 * tasks are handed to helper Runnables, each started on a new Thread: rename, new folder and path
 * input, properties, image viewing, text editing, paste and multi-file delete.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * A single instance is both the list screen and the command listener for itself and for the shared
 * confirmation alert. It also implements rootChanged, which rebuilds the roots view.
 */
public final class FileBrowser extends List implements Runnable, CommandListener, FileSystemListener {
	
	private FileExplorerMidlet midlet;
	
	private Command backCommand, selectCommand, hideCommand, cutCommand, copyCommand, pasteCommand;
	private Command deleteCommand, renameCommand, propertiesCommand, selectAllCommand, invertSelectionCommand, deselectAllCommand;
	private Command aboutCommand, helpCommand, settingsCommand, exitCommand, refreshCommand;
	private Command newFolderCommand, pathCommand, openFileCommand, addFileCommand;
	
	/**
	 * Holds the directory currently listed. It is null until a root or typed path is opened, and
	 * is moved in place with setFileConnection for subdirectories and "..".
	 */
	private FileConnection currentConnection = null;
	/**
	 * Opened for one hide toggle and set back to null when that toggle finishes.
	 */
	private FileConnection hideConnection = null;
	private Enumeration rootsEnumeration, entriesEnumeration;
	
	private Image hdIcon, folderIcon, hiddenIcon;
	private Image textIcon, pdfIcon, officeIcon, audioIcon, videoIcon, imageIcon, xmlIcon, fileIcon, rootIcon;
	private Image pasteIcon, cutIcon, copyIcon, devIcon, webIcon, swfIcon, zipIcon, binaryIcon, hiddenFileIcon;
	
	/**
	 * Snapshot of the platform roots, each ending in ":" + SEPARATOR. isRootEntry matches names
	 * against it exactly.
	 */
	private Vector rootList = new Vector();
	
	/**
	 * atRoot is true while the roots are shown, and Back then exits. cutPending and copyPending
	 * say which clipboard mode is active. pathPending is set by setPendingPath and consumed once
	 * by openPendingPath.
	 */
	private boolean atRoot = true, copyPending = false, cutPending = false,pathPending = false;
	/**
	 * Chooses whether toggleSelectAll marks every file row or unmarks it.
	 */
	private boolean selectAllMode = false;
	
	private SettingsStore settingsStore;
	
	private SettingsForm settingsForm;
	private PropertiesForm propertiesForm;
	private HelpForm helpForm;
	
	/**
	 * clipboardSource is the directory URL the clipboard entries were collected from. Setting it
	 * to null forces the next addToClipboard to start a fresh array.
	 */
	private String version, appName, vendor, aboutText, clipboardSource, pendingPath;
	/**
	 * clipboardPaths is sized to itemCount, and only its first clipboardCount slots are valid.
	 */
	private String[] clipboardPaths;
	/**
	 * itemCount counts directory entries without "..", so list rows run from 0 to itemCount
	 * inclusive.
	 */
	private int clipboardCount = 0, itemCount = 0;
	
	private RenameForm inputWorker;
	private Thread workerThread;
	
	/**
	 * Number of rows carrying pasteIcon. It is static, so every instance shares it.
	 */
	private static int selectedCount = 0;
	
	/**
	 * One alert is reused for delete confirmation. alertReturn is the screen that the Yes and No
	 * handlers show afterwards.
	 */
	private Alert alert;
	private Command yesCommand, noCommand;
	private FileBrowser alertReturn = null;
	
	/**
	 * Falls back to "/" when the platform does not define file.separator. Directory and root names
	 * end with this value, which is how the code tells them apart from files.
	 */
	public static final String SEPARATOR =
    	(System.getProperty("file.separator") != null) ?
    	System.getProperty("file.separator") : "/";
	
	private FileOperation fileOperation;
	private ImageViewer imageWorker;
	private TextEditor textEditor;
	
	/**
	 * Builds every command and attaches it to the list, loads the icons, and creates the helper
	 * objects once; later commands reuse them.
	 */
	public FileBrowser(FileExplorerMidlet parent) {
		super("", List.IMPLICIT);
		
		midlet = parent;
		
		backCommand = new Command("Back", Command.BACK, 0);
		selectCommand = new Command("Select", Command.OK, 1);
		hideCommand = new Command("Hide/Unhide", Command.OK, 2);
		cutCommand = new Command ("Cut", Command.OK, 3);
		copyCommand = new Command ("Copy", Command.OK, 3);
		pasteCommand = new Command ("Paste", Command.OK, 4);
		deleteCommand = new Command("Delete", Command.OK, 5);
		renameCommand = new Command("Rename", Command.OK, 6);
		selectAllCommand = new Command("Select All", Command.OK, 7);
		invertSelectionCommand = new Command("Invert Selection", Command.OK, 8);
		deselectAllCommand = new Command("Deselect All", Command.OK, 9);
		refreshCommand = new Command("Refresh List", Command.OK, 10);
		aboutCommand = new Command("About", Command.OK, 11);
		helpCommand = new Command("Help", Command.OK, 12);
		settingsCommand = new Command("Settings", Command.OK, 13);
		exitCommand = new Command("Exit", Command.OK, 14);
		newFolderCommand = new Command("Add New Folder", Command.OK, 15);
		addFileCommand = new Command("Add File", Command.OK, 16);
		pathCommand = new Command("Path", Command.OK, 17);
		propertiesCommand = new Command("Properties", Command.OK, 18);
		openFileCommand = new Command("Open File", Command.OK, 19);
		
		settingsStore = new SettingsStore(FileExplorerMidlet.SETTINGS_STORE);
		
		// If any icon fails to load, most icon fields are set to null. List.append accepts a null
		// image, so rows then show text only.
		try {
			hdIcon = Image.createImage("/icons/HD.png");
			folderIcon = Image.createImage("/icons/Folder.png");
			hiddenIcon = Image.createImage("/icons/Hidden.png");
			
			textIcon = Image.createImage("/icons/Text.png");
			pdfIcon = Image.createImage("/icons/PDF.png");
			officeIcon = Image.createImage("/icons/Office.png");
			audioIcon = Image.createImage("/icons/Audio.png");
			videoIcon = Image.createImage("/icons/Video.png");
			imageIcon = Image.createImage("/icons/Image.png");
			xmlIcon = Image.createImage("/icons/XML.png");
			fileIcon = Image.createImage("/icons/File.png");
			rootIcon = Image.createImage("/icons/Root.png");
			
			pasteIcon = Image.createImage("/icons/Paste.png");
			cutIcon = Image.createImage("/icons/Cut.png");
			copyIcon = Image.createImage("/icons/Copy.png");
			
			devIcon = Image.createImage("/icons/Dev.png");
			webIcon = Image.createImage("/icons/Web.png");
			swfIcon = Image.createImage("/icons/SWF.png");
			zipIcon = Image.createImage("/icons/Zip.png");
			binaryIcon = Image.createImage("/icons/Binary.png");
			hiddenFileIcon = Image.createImage("/icons/HiddenFile.png");
		}
		catch(IOException ex) {
			hdIcon = null; folderIcon = null; hiddenIcon = null;
			textIcon = null; pdfIcon = null; officeIcon = null; audioIcon = null;
			videoIcon = null; imageIcon = null; xmlIcon = null; fileIcon = null; rootIcon = null;
			cutIcon = null;	copyIcon = null;
			devIcon = null; webIcon = null; swfIcon = null; zipIcon = null; binaryIcon = null;
			hiddenFileIcon = null;
		}
		catch(Exception ex){ midlet.reportException (ex, this); }
		
		addCommand(backCommand);
		addCommand(selectCommand);
		addCommand(hideCommand);
		addCommand(cutCommand);
		addCommand(copyCommand);
		addCommand(pasteCommand);
		addCommand(renameCommand);
		addCommand(deleteCommand);
		addCommand(selectAllCommand);
		addCommand(invertSelectionCommand);
		addCommand(deselectAllCommand);
		addCommand(refreshCommand);
		addCommand(aboutCommand);
		addCommand(helpCommand);
		addCommand(settingsCommand);
		addCommand(exitCommand);	
		addCommand(newFolderCommand);
		addCommand(addFileCommand);
		addCommand(pathCommand);
		addCommand(propertiesCommand);
		addCommand(openFileCommand);

		setCommandListener(this);
		// Makes the implicit list's select action deliver selectCommand to commandAction.
		setSelectCommand(selectCommand);
		
		
		// One RenameForm serves three modes: 0 renames, 1 creates a folder, 2 edits the path. A
		// new Thread is made every time it runs, because a started Thread cannot be started again.
		inputWorker = new RenameForm(parent, this);
		workerThread = new Thread (inputWorker);
		
		version = midlet.getAppProperty("MIDlet-Version");
		appName = midlet.getAppProperty("MIDlet-Name");
		vendor = midlet.getAppProperty("MIDlet-Vendor");
		// Built from the MIDlet-Name, MIDlet-Version and MIDlet-Vendor application properties.
		aboutText = appName + " v" + version + "\n"  + vendor;
		
		setFitPolicy(List.TEXT_WRAP_ON);
		
		noCommand = new Command("No", Command.BACK, 1);
		yesCommand = new Command("Yes", Command.OK, 2);
		
		alert = new Alert("FileExplorer");
		alert.addCommand(noCommand);
		alert.addCommand(yesCommand);
		// With this as listener, Yes and No reach commandAction as yesCommand and noCommand.
		alert.setCommandListener(this);
		
		fileOperation = new FileOperation(parent, this);
		imageWorker = new ImageViewer(parent, this);
		textEditor = new TextEditor(parent, this);
		
	}
	
	/**
	 * Settings are read first, then the roots are snapshotted and displayed.
	 */
	public final void run() {
		loadSettings();
		loadRoots();
		showRoots();
	}
	
	public final void commandAction(Command cmd, Displayable s) {
		// The focused row's text is read once here and used by every branch below.
		String selected = getString(getSelectedIndex());
		try {
			if ( cmd == backCommand ) {
				if (atRoot)
					midlet.exit();
				else {
					// A URL ending in ":" + SEPARATOR means the connection sits at a root, so Back
					// returns to the roots view instead of moving up.
					if ( currentConnection.getURL().endsWith(":" + SEPARATOR) ) {
						showRoots();
						return;
					}
					else {
						try {
							// Moves the same connection to the parent directory, and loadDirectory
							// then lists it.
							currentConnection.setFileConnection("..");
							loadDirectory();
						} catch(IOException ex) { midlet.reportException(ex, this); }
					}
				}
			}
			else if (cmd == selectCommand) {
				// Directories and ".." are opened. Files have their mark toggled instead.
				if (isDirectorySelected())
					openPath(null);
				else
					toggleMark();
			}
			else if ( cmd == hideCommand ) {
				if (isRootEntry(selected)) {
					midlet.showAlert("Can't hide drive.", AlertType.ERROR, this);
					return;
				}
				toggleHidden();
			}
			else if ( cmd == cutCommand ) {
				if (isRootEntry(selected)) {
					midlet.showAlert("Can't cut drive.", AlertType.ERROR, this);
					return;
				}
				// Mode 1 is cut and mode 2 is copy. setClipboardMode moves every marked row onto
				// the clipboard.
				setClipboardMode(1);
			}
			else if ( cmd == copyCommand ) {
				if (isRootEntry(selected)) {
					midlet.showAlert("Can't copy drive.", AlertType.ERROR, this);
					return;
				}
				setClipboardMode(2);
			}
			else if ( cmd == pasteCommand ) {
				if (isRootEntry(selected)) {
					midlet.showAlert("Can't paste here.", AlertType.ERROR, this);
					return;
				}
				if (clipboardCount > 0) 
					startPaste();
				else
					midlet.showAlert("Nothing to paste.", AlertType.INFO, this);
			}
			else if ( cmd == deleteCommand ) {
					
				String what = null;
					
				if (isRootEntry(selected)) {
					midlet.showAlert("Cannot delete " + selected + " .", AlertType.ERROR, this);
					return;
				}
				
				// With no marks, the focused entry is the target. For example, "docs" + SEPARATOR
				// gives the message "directory docs".
				if (selectedCount == 0) {
					if (selected != "..") {
						if (selected.endsWith(SEPARATOR))
							what = "directory " + selected.substring(0, selected.length() - 1);
						else
							what = "file " + selected;
					}
					else {
						midlet.showAlert("Cannot delete " + selected + " .", AlertType.ERROR, this);
						return;
					}
				}
				else {
					if (selectedCount == 1)
						what = "1 file";
					else
						what = Integer.toString(selectedCount) +" files";
				}
					
				// Only asks for confirmation here. The actual deletion happens in the yesCommand
				// branch.
				alert.setString("Delete " + what + " ?");
				alert.setType(AlertType.CONFIRMATION);
				alert.setImage(midlet.warnIcon);
				alertReturn = this;
				Display.getDisplay(midlet).setCurrent(alert);
			}
			else if ( cmd == renameCommand ) {
				String name = selected;
				String what = "file";
					
				if ((name == "..") || isRootEntry(name)){
					midlet.showAlert("Cannot rename " + name, AlertType.ERROR, this);
					return;
				}
				else {
					if (isDirectorySelected()) {
						// Strips the trailing separator so the form shows the bare name, for
						// example "docs" + SEPARATOR becomes "docs".
						name = name.substring(0, name.length() - 1);
						what = "directory";
					}
					inputWorker.setText(name);
					inputWorker.setMode(0);
					inputWorker.setTitle("Rename " + what + " " + name + ":");
					// Keeps the original entry text, trailing separator included, as the full
					// target URL.
					inputWorker.currentPath = currentConnection.getURL() + selected;
					workerThread = new Thread (inputWorker);
					workerThread.start();
				}
			}
			else if ( cmd == propertiesCommand ) {
				propertiesForm = new PropertiesForm (midlet, this);
				if (selected != "..") {
					propertiesForm.name = selected;
					String url = "file:///" + selected;
					if(!url.endsWith(":" + SEPARATOR))
						url = currentConnection.getURL() + selected;
					propertiesForm.url = url;
					workerThread = new Thread(propertiesForm);
					workerThread.start();
				}
			}
			else if ( cmd == selectAllCommand ) {
				if (isRootEntry(selected)) {
					midlet.showAlert("Can't select drives.", AlertType.ERROR, this);
					return;
				}
				
				selectAllMode = true;
				toggleSelectAll();
			}
			else if ( cmd == invertSelectionCommand ) {
				if (isRootEntry(selected)) {
					midlet.showAlert("Can't select drives.", AlertType.ERROR, this);
					return;
				}
				invertSelection();
			}
			else if ( cmd == deselectAllCommand ) {
				if (isRootEntry(selected)) {
					midlet.showAlert("Can't select drives.", AlertType.ERROR, this);
					return;
				}
				selectAllMode = false;
				toggleSelectAll();
			}
			else if ( cmd == newFolderCommand ) {
				// Needs an open directory and a focused row that is not a root.
				if (( currentConnection != null ) && !isRootEntry(selected)) {
					inputWorker.setText("");
					inputWorker.setMode(1);
					inputWorker.setTitle("Directory Name:");
					inputWorker.currentPath = currentConnection.getURL();
					workerThread = new Thread(inputWorker);
					workerThread.start();
				}
				else
					midlet.showAlert("This is the root. Folder cannot be created here.", AlertType.ERROR, this);
			}
			else if ( cmd == settingsCommand ) {
				settingsForm = new SettingsForm( midlet, this );
				Display.getDisplay(midlet).setCurrent(settingsForm);
			}
			else if ( cmd == helpCommand ) {
				helpForm = new HelpForm( midlet, this );
				Display.getDisplay(midlet).setCurrent(helpForm);
			}
			else if ( cmd == aboutCommand ) {
				// This local alert shadows the confirmation field. It times out after 3000 ms and
				// then returns to this list.
				Alert alert = new Alert(appName, aboutText, midlet.appIconLarge, AlertType.INFO ); 
				alert.setTimeout(3000);
				Display.getDisplay(midlet).setCurrent(alert, this);
			}
			else if ( cmd == refreshCommand ) {
				refresh();
			}
			else if ( cmd == exitCommand ) {
				midlet.exit();
			}
			else if ( cmd == pathCommand ) {
				String path = "";
				if(currentConnection != null) {
					path = currentConnection.getURL();
					path = path.substring("file:///".length());
				}
				if (isRootEntry(selected)) {
					path = "";
				}
				inputWorker.setMode(2);
				inputWorker.setTitle("Path:");
				inputWorker.setText(path);
				workerThread = new Thread(inputWorker);
				workerThread.start();
			}
			else if ( cmd == yesCommand ) {
				// The count is saved because both deleteSelected and loadDirectory reset
				// selectedCount. The list is only redisplayed for a single or focused delete when
				// the alert is still current; an error alert from deleteSelected would have
				// replaced it.
				int deleteCount = selectedCount;
				deleteSelected();
				loadDirectory();
				if (deleteCount <= 1 && Display.getDisplay(midlet).getCurrent() == alert)
					Display.getDisplay(midlet).setCurrent(alertReturn);
				alertReturn = null;
			}
			else if ( cmd == noCommand )
				Display.getDisplay(midlet).setCurrent(alertReturn);
			else if (cmd == openFileCommand) {
				String name = selected;
				if (name == "..") return;
				if (!isRootEntry(name)){
					String nameLower = name.toLowerCase();
					// PNG and JPEG files go to the image viewer, which receives the directory URL
					// and the file name separately.
					if (nameLower.endsWith(".png") ||
							nameLower.endsWith(".jpg") || 
							nameLower.endsWith(".jpeg")) {
						imageWorker.setFile (currentConnection.getURL(), name);
						workerThread = new Thread(imageWorker);
						workerThread.start();
						setTitle("Loading...");
					}
					else if (nameLower.endsWith(".mp3")) {
						// MP3 files are not opened
					}
					else{
						// Every other extension except .mp3 opens in the text editor, using the
						// full URL.
						textEditor.fileUrl = currentConnection.getURL() + name;
						workerThread = new Thread(textEditor);
						workerThread.start();
					}
				}
				else
					midlet.showAlert("Not file to be opened.", AlertType.ERROR, this);
			}
			else if (cmd == addFileCommand) {
				// A null URL asks the text editor to start a new file.
				textEditor.fileUrl = null;
				workerThread = new Thread(textEditor);
				workerThread.start();
			}
		}
		catch (Exception e) {
			midlet.reportException(e, this);
		}
	}
	
	/**
	 * Opens a typed path when url is given, otherwise the focused row. Nothing happens when no row
	 * is focused.
	 */
	private void openPath(String url) {
		int index = getSelectedIndex();
		if (index >= 0) {
			String name = null;
			if (url != null && url != "") {
				FileConnection fc = null;
				name = url;
				try{
					fc = (FileConnection)Connector.open ("file:///" + name, Connector.READ_WRITE);
					if (!fc.exists()) {
						midlet.showAlert("The path is invalid.", AlertType.ERROR, this);
						fc.close();
						return;
					}
					// Closing and clearing the old connection makes the branch below open the
					// typed path as an absolute URL.
					if (currentConnection != null)
						currentConnection.close();
					currentConnection = null;
				}catch(Exception e){ midlet.reportException(e, this); }
				
			}
			else {
				name = getString(index);
			}
			if (name.endsWith(SEPARATOR)) {
				try {
					// setFileConnection only moves relative to the current directory. A first
					// connection or a root name therefore needs Connector.open with a full URL.
					if (currentConnection == null)
						currentConnection = (FileConnection) Connector.open("file:///" + name, Connector.READ_WRITE);
					
					else if (name.endsWith(":" + SEPARATOR))
						currentConnection = (FileConnection) Connector.open("file:///" + name, Connector.READ_WRITE);
					
					else {
						currentConnection.setFileConnection(name);
					}
					loadDirectory();
				}
				catch(Exception e) { midlet.reportException(e, this); }
			}
			else if(name.equals("..")) {
				if ( currentConnection.getURL().endsWith(":" + SEPARATOR) ) {
					showRoots();
					return;
				}
				else {
					try {
						currentConnection.setFileConnection("..");
						loadDirectory();
					} catch(IOException ex) { midlet.reportException(ex, this); }
				}
			}
		}
	}
	
	/**
	 * Rebuilds whichever view is showing: the roots are re-read from the registry, or the current
	 * directory is re-listed.
	 */
	public final void refresh() {
		if (atRoot) {
			loadRoots();
			showRoots();
		}
		else
			loadDirectory();
	}
	
	/**
	 * Clears all marks and the count, puts ".." at index 0, then appends each entry; the second
	 * list argument includes hidden entries.
	 */
	public final void loadDirectory() {
		
		try {
			atRoot = false;
			deleteAll();
			String name = null;
			this.append("..", rootIcon );
			itemCount = 0;
			selectedCount = 0;
			entriesEnumeration = currentConnection.list("*", true);
			
			name =  currentConnection.getURL();
			name = name.substring("file:///".length());
			if(!isRootEntry(name)){
				name = currentConnection.getName();
				name = name.substring(0, name.length() - 1);
			}
			this.setTitle("Loading...");
			
			while (entriesEnumeration.hasMoreElements()) {
				String fileName = (String)entriesEnumeration.nextElement();
				if (fileName.endsWith(SEPARATOR))
					this.append(fileName, folderIcon);
				else {
					String fileNameLower = fileName.toLowerCase();
					if (fileNameLower.endsWith(".jpg") || fileNameLower.endsWith(".png") || fileNameLower.endsWith(".gif") || fileNameLower.endsWith(".jpeg"))
						this.append(fileName, imageIcon);
					else if (fileNameLower.endsWith(".txt") || fileNameLower.endsWith(".config") || fileNameLower.endsWith(".ini"))
					this.append(fileName, textIcon);
					else if (fileNameLower.endsWith(".pdf"))
						this.append(fileName, pdfIcon);
					else if (fileNameLower.endsWith(".doc") || fileNameLower.endsWith(".ppt") || fileNameLower.endsWith(".xls") || fileNameLower.endsWith(".pps") || fileNameLower.endsWith(".docx") || fileNameLower.endsWith(".pptx"))
						this.append(fileName, officeIcon);
					else if (fileNameLower.endsWith(".xml") || fileNameLower.endsWith(".xsl") || fileNameLower.endsWith(".wml"))
						this.append(fileName, xmlIcon);
					else if (fileNameLower.endsWith(".mp3") || fileNameLower.endsWith(".wav") || fileNameLower.endsWith(".amr") || fileNameLower.endsWith(".aac"))
						this.append(fileName, audioIcon);
					else if (fileNameLower.endsWith(".3gp") || fileNameLower.endsWith(".wmv") || fileNameLower.endsWith(".rmv") || fileNameLower.endsWith(".mpg") || fileNameLower.endsWith(".avi"))
						this.append(fileName, videoIcon);
					else if (fileNameLower.endsWith(".c") || fileNameLower.endsWith(".cpp") || fileNameLower.endsWith(".cs") || fileNameLower.endsWith(".vb") || fileNameLower.endsWith(".java"))
						this.append(fileName, devIcon);
					else if (fileNameLower.endsWith(".htm") || fileNameLower.endsWith(".html") || fileNameLower.endsWith(".css") || fileNameLower.endsWith(".php") || fileNameLower.endsWith(".pl"))
						this.append(fileName, webIcon);
					else if (fileNameLower.endsWith(".nth") || fileNameLower.endsWith(".zip") || fileNameLower.endsWith(".rar") || fileNameLower.endsWith(".tar"))
						this.append(fileName, zipIcon);
					else if (fileNameLower.endsWith(".exe") || fileNameLower.endsWith(".hex") || fileNameLower.endsWith(".dmp") || fileNameLower.endsWith(".bin") || fileNameLower.endsWith(".sis"))
						this.append(fileName, binaryIcon);
					else if (fileNameLower.endsWith(".swf"))
						this.append(fileName, swfIcon);
					else
						this.append(fileName, fileIcon);
				}
				// Counts listed entries only, so the list holds itemCount + 1 rows.
				itemCount++;
			}
			this.setTitle(name);
		}
		catch(IOException errIO) {
			midlet.reportException(errIO, this);
		}
		catch(SecurityException errSEC) {
			midlet.reportException(errSEC, this);
		}
	}
	
	private void loadRoots() {
		rootsEnumeration = FileSystemRegistry.listRoots();
				
		// Cleared first so repeated calls do not duplicate roots.
		if (!rootList.isEmpty())
			rootList.removeAllElements();
		
		while (rootsEnumeration.hasMoreElements()) {
			String fileSystemRoot = (String)rootsEnumeration.nextElement();
			
			rootList.addElement(fileSystemRoot);
		}
	}
	
	private void showRoots() {
		// Setting atRoot makes Back exit the application, and makes refresh re-read the roots.
		atRoot = true;
		deleteAll();
		
		if(!rootList.isEmpty()) {
			for (int i = 0; i < rootList.size(); i++)
				this.append(rootList.elementAt(i).toString(), hdIcon);
		}
		this.setTitle("FileExplorer");
	}
	
	private void toggleHidden() {
		try {
			int i = getSelectedIndex();
			String fileName = getString(i);
			// Roots and ".." cannot be hidden.
			if ( !fileName.endsWith(":" + SEPARATOR) && (fileName != "..") ) {
				if (hideConnection == null)
					hideConnection = (FileConnection)Connector.open(currentConnection.getURL() + fileName);
				else
					hideConnection.setFileConnection(fileName);
				
				// Flips the hidden attribute, then reads it back to pick the new icon.
				hideConnection.setHidden(!hideConnection.isHidden());
				
				if (isDirectorySelected())
					updateHiddenIcon(hideConnection.isHidden());
				else if (hideConnection.isHidden()) 
					setItemIcon(3,-1);
				else
					setItemIcon(-1,-1);
				// Cleared so the next toggle opens a fresh connection for its own entry.
				hideConnection = null;
			}
		} catch(Exception ex){ midlet.reportException(ex, this); }
	}
	
	private void loadSettings() {
		try {
			// Any store failure is reported instead of stopping startup.
			settingsStore.getValue(FileExplorerMidlet.HIDDEN_KEY);
		}catch(Exception e){ midlet.reportException(e, this); }
	}
	
	private void updateHiddenIcon(boolean hidden) {
		int i = getSelectedIndex();
		String text = getString(i);
		Image icon;
		if (hidden)
			icon = hiddenIcon;
		else
			icon = folderIcon;
		// The row is deleted and re-inserted at the same index to swap its icon.
		delete(i);
		insert(i, text, icon);
	}
	
	// what: 0 marked, 1 cut, 2 copied, 3 hidden file, anything else picks the icon by extension
	private void setItemIcon(int what,int index) {
		// An index of -1 means the focused row.
		if (index == -1)
			index = getSelectedIndex();
		
		Image icon;
		
		String nameToShow = getString(index);
		// Extensions are matched case-insensitively, so "PHOTO.JPG" gets imageIcon.
		String nameLower = nameToShow.toLowerCase();
		if (what == 0)
			icon = pasteIcon;
		else if (what == 1)
			icon = cutIcon;
		else if (what == 2)
			icon = copyIcon;
		else if (what == 3)
			icon = hiddenFileIcon;
		else if (nameLower.endsWith(".jpg") || 
				nameLower.endsWith(".png") || 
				nameLower.endsWith(".gif") || 
				nameLower.endsWith(".jpeg"))
			icon = imageIcon;
		else if (nameLower.endsWith(".txt") || 
				nameLower.endsWith(".config") || 
				nameLower.endsWith(".ini"))
			icon = textIcon;
		else if (nameLower.endsWith(".pdf"))
			icon = pdfIcon;
		else if (nameLower.endsWith(".doc") || 
				nameLower.endsWith(".ppt") || 
				nameLower.endsWith(".xls") || 
				nameLower.endsWith(".pps") || 
				nameLower.endsWith(".docx") || 
				nameLower.endsWith(".pptx"))
			icon = officeIcon;
		else if (nameLower.endsWith(".xml") || 
				nameLower.endsWith(".xsl") || 
				nameLower.endsWith(".wml"))
			icon = xmlIcon;
		else if (nameLower.endsWith(".mp3") || 
				nameLower.endsWith(".wav") || 
				nameLower.endsWith(".amr") || 
				nameLower.endsWith(".aac"))
			icon = audioIcon;
		else if (nameLower.endsWith(".3gp") || 
				nameLower.endsWith(".wmv") || 
				nameLower.endsWith(".rmv") || 
				nameLower.endsWith(".mpg") || 
				nameLower.endsWith(".avi"))
			icon = videoIcon;
		else if (nameLower.endsWith(".c") || 
				nameLower.endsWith(".cpp") || 
				nameLower.endsWith(".cs") || 
				nameLower.endsWith(".vb") || 
				nameLower.endsWith(".java"))
			icon = devIcon;
		else if (nameLower.endsWith(".htm") || 
				nameLower.endsWith(".html") || 
				nameLower.endsWith(".css") || 
				nameLower.endsWith(".php") || 
				nameLower.endsWith(".pl"))
			icon = webIcon;
		else if (nameLower.endsWith(".nth") || 
				nameLower.endsWith(".zip") || 
				nameLower.endsWith(".rar") || 
				nameLower.endsWith(".tar"))
			icon = zipIcon;
		else if (nameLower.endsWith(".exe") || 
				nameLower.endsWith(".hex") || 
				nameLower.endsWith(".dmp") || 
				nameLower.endsWith(".bin") || 
				nameLower.endsWith(".sis"))
			icon = binaryIcon;
		else
			icon = fileIcon;
		// Writing the icon here is what records a mark or clipboard state, because other methods
		// compare icons by identity.
		delete(index);
		insert(index, nameToShow, icon);
	}
	
	private boolean isDirectorySelected() {
		String fileName = getString(getSelectedIndex());
		// ".." counts as a directory so that Select navigates up instead of marking it.
		return fileName.endsWith(SEPARATOR) || (fileName == "..");
	}
	
	/**
	 * Advances the focused row's icon state. A marked row is unmarked and the count drops. A cut
	 * or copy row is restored and the clipboard is rebuilt. Any other row is marked and the count
	 * rises, for example 0 to 1.
	 */
	private void toggleMark() {
		int index = getSelectedIndex();
		Image image = getImage(index);
		if (image == pasteIcon) {
			setItemIcon(-1, index);
			selectedCount--;
		}
		else if (image == cutIcon || image == copyIcon) {
			setItemIcon(-1, index);
			resetClipboard();
		}
		else {
			setItemIcon(0, index);
			selectedCount++;
		}
	}
	
	/**
	 * Recounts from zero. Directories and ".." are skipped, and every file row is set to pasteIcon
	 * or back to its extension icon; cut and copy rows are overwritten too.
	 */
	private void toggleSelectAll() {
		int mode = -1;
		if (selectAllMode) mode = 0;
		selectedCount = 0;
		for (int i = 0; i <= itemCount; i++) {
			String entry = getString(i);
			if (entry.endsWith(SEPARATOR) || entry == "..")
				continue;
			else if (selectAllMode)
				selectedCount++;
			setItemIcon(mode, i);
		}
	}
	
	/**
	 * A new source directory starts a fresh array of itemCount slots. Each added entry was marked
	 * before, so one mark is taken off selectedCount.
	 */
	private void addToClipboard(int index) {
		String path = currentConnection.getURL();
		if (clipboardSource != path) {
			clipboardSource = path;
			clipboardCount = 0;
			clipboardPaths = new String [itemCount];
		}
		clipboardPaths[clipboardCount] = getString(index);
		clipboardCount++;
		if (selectedCount > 0)
			selectedCount--;
	}
	
	/**
	 * Clearing the source makes setClipboardMode rebuild the clipboard from the cut or copy rows
	 * that remain. For example, after unmarking one of three copied files, two are collected
	 * again.
	 */
	private void resetClipboard() {
		clipboardSource = null;
		
		if (cutPending && !copyPending)
			setClipboardMode(1);
		else if (copyPending && !cutPending)
			setClipboardMode(2);
	}
	
	private void setClipboardMode(int mode) {
		String path = currentConnection.getURL();
		// Re-collecting in the same directory starts over, so rows already on the clipboard are
		// not appended twice.
		if ((cutPending || copyPending) && (clipboardSource == path))
			clipboardSource = null;
		
		if (mode == 1) {
			cutPending = true;
			copyPending = false;
		}
		else if (mode == 2) {
			cutPending = false;
			copyPending = true;
		}
		else
			cutPending = copyPending = false;
		
		// Every marked, cut or copied row takes the new mode's icon and is added. For example, two
		// marked files under Cut become cutIcon rows, clipboardCount goes to 2 and selectedCount
		// goes from 2 to 0.
		for (int i = 0; i <= itemCount; i++) {
			if (getImage(i) == pasteIcon || getImage(i) == copyIcon || getImage(i) == cutIcon) {        					
				setItemIcon(mode, i);
				addToClipboard(i);
			}
		}
	}
	
	/**
	 * Copies from clipboardSource into the current directory, or moves when cut was active, on a
	 * worker thread.
	 */
	private void startPaste() {
		fileOperation.setPaths(clipboardSource, currentConnection.getURL());
		fileOperation.mode = (cutPending ? 1 : 0);
		fileOperation.fileNames = clipboardPaths;
		fileOperation.fileCount = clipboardCount;
		workerThread = new Thread(fileOperation);
		workerThread.start();
		// The clipboard empties after one paste, although the row icons keep showing cut or copy.
		clipboardCount = 0;
	}
	
	private void deleteSelected() {
		FileConnection fc = null;
		try {
			// With zero or one mark, the file is deleted right here. A single marked row replaces
			// the focused row as the target.
			if ((selectedCount == 0) || (selectedCount == 1)) {
				int index = getSelectedIndex();
				for (int i = 0; (selectedCount == 1) && (i <= itemCount); i++) {
					if (getImage(i) == pasteIcon) index = i;
				}
				String fileName = currentConnection.getURL() + getString(index);
				
				fc = (FileConnection)Connector.open(fileName, Connector.READ_WRITE);
				
				try {
					if (fc.exists()) {
						
						fc.delete();
					}
				} catch(IOException ex) {
					// Deleting a directory that still has content raises IOException, which is
					// reported as this alert.
					midlet.showAlert("The directory is not empty.", AlertType.ERROR, alertReturn);
				}
				
				fc.close();
			}
			else if (selectedCount > 1) {
				// A count above itemCount cannot match rows in this list, so nothing is deleted.
				if (selectedCount > itemCount) return;
				
				String[] selectedFiles = new String[selectedCount];
				
				int found = 0;
				
				// Collects the marked names in list order and stops once selectedCount have been
				// found.
				for (int i = 0; i <= itemCount; i++) {
					if (getImage(i) == pasteIcon) {
						selectedFiles[found] = getString(i);
						found++;
					}
					if (found == selectedCount) break;
				}
					
				fileOperation.setPaths(clipboardSource, currentConnection.getURL());
				// Mode 2 makes the file operation delete the named files on its worker thread.
				fileOperation.mode = 2;
				fileOperation.fileNames = selectedFiles;
				fileOperation.fileCount = selectedCount;
				workerThread = new Thread(fileOperation);
				workerThread.start();
				selectedCount = 0;
			}
		}
		catch(Exception e) { midlet.reportException(e, this); }
		
		finally {
			try {
				// Closing an already closed Connection has no effect, so this second close is
				// harmless after the earlier one.
				if (fc != null) fc.close();
			}
			catch(Exception e) { midlet.reportException(e, this); }
		}
	}
	
	/**
	 * Ensures the path ends in SEPARATOR, so "E:" and "E:/docs" become "E:/" and "E:/docs/" when
	 * SEPARATOR is "/". openPath then treats the path as a directory.
	 */
	public final void setPendingPath(String path) {
		pendingPath = path;
		pathPending = true;
		if (pendingPath.endsWith(":"))
			pendingPath += SEPARATOR;
		if (!pendingPath.endsWith(SEPARATOR))
			pendingPath += SEPARATOR;
	}	
	
	public final void openPendingPath() {
		if (pathPending) {
			// The flag is cleared before opening, so the path is tried once even if opening fails.
			pathPending = false;
			openPath(pendingPath);
		}
	}
	
	/**
	 * Flips each file row between marked and its extension icon, adjusting the count by one per
	 * row. Cut and copy rows become marked.
	 */
	private void invertSelection() {
		int mode;
		for (int i = 0; i <= itemCount; i++) {
			String entry = getString(i);
			if (entry.endsWith(SEPARATOR) || entry == "..")
				continue;
			else if (getImage(i) == pasteIcon) {
				mode = -1;
				selectedCount--;
			}
			else {
				mode = 0;
				selectedCount++;
			}
			setItemIcon(mode, i);
		}
	}
	
	/**
	 * Any root change re-reads the roots and switches to the roots view, even while a directory is
	 * shown.
	 */
	public final void rootChanged(int state, String rootName) {
		loadRoots();
		showRoots();
	}
	
	public final boolean isRootEntry(String str) {
		// Exact string match against the registry names, so ".." and file names never match.
		return rootList.contains(str);
	}
	
	/**
	 * Each helper is checked for null before it is told to reset or close its streams.
	 */
	public final void stopWorkers() {
		if (imageWorker != null) imageWorker.resetState();
		if (fileOperation != null) fileOperation.closeStreams();
	}
}
