/*
 * Guards entry to the browser with a numeric password. The constructor reads the settings store
 * and writes default values on first run. It then reads the attempt limit, password and login flag
 * and builds the password box. The midlet calls getInitialScreen to choose the first screen, and
 * commandAction checks each entry against the stored password. The run method does nothing.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.rms.RecordStoreException;

public final class PasswordGuard implements CommandListener, Runnable {

	private FileExplorerMidlet myMidlet;
	private FileBrowser browser;

	private TextBox passwordBox;
	private Ticker ticker;
	private String password;
	private int maxAttempts;
	/**
	 * Static, so the count is shared across instances for the whole run and is never written to
	 * the store.
	 */
	private static int invalidAttempts = 0;
	private Command loginCommand, exitCommand;
	private SettingsStore settings;
	private boolean loginEnabled = false;

	public PasswordGuard(FileExplorerMidlet midlet, FileBrowser browser) {
		myMidlet = midlet;
		this.browser = browser;

		settings = new SettingsStore(FileExplorerMidlet.SETTINGS_STORE);
		try {
			// create settings store for the first time
			if (settings.readRecords(false) == 1) {
				// set default values
				settings.setValue(FileExplorerMidlet.HIDDEN_KEY, "Off");
				settings.setValue(FileExplorerMidlet.PWD_KEY, "");
				settings.setValue(FileExplorerMidlet.LOGIN_KEY, "Off");
				settings.setValue(FileExplorerMidlet.ATTEMPTS_KEY, "3");
				settings.writeRecords(true);
			}
			// Reloads the store into the same table, so the freshly written defaults or the
			// existing records are available.
			settings.load();
		} catch (RecordStoreException rse) {

		}
		// read-in the settings
		maxAttempts = Integer.parseInt(settings
				.getValue(FileExplorerMidlet.ATTEMPTS_KEY));
		password = settings.getValue(FileExplorerMidlet.PWD_KEY);
		String loginStatus = settings
				.getValue(FileExplorerMidlet.LOGIN_KEY);
		if (loginStatus.equalsIgnoreCase("on")) {
			this.loginEnabled = true;
		}

		loginCommand = new Command("Login", Command.OK, 1);
		exitCommand = new Command("Exit", Command.EXIT, 2);

		ticker = new Ticker(
				"Enter password. Max. invalid attempts: "
						+ Integer.toString(maxAttempts));
		// Accepts at most 12 digits and masks them while they are typed.
		passwordBox = new TextBox("Enter password:", "", 12,
				TextField.NUMERIC | TextField.PASSWORD | TextField.NON_PREDICTIVE);

		passwordBox.addCommand(loginCommand);
		passwordBox.addCommand(exitCommand);
		passwordBox.setCommandListener(this);
		passwordBox.setTicker(ticker);
	}

	public final void commandAction(Command cmd, Displayable scr) {
		// The screen check makes sure only commands coming from the password box are acted on.
		if (cmd == loginCommand && scr == passwordBox) {
			checkPassword();
		} else if (cmd == exitCommand && scr == passwordBox) {
			myMidlet.exit();
		}
	}

	/**
	 * With maxAttempts at 3, wrong entries one and two show a warning and clear the box, while the
	 * third brings the count to 3 and shuts the application down. A correct entry shows "Access
	 * Granted" and then the browser.
	 */
	private void checkPassword() {
		String pwd = passwordBox.getString();
		// Once the limit is reached, further entries are ignored.
		if (invalidAttempts < maxAttempts) {
			if (pwd.equalsIgnoreCase(password)) {
				myMidlet.showAlert("Access Granted", AlertType.INFO, browser);
			} else {
				invalidAttempts++;
				if (invalidAttempts >= maxAttempts) {
					myMidlet.showAlert("Access Denied. Shutting down...",
							AlertType.ERROR, passwordBox);
					myMidlet.exit();
				} else {
					myMidlet.showAlert("Access Denied", AlertType.WARNING,
							passwordBox);
					passwordBox.setString("");
				}
			}
		}
	}

	public final Displayable getInitialScreen() {
		if (loginEnabled && (password != "" || password != null)) {
			return passwordBox;
		}
		return browser;
	}

	/**
	 * Started on its own thread by the midlet, but the thread ends at once because the body is
	 * empty.
	 */
	public final void run() {
	}

}
