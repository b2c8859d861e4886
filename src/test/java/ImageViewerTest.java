/*
 * Writes solid-colour PNG squares beside a text file and opens one in the viewer. The viewer is
 * checked by the colour of single pixels near the screen's centre and by reading its private
 * fields: stepping, info, panning, zoom, slideshow, and broken or oversized files. The phone is
 * booted inside the test, and the screen image is kept between reads.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Image viewer, on PNG files beside a text file. */
public class ImageViewerTest {

	private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF;

	/**
	 * Writes a size-by-size square of one colour as a PNG, through ImageIO, into the host folder.
	 */
	private static void png(String path, int size, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, size, size);
		Phone.file(path).getParentFile().mkdirs();
		ImageIO.write(image, "png", Phone.file(path));
	}

	/** The phone's screen: it keeps what was drawn on it before. */
	private static Image screen;

	/** The colour the viewer shows dx pixels right of its centre. */
	private static int shown(int dx) {
		Canvas viewer = (Canvas) Phone.current();
		if (screen == null) {
			screen = Image.createImage(viewer.getWidth(), viewer.getHeight());
		}
		Phone.display().paint(screen.getGraphics());
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, viewer.getWidth() / 2 + dx, viewer.getHeight() / 2, 1, 1);
		return pixel[0] & 0xFFFFFF;
	}

	private static void shows(int rgb, int dx) throws Exception {
		Phone.until("shows " + Integer.toHexString(rgb) + " at " + dx, () -> shown(dx) == rgb);
	}

	/**
	 * Reads a declared field of the current screen's class by reflection, so the test breaks if
	 * that field is renamed.
	 */
	private static Object field(String name) throws Exception {
		Field field = Phone.current().getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(Phone.current());
	}

	private static void key(int keyCode) {
		Phone.ui(() -> Phone.display().keyPressed(keyCode));
	}

	@Test
	public void viewStepPanZoomAndSlideshow() throws Exception {
		Phone.boot();
		png("C:/v13/A.png", 20, RED);
		png("C:/v13/b.png", 20, GREEN);
		png("C:/v13/big.png", 600, BLUE);
		Phone.write("C:/v13/notes.txt", "not an image");
		Phone.openFolder("v13");
		Phone.choose("v13", "A.png", "Open File");
		Phone.until("the viewer", () -> Phone.current() instanceof Canvas);
		shows(RED, 0);

		// The listed order is A.png, b.png, big.png, notes.txt. Key 3 steps forward over the
		// images only, wrapping from big.png to A.png, and key 1 steps back.
		key(Canvas.KEY_NUM3);
		shows(GREEN, 0);
		key(Canvas.KEY_NUM3);
		shows(BLUE, 0);
		key(Canvas.KEY_NUM3);
		shows(RED, 0);
		key(Canvas.KEY_NUM1);
		shows(BLUE, 0);

		key(Canvas.KEY_NUM2);
		Phone.until("info shown", () -> Boolean.TRUE.equals(field("showInfo")));
		String[] info = (String[]) field("infoLines");
		assertEquals("big.png", info[1]);
		// The size line gives the length in whole KB, by integer division.
		assertEquals("Size: " + Phone.file("C:/v13/big.png").length() / 1024 + " KB", info[2]);
		key(-7);
		Phone.until("info closed", () -> Boolean.FALSE.equals(field("showInfo")));

		Canvas viewer = (Canvas) Phone.current();
		// This is the furthest pan: for a 240-pixel-wide screen, (600 - 240) / 2 = 180, and 200
		// presses are enough to reach it.
		int edge = (600 - viewer.getWidth()) / 2;
		for (int i = 0; i < 200; i++) {
			key(viewer.getKeyCode(Canvas.RIGHT));
		}
		Phone.until("panned to the edge", () -> field("offsetX").equals(Integer.valueOf(-edge)));
		key(viewer.getKeyCode(Canvas.FIRE));
		Phone.until("centred", () -> field("offsetX").equals(Integer.valueOf(0)));

		key(Canvas.KEY_NUM3);
		// At its own size the 20-pixel square covers dx 9 but not dx 12. Zooming out drops dx 9
		// while dx -7 stays inside, and zooming in twice reaches dx 12.
		shows(RED, 9);
		key(Canvas.KEY_NUM9);
		Phone.until("drawn smaller", () -> shown(9) != RED);
		assertEquals(RED, shown(-7));
		key(Canvas.KEY_NUM7);
		key(Canvas.KEY_NUM7);
		shows(RED, 12);
		key(Canvas.KEY_NUM8);
		Phone.until("drawn at its size", () -> shown(12) != RED);
		assertEquals(RED, shown(9));

		key(Canvas.KEY_NUM5);
		shows(GREEN, 0);
		key(Canvas.KEY_NUM5);
		// After the second press of 5, the slide stays on green for 6 seconds.
		Phone.sleep(6000);
		assertEquals(GREEN, shown(0));
		key(Canvas.KEY_NUM5);
		shows(BLUE, 0);

		key(-7);
		Phone.choose("v13", "A.png", "Open File");
		Phone.until("the viewer again", () -> Phone.current() instanceof Canvas);
		shows(RED, 0);
		// Leaving the viewer ends its slideshow, so A.png is still shown 6 seconds later.
		Phone.sleep(6000);
		assertEquals("the slideshow ended with the viewer", RED, shown(0));
		key(-7);

		Phone.write("C:/v13x/bad.png", "not a png");
		RandomAccessFile huge = new RandomAccessFile(Phone.file("C:/v13x/huge.png"), "rw");
		// Even a file of 2^36 bytes opens the viewer, with a notice.
		huge.setLength(1L << 36);
		huge.close();
		Phone.openFolder("v13x");
		Phone.choose("v13x", "huge.png", "Open File");
		Phone.until("the viewer, with its notice", () -> Phone.current() instanceof Canvas);
		key(-7);
		Phone.choose("v13x", "bad.png", "Open File");
		Phone.until("an error", () -> Phone.current() instanceof Alert);
		// The error alert stays for at least a second, until OK is pressed.
		Phone.sleep(1000);
		assertEquals("Error", Phone.current().getTitle());
		Phone.press("OK");
		Phone.list("v13x");
	}
}
