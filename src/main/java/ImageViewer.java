/*
 * Shows one image file from a directory full screen and lets the keypad pan, zoom, step through
 * the directory's image files and run a timed slideshow. The caller sets the directory and file
 * with setFile and then calls run, which lists matching files through a FileConnection, loads the
 * chosen file and shows the canvas. Key handlers change shared state such as the offsets, the
 * zoom, the file index and the overlay flags, and then repaint; paint draws the image at the
 * centre plus the offset, with optional panels on top. SlideshowTask calls moveIndex and loadImage
 * from a Timer thread, and resetState closes connections and clears state on exit or error.
 */
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen image viewer with panning, file info panel and slideshow.
 */
public final class ImageViewer extends Canvas implements Runnable {

	private FileExplorerMidlet midlet;

	private FileBrowser browser;

	private int canvasWidth;

	private int canvasHeight;

	private int imageWidth;

	private int imageHeight;

	private int centerX;

	private int centerY;

	private int drawX;

	private int drawY;

	/**
	 * Shift of the image centre from the canvas centre in pixels; positive values move the image
	 * right or down, and the key handlers keep each one within plus or minus its max offset.
	 */
	private int offsetX = 0;

	private int offsetY = 0;

	/**
	 * Half of how far the image exceeds the canvas on that axis, floored at 0, so an image no
	 * larger than the screen cannot be panned; recomputed on every load and zoom.
	 */
	private int maxOffsetX;

	private int maxOffsetY;

	private String currentName;

	private String directoryPath;

	private Image image = null;

	/**
	 * Image as decoded at 100 percent; zooming always resamples from it, so repeated zooms do not
	 * compound the rounding of earlier scaled copies.
	 */
	private Image loadedImage = null;

	private int zoomPercent = 100;

	private static int zoomStep = 25;

	private static int maxZoomPercent = 400;

	private FileConnection dirConnection = null;

	private FileConnection fileConnection = null;

	private InputStream imageStream = null;

	private Runtime runtime;

	/**
	 * Current pan step in pixels: 2 for a single press, growing by the acceleration on each key
	 * repeat and reset on release. These are static, so every viewer instance shares them.
	 */
	private static int stepX = 2;

	private static int stepY = 2;

	private static int accelX =5;

	private static int accelY =5;

	private Enumeration fileEnum;

	private Vector files;

	private int fileCount;

	private int currentIndex;

	/**
	 * Distance from currentIndex to the shown file, kept so that currentIndex + indexOffset lands
	 * inside the list after the wrapping in moveIndex.
	 */
	private int indexOffset;

	private int targetIndex;

	private boolean imageLoaded;

	private boolean slideshowActive = false;

	private boolean showShortcuts = false;

	private boolean showInfo = false;

	private String[] shortcutLines = { "Shortcuts", "Dir Keys: Move Image","1/3: Prev/Next Image",
			"2: Image Info", "4/6: Prev/Next Slide","5: Start/Stop Slideshow",
			"7/9: Zoom In/Out","8: Reset Zoom"
		};

	/**
	 * Title, file name and size lines for the info panel; entries 1 and 2 are rewritten by each
	 * successful load.
	 */
	private String[] infoLines={"File Info","","Size: "};
	
	private long fileSize;

	private int panelBackground = 0x666666;

	private int panelHighlight = 0x006666;

	/**
	 * Set while the directory is listed; paint then draws the progress marker, and moveIndex
	 * ignores steps.
	 */
	private boolean processing;

	private int titleColor = 0xFFCC33;

	private int itemColor = 0xFF6633;

	private int panelPaddingTop = 4;

	private int panelPadding = 4;

	/**
	 * Task scheduled by the slideshow timer; keys 4, 5 and 6 set its delta before scheduling, and
	 * it is replaced after each stop.
	 */
	private SlideshowTask slideshowTask;

	/**
	 * Slideshow interval in milliseconds, used both as the first delay and as the period.
	 */
	private long slideshowDelay = 5000;

