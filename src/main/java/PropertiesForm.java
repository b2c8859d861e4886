/*
 * Shows the properties of one drive, directory or file and lets the user change the Read-Only and
 * Hidden flags of non-drive entries. The caller sets url and name, then runs the form. run opens a
 * connection, builds the text and shows the form. The connection stays open until Back, which
 * writes any changed flags through it and then closes it. createSizeString turns byte counts into
 * readable units for the text.
 */
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

public final class PropertiesForm extends Form 
    implements CommandListener, Runnable, ItemStateListener {
	
  /**
  * Screen object.
  */  
  private FileExplorerMidlet midlet;    
  private FileBrowser browser;
  
  /**
   * Both must be set before run: url opens the connection, and name sets the type and label.
   */
  public String url, name;
  private String info;
  private StringItem infoItem;
  private ChoiceGroup attributes;
  private boolean attributesChanged = false, isDrive = false;
  /**
   * Index 0 is Read-Only and index 1 is Hidden, in the order the checkboxes are appended.
   */
  private boolean[] attributeFlags = new boolean[2];
  private FileConnection conn = null;
  private long freeSpace, totalSpace;
  /**
   * Shared by every call of createSizeString; it counts the divisions by 1024 and is reset to 0
   * when each string is built.
   */
  private static int unitIndex = 0;
  private static String[] sizeUnits = new String[] {"Bytes", "KB", "MB", "GB", "TB", "PB", "EB"};
  private Date modified;
  
  public PropertiesForm(FileExplorerMidlet midlet, FileBrowser browser) {
    super("Properties");
	this.midlet = midlet;
    this.browser = browser;
    Command backCommand = new Command("Back", Command.BACK, 1);
	infoItem = new StringItem("", "");
	infoItem.setFont(midlet.propFont);
	modified = new Date();
    
    addCommand(backCommand);
    setCommandListener(this);
	setItemStateListener(this);
	attributes = new ChoiceGroup("Attributes:", ChoiceGroup.MULTIPLE);
  }
  
  public final void run() {
	// Clears the items from the previous run, because the same form is reused for each entry.
	deleteAll();
	info = "Name: ";
	try {
	  conn = (FileConnection) Connector.open(url, Connector.READ_WRITE);
      if(!conn.exists()){
	    midlet.showAlert("File not found.", AlertType.ERROR, browser);
	  }
	  freeSpace = conn.availableSize();
	  totalSpace = conn.totalSize();
      isDrive = browser.isRootEntry(name);
      // Drives show space figures only and get no attribute checkboxes.
      if(isDrive) {
		info += (name + "\nType: Drive\nFree Space: " + 
		    createSizeString(freeSpace) + "\nUsed Space: " + 
			createSizeString(conn.usedSize()) + "\nTotal Space: " + 
			createSizeString(totalSpace));
	  } else {
		modified.setTime(conn.lastModified());
        // A name ending with the separator is a directory; the separator is stripped for display.
        if(name.endsWith(FileBrowser.SEPARATOR)) {
		  info += (name.substring(0, name.length() - 1) + "\nType: Directory" +
		      "\nModified: " + modified.toString() + "\nSize: " + 
		          createSizeString(conn.directorySize(true)));
		} else {
		  info += (name + "\nType: File" +
		      "\nModified: " + modified.toString() + "\nSize: " + 
		          createSizeString(conn.fileSize()));
		}
		info += ("\nFree Space: " + createSizeString(freeSpace) + 
		         "\nTotal Space: " + createSizeString(totalSpace));
		// Read-Only is the inverse of canWrite.
		attributeFlags[0] = !(conn.canWrite());
		attributeFlags[1] = conn.isHidden();
	  }
	} catch(Exception e) {midlet.reportException(e, browser);}
    infoItem.setText(info);
	append(infoItem);
	if(!isDrive) {
	  attributes.deleteAll();
	  attributes.append("Read-Only", null);
	  attributes.append("Hidden", null);
	  attributes.setSelectedFlags(attributeFlags);
	  append(attributes);
	}
	Display.getDisplay(midlet).setCurrent(this);
  }
  
  public final void commandAction(Command cmd, Displayable d) {
	
	if(cmd.getCommandType() == Command.BACK) {
      try {
	    // Flags are written only if the user touched the checkboxes, using the connection opened
	    // in run.
	    if(attributesChanged) {
		  attributes.getSelectedFlags(attributeFlags);
		  conn.setWritable(!attributeFlags[0]);
		  conn.setHidden(attributeFlags[1]); 
		}
	  } catch (Exception e) {midlet.reportException(e, browser);}
	  finally{try {if(conn != null){conn.close();}} catch (Exception e) {midlet.reportException(e, browser);}}
      Display.getDisplay(midlet).setCurrent(browser);
	}
  }
  
  // divides by 1024 recursively, counting the unit steps in unitIndex
  public static String createSizeString(long size){
	String unit = null;
	// -1 means the value is unavailable.
	if(size == -1){
      return "Not supported.";
	}
	// Example: 5,000,000 becomes 4882 and then 4, giving "4 MB"; exactly 1024 stays "1024 Bytes",
	// and integer division drops the remainder.
	if(size > 1024){
	  unitIndex++;
	  return createSizeString(size / 1024);
	}
	unit = Long.toString(size) + " " + sizeUnits[unitIndex];
	unitIndex = 0;
	return unit;
  }
  
  public final void itemStateChanged(Item item) {
    if(item == attributes) {
      attributesChanged = true;
	}
  }
}
