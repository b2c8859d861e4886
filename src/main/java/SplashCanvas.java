import javax.microedition.lcdui.Display;

/**
 * Splash screen: once shown, waits delay ms and then proceeds
 * to the next displayable.
 */
public final class SplashCanvas extends MessageCanvas implements Runnable {

	public int delay;

	public SplashCanvas(Display display) {
		super(display);
	}

	public void showNotify() {
		super.showNotify();
		// delay must be set before showing, as each show starts a fresh waiting thread.
		new Thread(this).start();
	}

	public final void run() {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
		}
		proceed();
	}
}