	private Timer slideshowTimer;

	public ImageViewer(FileExplorerMidlet midlet, FileBrowser browser) {
		this.midlet = midlet;
		this.browser = browser;
		setFullScreenMode(true);
		canvasWidth = getWidth();
		canvasHeight = getHeight();
	}


	/**
	 * Centre and drawing position are recomputed on every paint, and drawPanel relies on the
	 * centre values set here, so the panels always sit at the canvas centre.
	 */
	public final void paint(Graphics g) {
		centerX = canvasWidth / 2;
		centerY = canvasHeight / 2;
		drawX = centerX + offsetX;
		drawY = centerY + offsetY;
		g.setColor(0x000000);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		g.drawImage(image, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);

		if (showShortcuts) {
			drawPanel(g, shortcutLines);
		}

		if (showInfo) {
			drawPanel(g, infoLines);
		}

		// Marks the top right corner and adds a text note while the directory is listed; a running
		// slideshow uses the same corner in a different colour.
		if (processing) {
			g.setColor(0xFF3366);
			g.fillRect(canvasWidth - 6, 0, canvasWidth, 6);
			g.drawString("Processing...", 0, canvasHeight, Graphics.LEFT | Graphics.BOTTOM);
		}

		if (slideshowActive) {
			g.setColor(0x66CC99);
			g.fillRect(canvasWidth - 6, 0, canvasWidth, 6);

		}

	}
	

	/**
	 * Digit keys from 2 and up act directly and return, while the soft keys and keys 1 and 3 fall
	 * through to the game-action switch and the final repaint; arrow keys move the image by one
	 * step, clamped to the max offsets.
	 */
	public final void keyPressed(int keyCode) {

		// -7 and -6 are the right and left soft keys
		if (keyCode==-7) {
			if (showShortcuts) {
				showShortcuts = false;
			} else if (showInfo) {
				showInfo = false;
			} else {
				exitToBrowser();
			}
		} else if (keyCode==-6) {
			if (!showInfo)
				showShortcuts = true;
			
		} else if (keyCode==KEY_NUM1) {
			// Wraps to the last file when at the first one; see moveIndex.
			moveIndex(-1);
			loadImage();
		} else if (keyCode==KEY_NUM2) {
			if (showInfo)
				showInfo = false;
			else if (!showShortcuts && imageLoaded) {			
				showInfo = true;
		}
		repaint();
		return;
		} else if (keyCode==KEY_NUM3) {
			moveIndex(1);
			loadImage();
		} else if(keyCode==KEY_NUM4) {
			// The first press of 4 starts a backward slideshow; while one runs, each press steps
			// back one image at once.
			if (!slideshowActive) {	
				slideshowActive = true;
				slideshowTask.delta = -1;
			setSlideshow(slideshowActive);
			return;
			}
			moveIndex(-1);
			loadImage();
			repaint();
			return;
		} else if(keyCode==KEY_NUM5) {
			// Key 5 toggles: it stops a running slideshow, otherwise it starts one moving forward.
			if (slideshowActive) {
				slideshowActive = false;
				setSlideshow(slideshowActive);
				return;
			}
			slideshowActive = true;
			slideshowTask.delta = 1;
			setSlideshow(slideshowActive);
			return;
	        
		} else if(keyCode==KEY_NUM6) {
			if (!slideshowActive) {
				slideshowActive = true;
				slideshowTask.delta = 1;
				setSlideshow(slideshowActive);
				return;
				}
				moveIndex(1);
				loadImage();
				repaint();
				return;
		}else if(keyCode==KEY_NUM7) {
			// setZoom ignores values outside 25 to 400 percent and any call while no image is
			// loaded, so pressing 7 at 400 percent does nothing.
			setZoom(zoomPercent + zoomStep);
			repaint();
			return;
		}else if(keyCode==KEY_NUM8) {
			setZoom(100);
			repaint();
			return;
		}else if(keyCode==KEY_NUM9) {
			// At 25 percent a further press asks for 0, which setZoom rejects.
			setZoom(zoomPercent - zoomStep);
			repaint();
			return;
		}
		switch (getGameAction(keyCode)) {
		case UP:
			// Nothing happens once the edge is reached; otherwise the offset moves one step and is
			// clamped, so an offset of 79 with max 80 becomes 80, not 81.
			if(offsetY >= maxOffsetY)
				return;
			offsetY += stepY; // Increase Y offset
			if(offsetY >= maxOffsetY)
				offsetY = maxOffsetY;
			break;

		case LEFT:
			if(offsetX >= maxOffsetX)
				return;
			offsetX += stepX; // Increase X offset
			if(offsetX >= maxOffsetX)
				offsetX = maxOffsetX;
			break;

		case RIGHT:
			if(offsetX <= -1 * maxOffsetX)
				return;
			offsetX -= stepX; // Decrease X offset
			if(offsetX <= -1 * maxOffsetX)
				offsetX = -1 * maxOffsetX;
			break;

		case DOWN:
			if(offsetY <= -1 * maxOffsetY)
				return;
			offsetY -=stepY; // Decrease Y offset
			if(offsetY <= -1 * maxOffsetY)
				offsetY = -1 * maxOffsetY;
			break;

		case FIRE:
			offsetX = 0; // Reset X offset
			offsetY = 0; // Reset Y offset
			break;

		default:
			break;
		}
		repaint();
	}

