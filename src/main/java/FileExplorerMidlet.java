/*
 * Starts the file explorer: it loads the icons, checks that the phone offers the file connection
 * API, builds the browser and the password guard, starts one thread for each and shows a splash
 * screen. The splash then hands over to the password box or the browser. It also holds the alert
 * helpers that the other screens call. Dismissing a fatal alert ends the application through
 * commandAction.
 */
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class FileExplorerMidlet extends MIDlet implements CommandListener {
	private FileBrowser fileBrowser;
	private PasswordGuard loginScreen;
	public Image stopIcon, infoIcon, warnIcon, fatalIcon, appIcon, appIconLarge,
			splashImg;
	private Thread loginThread, browserThread;

	/**
	 * Store names and setting keys that PasswordGuard passes to SettingsStore, which saves each
	 * pair as a "key|value" record.
	 */
	public static String ACL_STORE = "ACL";
	public static String SETTINGS_STORE = "Settings";

	public static String PWD_KEY = "pwd";
	public static String LOGIN_KEY = "login";
	public static String HIDDEN_KEY = "hidden";
	public static String ATTEMPTS_KEY = "attempts";

	/**
	 * This property is null when the optional file connection API is missing, and startApp stops
	 * early in that case.
	 */
	private static String fileApiVersion = System
			.getProperty("microedition.io.file.FileConnection.version");

	private SplashCanvas splashCanvas;

	public Font propFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	/**
	 * The login screen must exist before the splash's next screen is set, because getInitialScreen
	 * decides between the password box and the browser.
	 */
	public void startApp() {
		try {
			stopIcon = Image.createImage("/icons/Stop.png");
			fatalIcon = Image.createImage("/icons/Fatal.png");
			infoIcon = Image.createImage("/icons/Info.png");
			warnIcon = Image.createImage("/icons/Warn.png");
			appIcon = Image.createImage("/icons/FileExplorer.png");
			appIconLarge = Image.createImage("/icons/FileExplorerLarge.png");
			splashImg = Image.createImage("/icons/Splash.png");
		} catch (Exception e) {
			stopIcon = infoIcon = warnIcon = fatalIcon = appIcon = appIconLarge = null;
			splashCanvas = null;
		}

		// Only the fatal alert is shown here, and dismissing it exits the application.
		if (fileApiVersion == null) {
			showFatalAlert("File-system access is not supported on this phone. ");
			return;
		}

		splashCanvas = new SplashCanvas(Display.getDisplay(this));
		splashCanvas.setFullScreenMode(true);
		splashCanvas.delay = 5000;
		splashCanvas.setTitle("FileExplorer 2.0");
		splashCanvas.setImage(splashImg);

		fileBrowser = new FileBrowser(this);
		loginScreen = new PasswordGuard(this, fileBrowser);
		loginThread = new Thread(loginScreen);
		loginThread.start();

		// The password box is chosen when the login setting is on, and the browser otherwise.
		splashCanvas.nextDisplayable = loginScreen.getInitialScreen();

		browserThread = new Thread(fileBrowser);
		browserThread.start();
		Display.getDisplay(this).setCurrent(splashCanvas);

		// Registering the listener can throw SecurityException, in which case reportException
		// shows the permission hint over the browser.
		try {
			FileSystemRegistry.addFileSystemListener(fileBrowser);
		} catch (Exception e) {
			reportException(e, fileBrowser);
		}
	}

	public void pauseApp() {
	}

	/**
	 * Exceptions from cleanup are ignored so that notifyDestroyed is still reached.
	 */
	public void destroyApp(boolean unconditional) {
		try {
			FileSystemRegistry.removeFileSystemListener(fileBrowser);
			fileBrowser.stopWorkers();
		} catch (Exception e) {
		}
		this.notifyDestroyed();
	}

	public void exit() {
		this.destroyApp(false);
	}

	/**
	 * The class name is compared exactly, so only SecurityException itself gets the permission
	 * message and its subclasses get the generic text. The alert stays until it is dismissed and
	 * then returns to screen.
	 */
	public void reportException(Exception e, Displayable screen) {
		Alert error;

		if (e.getClass().getName().equals("java.lang.SecurityException")) {
			error = new Alert(
					"Error",
					"Please exit the application and assign READ and WRITE permission for this application.",
					stopIcon, AlertType.ERROR);
		} else {
			error = new Alert("Error", e.toString() + "\n" + e.getMessage(),
					stopIcon, AlertType.ERROR);
		}
		error.setTimeout(Alert.FOREVER);
		Display.getDisplay(this).setCurrent(error, screen);
	}

	/**
	 * Picks the icon by alert type, and CONFIRMATION uses the stop icon. Any other type shows no
	 * icon. The alert closes after 3000 ms and then shows screen.
	 */
	public void showAlert(String msg, AlertType type, Displayable screen) {
		Image atypeIcon = null;
		if (type == AlertType.INFO) {
			atypeIcon = infoIcon;
		} else if (type == AlertType.ERROR) {
			atypeIcon = fatalIcon;
		} else if (type == AlertType.CONFIRMATION) {
			atypeIcon = stopIcon;
		} else if (type == AlertType.WARNING) {
			atypeIcon = warnIcon;
		}
		Alert alert = new Alert("FileExplorer", msg, atypeIcon, type);
		alert.setTimeout(3000);

		Display.getDisplay(this).setCurrent(alert, screen);
	}

	/**
	 * No next screen is given, and the listener catches DISMISS_COMMAND so that closing this alert
	 * exits the application.
	 */
	public void showFatalAlert(String msg) {
		Alert alert = new Alert("FileExplorer", msg, fatalIcon, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		alert.setCommandListener(this);
		Display.getDisplay(this).setCurrent(alert);
	}

	public void commandAction(Command cmd, Displayable screen) {
		if (cmd == Alert.DISMISS_COMMAND) {
			this.exit();
		}
	}
}
