/*
 * Lets the user edit the stored login settings: an On/Off login check, a numeric password and an
 * attempt limit. The stored values are loaded into the fields when the form is built. Any item
 * change marks the form as unsaved, and only a successful save clears that mark. Back goes
 * straight to the browser when nothing is unsaved; otherwise it shows an alert whose Yes saves and
 * whose No discards and leaves. The alert uses this form as its listener.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

/**
* Settings form.
* 
*/
public final class SettingsForm extends Form 
    implements CommandListener, ItemStateListener {
    
  /**
  * Screen object.
  */  
  private FileExplorerMidlet midlet;
  private FileBrowser browser;

  /**
  * Commands.
  */  
  private Command backCommand,
    		      saveCommand;  
  
  /**
  * Item.
  */ 
  private ChoiceGroup loginCheck;
  private TextField attemptsField;
  private TextField passwordField;
  private SettingsStore store;
  /**
   * Both are changed together, by itemStateChanged and by a successful save, so they are always
   * opposites.
   */
  private boolean dirty = false, clean = true;
  private Alert unsavedAlert;
  
  public SettingsForm(FileExplorerMidlet midlet, FileBrowser browser) {
    super("Settings");
	this.midlet = midlet;
    this.browser = browser;
    
	loginCheck = new ChoiceGroup("Login Check:", ChoiceGroup.EXCLUSIVE);
	loginCheck.append("On",null);
	loginCheck.append("Off",null);
	// Holds up to two digits; the password field holds up to twelve.
	attemptsField = new TextField("Number of invalid login attempts:", "", 2, TextField.NUMERIC);
	passwordField = new TextField("Login Password:", "", 12, TextField.NUMERIC);
    backCommand = new Command("Back", Command.BACK, 1);
    saveCommand = new Command("Save", Command.OK, 1);
	store = new SettingsStore(FileExplorerMidlet.SETTINGS_STORE);
	append(loginCheck);
	append(passwordField);
	append(attemptsField);
    
    addCommand(backCommand);    
    addCommand(saveCommand);
    setCommandListener(this);    
	loadSettings();
  }
  
  public final void commandAction(Command c, Displayable d) {
	if(c == backCommand){
	  if(!dirty && clean){
    	Display.getDisplay(midlet).setCurrent(browser);
	  }
	  else if(dirty && !clean){
	    Display.getDisplay(midlet).setCurrent(unsavedAlert);
	  }
	}
	else if(c == saveCommand){
	  saveSettings();	
	}
	else if(d == unsavedAlert && c.getCommandType() == Command.OK){
	  
	  saveSettings();
	}
	else if(d == unsavedAlert && c.getCommandType() == Command.CANCEL){
	  Display.getDisplay(midlet).setCurrent(browser);
	}
  }
  
  /**
  * Load settings from DB.
  */
  private void loadSettings(){
  	
	try{
	  // An empty or missing store raises RecordStoreException, which leaves the fields blank and
	  // the login choice at its default.
	  store.load();
	  // Stored as the strings "On" and "Off", compared without regard to case.
	  if(store.getValue(FileExplorerMidlet.LOGIN_KEY).equalsIgnoreCase("On")){
		  loginCheck.setSelectedIndex(0,true);
	  }else if(store.getValue(FileExplorerMidlet.LOGIN_KEY).equalsIgnoreCase("Off")){
          loginCheck.setSelectedIndex(1,true);
	  }
	  passwordField.setString(store.getValue(FileExplorerMidlet.PWD_KEY));
	  attemptsField.setString(store.getValue(FileExplorerMidlet.ATTEMPTS_KEY));
	} catch(RecordStoreException e){/*assert no records*/} catch(Exception e){midlet.reportException(e, this);}
	// The alert has no timeout, so the user must pick Yes or No.
	unsavedAlert = new Alert("AutoMsg", "Changes not saved! Save now?", midlet.warnIcon, AlertType.WARNING);
	unsavedAlert.addCommand(new Command("Yes", Command.OK, 0));
	unsavedAlert.addCommand(new Command("No", Command.CANCEL, 0));
	
	unsavedAlert.setCommandListener(this);
	unsavedAlert.setTimeout(Alert.FOREVER);
	setItemStateListener(this);
  }
  /**
  * Save settings to DB.
  */
  private void saveSettings(){
    int ndx;  
    String val = "Off";
	
	if(isValid()){
      try{
        // Index 0 maps to "On" and index 1 to "Off", the order used when loading.
        if((ndx = loginCheck.getSelectedIndex()) == 0){
          val = "On";
        } else if(ndx == 1) {
          val = "Off";
        }
	    store.setValue(FileExplorerMidlet.LOGIN_KEY, val);
	    store.setValue(FileExplorerMidlet.PWD_KEY, passwordField.getString());
	    store.setValue(FileExplorerMidlet.ATTEMPTS_KEY, attemptsField.getString());
	    // A return value of 0 means the save succeeded; only then is the form marked saved.
	    if(store.save() == 0){
		  midlet.showAlert("Settings saved", AlertType.INFO, browser);
		  dirty = false;
		  clean = true;
	    }
        else {
	      midlet.showAlert("Settings not saved", AlertType.WARNING, this);
	    }
      } catch(RecordStoreException e){/*do nothing*/} catch(Exception e){midlet.reportException(e, this);}
	} else {
	  midlet.showAlert("Please enter password", AlertType.WARNING, this);
	}
  }
  
  public final void itemStateChanged(Item item) {
	dirty = true;
	clean = false;	
  }
  
  private boolean isValid(){
	// An empty password is rejected only when the login check is On.
	if(loginCheck.getSelectedIndex() == 0 && passwordField.getString().length() == 0){
      return false;
	}
    return true;
  }
    
}