	public final void keyReleased(int keyCode) {
		switch (getGameAction(keyCode)) {
		case UP:
			while (offsetY >= maxOffsetY && stepY > 2) {
				stepY -= accelY;
				offsetY += stepY;
				if (offsetY >= maxOffsetY)
					offsetY = maxOffsetY;
			}
			// Releasing the key returns the step to its single-press size, so the next press
			// starts slow again.
			stepY = 2;
			break;

		case LEFT:
			while (offsetX >= maxOffsetX && stepX > 2) {
				stepX -= accelX;
				offsetX += stepX;
				if (offsetX >= maxOffsetX)
					offsetX = maxOffsetX;
			}
			stepX = 2;
			break;

		case RIGHT:
			while (offsetX >= maxOffsetX && stepX > 2) {
				stepX -= accelX;
				offsetX -= stepX;
				if (offsetX <= -1 * maxOffsetX)
					offsetX = -1 * maxOffsetX;
			}
			stepX = 2;
			break;

		case DOWN:
			while (offsetY <= -1 * maxOffsetY && stepY > 2) {
				stepY -= accelY;
				offsetY -= stepY;
				if (offsetY <= -1 * maxOffsetY)
					offsetY = -1 * maxOffsetY;
			}
			stepY = 2;
			break;

		case FIRE:
			offsetX = 0;
			offsetY = 0;
			stepY = 2;
			stepX = 2;
			break;

		default:
			break;
		}
		repaint();
	}

	public final void keyRepeated(int keyCode) {
		switch (getGameAction(keyCode)) {
		case UP:
			if(offsetY >= maxOffsetY)
				return;
			// Each repeat adds the acceleration before moving, so a held key moves 7, 12, 17
			// pixels per repeat after the first 2-pixel press, until the clamp stops it at the max
			// offset.
			stepY += accelY;
			offsetY += stepY; // Increase Y offset
			if(offsetY >= maxOffsetY)
				offsetY = maxOffsetY;
			break;

		case LEFT:
			if(offsetX >= maxOffsetX)
				return;
			stepX += accelX;
			offsetX += stepX; // Increase X offset
			if(offsetX >= maxOffsetX)
				offsetX = maxOffsetX;
			break;

		case RIGHT:
			if(offsetX <= -1 * maxOffsetX)
				return;
			stepX += accelX;
			offsetX -= stepX; // Decrease X offset
			if(offsetX <= -1 * maxOffsetX)
				offsetX = -1 * maxOffsetX;
			break;

		case DOWN:
			if(offsetY <= -1 * maxOffsetY)
				return;
			stepY += accelY;
			offsetY -=stepY; // Decrease Y offset
			if(offsetY <= -1 * maxOffsetY)
				offsetY = -1 * maxOffsetY;
			break;

		case FIRE:
			offsetX = 0; // Reset X offset
			offsetY = 0; // Reset Y offset
			accelX = accelY = 1;
			stepX = stepY = 1;
			break;

		default:
			break;
		}
		repaint();
	}

