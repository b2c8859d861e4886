/*
 * Copies, moves or deletes a batch of files through the file connection API while a ProgressForm
 * shows per-file and total progress. The caller fills mode, fileNames and fileCount and calls
 * setPaths, then runs this object; run sends mode 2 to deleteFiles and any other mode to transfer.
 * The connections and streams are fields, so closeStreams can release them. The cancelled flag is
 * shared with the progress form, whose Cancel command sets it. Both paths end by showing a result
 * on the form and reloading the browser.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

public final class FileOperation implements Runnable {

  private ProgressForm progressForm;  
  private String sourceDir, targetDir;
  private FileExplorerMidlet midlet;
  private FileBrowser browser;
  
  /**
   * 0 copies, 1 moves and 2 deletes; the same codes choose the verb in ProgressForm.showResult.
   */
  public int mode;
  private boolean move;
  /**
   * Read only between files in transfer, so the file being copied always finishes; deleteFiles
   * never checks it.
   */
  public boolean cancelled;
  
  public String[] fileNames;
  private FileConnection targetConn = null, sourceConn = null,  
      				 deleteConn = null;     
  /**
   * Only the first fileCount entries of fileNames are processed.
   */
  public int fileCount;  
  private DataInputStream inputStream;
  private DataOutputStream outputStream;  
  
  public FileOperation(FileExplorerMidlet midlet, FileBrowser browser){  
	this.midlet = midlet;
	this.browser = browser;
	
	// The form gets a back reference so its Cancel command can reach the cancelled flag of this
	// instance.
	progressForm = new ProgressForm(midlet, browser);
	progressForm.worker = this;  
	
  }

  public final void run() {
	if(mode == 2) {
	  deleteFiles();
	} else {
	  transfer();
	}
  }
  
  private void transfer() {
	int i = 0, noOfFilesTransferred = 0;
	byte buf[];
	String targetName, prefix, modePrefix, failedFiles = "";
	long contentSize;
	cancelled = false;
	move = (mode == 1);
	
	// A move into the same directory is refused before any connection is opened.
	if(move && sourceDir == targetDir) {
	  midlet.showAlert("Cannot move. Source and target directory are same.", 
		  			   AlertType.ERROR, browser);
	} else if(fileCount == 0) {
	  // With nothing to do, it returns at once without showing the form or reloading the browser.
	  return;
	} else {
	  progressForm.setTotalMax(fileCount);
	  Display.getDisplay(midlet).setCurrent(progressForm);
	  try {
	    while(i < fileCount && !cancelled) {
		  modePrefix = move ? "Moving" : "Copying";
		  progressForm.setHeading(modePrefix);
		  progressForm.setFileName(fileNames[i]);
		  progressForm.setFileNumber(noOfFilesTransferred + 1, fileCount);
		  progressForm.setFileProgress(0);
		  buf = new byte[512];
		  sourceConn = (FileConnection) Connector.open(sourceDir + fileNames[i], 
		      				Connector.READ_WRITE);
		  targetConn = (FileConnection) Connector.open(targetDir + fileNames[i], 
		      				Connector.READ_WRITE);
		  prefix = "";
		  // prepend "copy_of_" until the target name is free
		  while(targetConn.exists()) {
			prefix += "copy_of_";
			targetName = prefix + fileNames[i];
			targetConn.close();
			targetConn = (FileConnection) Connector.open(targetDir + targetName, 
		      				Connector.READ_WRITE);
		  }
		  targetConn.create();
		  outputStream = targetConn.openDataOutputStream();
		  inputStream = sourceConn.openDataInputStream();
		  contentSize = sourceConn.fileSize();
		  // Gauge maximum is the number of 512-byte reads, e.g. a 1300-byte file gives ceil(2.54)
		  // = 3.
		  progressForm.setFileMax((int)Math.ceil((double)contentSize / buf.length));
		  // Checked only after the target file is created and both streams are open.
		  if(targetConn.availableSize() < contentSize) {
			midlet.showAlert("Not enough free space. Aborting...", 
			    			 AlertType.ERROR, progressForm);
			fileCount = 0;
			browser.loadDirectory();
			return;
		  }          
		  try {
			int n = 1, count = 0;
		    // Runs until read returns -1; each pass, including the last, moves the file gauge one
		    // step.
		    while(n != -1) {
		      n = inputStream.read(buf, 0, buf.length);
		      if(n > 0) {
		        outputStream.write(buf, 0, n);
		      }
		      progressForm.setFileProgress(++count);
		    }               
		  } catch(EOFException e) {
			outputStream.flush();
			// The list header is added only once, before the first failed name; later names follow
			// it on new lines.
			if(failedFiles == "") {
			  failedFiles = "Files not copied: ";
			}
			failedFiles += ("\n" + targetConn.getName());
			inputStream.close();
      		sourceConn.close();
      		outputStream.close();
      		targetConn.close();
			// A failed file still advances i but not noOfFilesTransferred, so the result counts
			// only completed files.
			i++;
			continue;
		  }
          // The source is deleted only if writable; otherwise a move leaves the source in place,
          // as a copy would.
          if(move && sourceConn.canWrite()){
            inputStream.close();
            sourceConn.delete();
          }
		  inputStream.close();
      	  sourceConn.close();
      	  outputStream.close();
      	  targetConn.close();
		  progressForm.setTotalProgress(++noOfFilesTransferred);
		  ++i;
		}
	  } catch (Exception e) {
		try {
		  if(targetConn != null && targetConn.isOpen()) {
		    // After a failure, a target that exists but is still empty is removed.
		    if(targetConn.exists() && targetConn.fileSize() == 0) {
			  targetConn.delete();
		    }
		  }
		} catch (Exception ex) {midlet.reportException(ex, browser);} 
		midlet.reportException(e, browser);
 	  } finally{
		try {
		  if(sourceConn != null){
			sourceConn.close();
			sourceConn = null;
		  }
		  if(targetConn != null){
			targetConn.close();
			targetConn = null;
		  }
		} catch (Exception e) {midlet.reportException(e, browser);}
 	  }
	  // Reached after the whole batch, after cancellation, or after an exception.
	  progressForm.showResult(noOfFilesTransferred, mode);
	  progressForm.setErrorText(failedFiles);
	}
	browser.loadDirectory();	  
  }
  
  /**
   * Each directory is joined straight to a file name with no separator added.
   */
  public final void setPaths(String src, String tgt){
    sourceDir = src;
	targetDir = tgt;
  }
  
  private void deleteFiles() {
    int i, noOfFilesDeleted = 0;
    try {
      progressForm.setTotalMax(fileCount);
      // Each deletion is one step, so the file gauge shows only 0 or 1.
      progressForm.setFileMax(1);
      progressForm.setHeading("Deleting");
      Display.getDisplay(midlet).setCurrent(progressForm);
      
      for(i = 0; i < fileCount; i++) {
        progressForm.setFileProgress(0);
        // Shows how many files are already deleted, not the index of the current one.
        progressForm.setFileNumber(noOfFilesDeleted, fileCount);        
          
        deleteConn = (FileConnection) Connector.open(targetDir + fileNames[i], 
            		Connector.READ_WRITE);
        // Names that no longer exist are skipped and not counted.
        if(deleteConn.exists()){
          deleteConn.delete();
          ++noOfFilesDeleted;
		  progressForm.setFileProgress(1);
          progressForm.setTotalProgress(noOfFilesDeleted);
        }
        deleteConn.close();        
      }       
    } catch (Exception e) {
      midlet.reportException(e, browser);
    } finally{
      try {
        if(deleteConn != null){		  
          deleteConn.close();
        }
      } catch (Exception e) {midlet.reportException(e, browser);}
    }
    // The result line reports fileCount, the number of files requested.
    progressForm.showResult(fileCount, mode);
	progressForm.setErrorText("");
    browser.loadDirectory();
  }  

  /**
   * Closes and clears every open connection and stream, flushing output first; errors are ignored.
   */
  public final void closeStreams() {
    try{
	  if(targetConn != null){
		targetConn.close();
		targetConn = null;
	  }
	  if(sourceConn != null){
		sourceConn.close();
		sourceConn = null;
	  }
	  if(deleteConn != null){
		deleteConn.close();
		deleteConn = null;
	  }
	  if(inputStream != null){
	    inputStream.close();
	    inputStream = null;
	  }
	  if(outputStream != null){
	  	outputStream.flush();
      	outputStream.close();
		outputStream = null;
	  }
	} catch (Exception e) {}
  }
}
