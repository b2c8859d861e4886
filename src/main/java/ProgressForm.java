/*
 * Progress screen for a FileOperation: a file-name line, a file-number line, and gauges for the
 * current file and the whole batch, all updated by the worker through the setters. While work runs
 * only Cancel is offered, and it sets the worker's cancelled flag. showResult replaces Cancel with
 * OK, which returns to the browser. After the result, the two text lines are reused for the
 * summary and the list of failures.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class ProgressForm extends Form 
    implements CommandListener, Runnable {
    
  /**
  * Screen object.
  */  
  private FileExplorerMidlet midlet;
  private FileBrowser browser;
    
  /**
  * Commands.
  */  
  private Command okCommand, cancelCommand;
  /**
  * Items.
  */
  private StringItem fileNameItem, fileNumberItem;
  private Gauge fileGauge, totalGauge;
  
  /**
   * Must be set before Cancel is pressed, because commandAction writes to it.
   */
  public FileOperation worker;
  
  public ProgressForm(FileExplorerMidlet midlet, FileBrowser browser) {
    super("FileExplorer");
	this.midlet = midlet;
    this.browser = browser;
    okCommand = new Command("OK", Command.OK, 1);
	cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    addCommand(cancelCommand);
    setCommandListener(this);
	
    fileNameItem = new StringItem("", "");
    fileNumberItem = new StringItem("", "");
	// Both gauges start with a maximum of 100; the worker resets them through setFileMax and
	// setTotalMax.
	fileGauge = new Gauge("File Progress:", false, 100, 0);
	totalGauge = new Gauge("Total Progress:", false, 100, 0);
	fileNameItem.setFont(midlet.propFont);
    fileNumberItem.setFont(midlet.propFont);
	fileNameItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);    
    fileNumberItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
	  
	this.append(fileNameItem);
    this.append(fileNumberItem);
    this.append(fileGauge);
    this.append(totalGauge);
  }
  
  public final void commandAction(Command c, Displayable d) {    
	if(c == okCommand){
    Display.getDisplay(midlet).setCurrent(browser);
	} else if(c == cancelCommand){
	  // Only raises the flag; the worker stops at its next check.
	  worker.cancelled = true;	  
	}
  }
  
  public final void run() {    
	Display.getDisplay(midlet).setCurrent(this);
  }
  
  public final void setHeading(String title) {
    setTitle(title);
  }

  public final void setFileProgress(int progress) {
	fileGauge.setValue(progress);
  }

  public final void setTotalProgress(int progress) {
	totalGauge.setValue(progress);
  }
    
  public final void setFileName(String fileName) {
    fileNameItem.setText("File Name: " + fileName);
  }
  
  /**
   * Example: file 2 of total 5 shows "File No.: 2 of 5".
   */
  public final void setFileNumber(int file, int total) {
	fileNumberItem.setText("File No.: " + String.valueOf(file) + 
						   " of " + String.valueOf(total));
  }
  
  /**
   * Example: no = 1 and mode = 1 give "1 file successfully moved."; mode 2 or any other value
   * other than 0 and 1 gives "deleted."
   */
  public final void showResult(int no, int mode) {
    fileNameItem.setText(String.valueOf(no) + " file" + 
			  (no == 1 ? "" : "s") + " successfully " + 
			  (mode == 0 ? "copied." : (mode == 1 ? "moved." : "deleted.")));
  	removeCommand(cancelCommand);
	addCommand(okCommand);
  }
  
  public final void setErrorText(String text){
    // Replaces the file-number line, which is no longer needed once the result is shown.
    fileNumberItem.setText(text);
  }
  public final void setFileMax(int max){
	fileGauge.setMaxValue(max);
  }

  public final void setTotalMax(int max){
	totalGauge.setMaxValue(max);
  }
}