	/**
	 * Must be called before run; the path is joined directly to the file name to form the file
	 * URL, so it has to end with its separator.
	 */
	public final void setFile(String path, String fileName) {
		this.directoryPath = path;
		this.currentName = fileName;
	}

	/**
	 * Lists the directory and then loads the current file; the canvas is shown only when loading
	 * produced an image, otherwise the browser is refreshed and stays current.
	 */
	public final void run() {
		loadFileList();
		loadImage();
		if (image != null)
			Display.getDisplay(midlet).setCurrent(this);
		else
			browser.refresh();

	}


	/**
	 * State is cleared before the browser is refreshed and shown, so the directory connection is
	 * closed before the browser lists again.
	 */
	private void exitToBrowser() {
		resetState();
		browser.refresh();
		Display.getDisplay(midlet).setCurrent(browser);
	}

	/**
	 * Must run before loadImage and the key handlers, since it sets runtime, files, fileCount and
	 * currentIndex and creates slideshowTask. Any failure is reported and the state is reset.
	 */
	private synchronized void loadFileList() {
		try {
			runtime = Runtime.getRuntime();
			System.gc();
			processing = true;
			// The directory connection stays open between calls and is closed only by resetState.
			if (dirConnection == null) {
				dirConnection =(FileConnection) Connector.open(directoryPath,Connector.READ);
			}
			/* List the image files (names matching *.*p*g, such as .png,
			   .jpg and .jpeg), hidden ones included. */
			fileEnum = dirConnection.list("*.*p*g", true);
			files =  new Vector();
			while (fileEnum.hasMoreElements()) {
				files.addElement(fileEnum.nextElement());
			}
			processing = false;
			slideshowActive = false;
			fileCount = files.size();

			if ((null != currentName) && (!processing)) {
				currentIndex = files.indexOf(currentName);
			} else {
				// With no file name given, the first listed file is used; an empty listing throws
				// here and ends in the catch block.
				currentName = files.elementAt(0).toString();
			}
			indexOffset = 0;
			// A fresh task per listing, because a TimerTask that has been scheduled once cannot be
			// scheduled again.
			slideshowTask = new SlideshowTask(this);
		} catch (Exception ex) {
			midlet.reportException(ex, this.browser);
			resetState();
		}
	}

	/**
	 * Opens the file named by directoryPath + currentName, decodes it into image, resets the zoom
	 * and panning, and closes the stream and the connection; any exception is reported and the
	 * state is reset.
	 */
	public final void loadImage() {
		try {
			fileConnection =(FileConnection) Connector.open((directoryPath+currentName), Connector.READ);
			if (!fileConnection.exists()) {
				midlet.showAlert("Internal error occurred", AlertType.ERROR, this.browser);
				resetState();
				return;
			}
			System.gc();
			// Decoding is refused when free heap is not larger than the file size, for example
			// 300000 bytes free for a 300000-byte file; a screen-sized placeholder with a message
			// is shown instead, and imageLoaded stays false, so zoom and the info panel stay off.
			if (runtime.freeMemory() <= fileConnection.fileSize())
			{
				image = Image.createImage(canvasWidth, canvasHeight);
				image.getGraphics().drawString("Not enough memory", canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
				imageLoaded = false;
			}
			else
			{
				imageStream = fileConnection.openInputStream();
				image = Image.createImage(imageStream);
				loadedImage = image;
				zoomPercent = 100;
				fileSize = fileConnection.fileSize();
				imageLoaded = true;
				infoLines[1]=currentName;
				infoLines[2]="Size: "+PropertiesForm.createSizeString(fileSize);
			}
			
			imageWidth = image.getWidth();
			imageHeight = image.getHeight();
			// A 400 by 300 image on a 240 by 320 canvas gives maxOffsetX 80 and maxOffsetY -10,
			// clamped to 0, so only horizontal panning is possible.
			maxOffsetX = (imageWidth - canvasWidth) / 2;
			maxOffsetY = (imageHeight - canvasHeight) / 2;
			maxOffsetX = (maxOffsetX <= 0) ? 0 : maxOffsetX;
			maxOffsetY = (maxOffsetY <= 0) ? 0 : maxOffsetY;
			offsetY = 0;
			offsetX = 0;
			if (imageStream != null)
				imageStream.close();
			fileConnection.close();
		} catch (Exception ex) {
			midlet.reportException(ex, this.browser);
			resetState();
		}
	}

	/**
	 * Steps the current file by indexDelta with wrap-around and stores the new name in
	 * currentName; loadImage must follow to show it. It is synchronized with loadFileList and does
	 * nothing while a listing is in progress.
	 */
	synchronized void moveIndex(int indexDelta) {
		if (!processing) {
			// Before any step is taken from index 0, the position of currentName is looked up, so
			// the first step starts from the file actually shown.
			if(0 == currentIndex && 0 == indexOffset) {
				currentIndex = files.indexOf(currentName);
			}

			indexOffset += indexDelta;
			targetIndex = currentIndex + indexOffset;

			// A single wrap is enough because callers step by 1 or -1 and indexOffset is
			// renormalised below; with 5 files, index 4 and delta 1, target 5 becomes 0 and
			// indexOffset becomes -4.
			if(targetIndex < 0) {
				targetIndex += fileCount;
			}

			if(targetIndex >= fileCount) {
				targetIndex -= fileCount;
			}

			indexOffset = targetIndex - currentIndex;
			currentName = files.elementAt(targetIndex).toString();
		}

	}

	/** Shows the loaded image at percent of its size, scaled from its pixels. */
	private void setZoom(int percent) {
		// The accepted range is 25 to 400 percent inclusive; a rejected value leaves zoomPercent
		// unchanged.
		if (!imageLoaded || percent < zoomStep || percent > maxZoomPercent)
			return;
		zoomPercent = percent;
		// Integer scaling floored at one pixel: a 150 by 90 image at 25 percent becomes 37 by 22.
		int width = Math.max(1, loadedImage.getWidth() * percent / 100);
		int height = Math.max(1, loadedImage.getHeight() * percent / 100);
		if (percent == 100) {
			image = loadedImage;
		} else {
			int loadedWidth = loadedImage.getWidth();
			int[] pixels = new int[loadedWidth * loadedImage.getHeight()];
			loadedImage.getRGB(pixels, 0, loadedWidth, 0, 0, loadedWidth, loadedImage.getHeight());
			int[] scaled = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Nearest-neighbour sampling reads the source pixel at the target coordinate
					// times 100 / percent, which stays inside the source because x is below width;
					// at 200 percent target x 151 reads source x 75, and at 50 percent target x 49
					// reads source x 98.
					scaled[y * width + x] = pixels[(y * 100 / percent) * loadedWidth + x * 100 / percent];
				}
			}
			// Alpha is kept, so transparent pixels stay transparent.
			image = Image.createRGBImage(scaled, width, height, true);
		}
		imageWidth = width;
		imageHeight = height;
		// Panning limits follow the new size, and the view recentres.
		maxOffsetX = Math.max(0, (imageWidth - canvasWidth) / 2);
		maxOffsetY = Math.max(0, (imageHeight - canvasHeight) / 2);
		offsetX = 0;
		offsetY = 0;
	}

	/**
	 * Stops the slideshow, closes the directory connection and any open image stream, and drops
	 * the image and the file list; loadFileList must run again before navigation.
	 */
	public final void resetState() {
		try {
			fileConnection = null;
			slideshowActive = false;
			setSlideshow(false);
			imageLoaded = false;
			if (dirConnection != null) {
				dirConnection.close();
				dirConnection = null;
			}
			if (imageStream != null) {
				imageStream.close();
				imageStream = null;	
			}
			image = null;
			files = null;
			offsetX = 0;
			offsetY = 0;
		} catch (Exception ex) {
			midlet.reportException(ex, this.browser);
		}
	}

	/**
	 * Draws a centred box with a title band holding lines[0] and a lower band holding the other
	 * lines, sized from the width of 'O' times the length of the longest line. It uses centerX and
	 * centerY as set by paint.
	 */
	private void drawPanel(Graphics g, String[] lines) {
		int longest = longestIndex(lines);
		int itemCount = lines.length;
		int lineLength = lines[longest].length();
		// Lines over 20 characters are shortened in place in the array, so later paints keep the
		// short form until the entry is rewritten; a 25-character name becomes its first 8
		// characters, "..." and its last 9, which is 20 characters, with lineLength taken as 19.
		if (lineLength > 20) {
			lines[longest] = lines[longest].substring(0, 8) + "..." + lines[longest].substring(lineLength - 9);
			lineLength = lines[longest].length() - 1;
		}
		int charWidth = midlet.propFont.charWidth('O');
		int charHeight = midlet.propFont.getHeight();
		int panelWidth = (charWidth * lineLength) + panelPadding * 2;
		int titleHeight = (charHeight + panelPadding * 3);
		int menuHeight = (charHeight + panelPadding) * itemCount;
		int panelHeight = titleHeight + menuHeight;
		int panelLeft = centerX - panelWidth / 2;
		int panelTop = centerY - panelHeight / 2;
		// The item band begins panelPaddingTop below the title band, leaving a gap between the two
		// fills.
		int menuTop = panelTop + panelPaddingTop + titleHeight;
		// Clipping to the panel keeps the fills and the text within the computed box.
		g.setClip(panelLeft, panelTop, panelWidth, panelHeight);
		g.setStrokeStyle(Graphics.SOLID);
		g.setColor(panelBackground);
		g.fillRect(panelLeft, panelTop, panelWidth, titleHeight);
		g.setColor(panelHighlight);
		g.fillRect(panelLeft, menuTop, panelWidth, menuHeight);
		int titleY = panelTop + panelPadding;
		g.setColor(titleColor);
		g.drawString(lines[0], centerX, titleY, 
				Graphics.HCENTER | Graphics.TOP);
		int menuY = menuTop + panelPadding;
		g.setColor(itemColor);
		for(int i = 1; i < itemCount; ++i) {
			menuY += panelPadding;
			g.drawString(lines[i], centerX, menuY, 
					Graphics.HCENTER | Graphics.TOP);
			menuY += charHeight;
		}
	}

	/**
	 * Returns the index of the longest string and prefers the later one on ties because of <=, so
	 * {"ab", "cd"} gives 1; a one-element array gives 0.
	 */
	private static int longestIndex(String[] stringArray) {
		int max = 0;
		int i = 1;
		int arrayLength = stringArray.length;
		while(i < arrayLength) {
			if(stringArray[max].length() <= stringArray[i].length()) {
				max = i;
			}
			++i;
		}
		return max;
	}

	/**
	 * Starting creates a new Timer each time and schedules the current task; stopping cancels the
	 * timer and replaces the task, since a TimerTask cannot be scheduled twice. Exceptions are
	 * ignored.
	 */
	private void setSlideshow(boolean show) {
		try {
			if (show) {
				slideshowTimer = new Timer();
				slideshowTimer.schedule(slideshowTask, slideshowDelay, slideshowDelay);
			} else if (slideshowTimer != null) {
				slideshowTimer.cancel();
				slideshowTask = new SlideshowTask(this);
			}
		} catch (Exception ex) {
		}
	}
}
