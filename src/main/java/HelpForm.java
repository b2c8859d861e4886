/*
 * A static help screen whose content is fixed in the constructor: the application icon followed by
 * four text sections in the midlet's small monospace font. The only command is Back, which
 * restores the screen the form was built with. Because the text never changes, one instance can be
 * shown again without rebuilding it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class HelpForm extends Form implements CommandListener {

	private FileExplorerMidlet midlet;
	/**
	 * The screen restored on Back, fixed at construction.
	 */
	private Displayable previous;
	private Command backCommand;
	private StringItem appItem, settingsItem, imageViewerItem, contactItem;
	private ImageItem iconItem;

	public HelpForm(FileExplorerMidlet midlet, Displayable previous) {
		super("Help");
		this.midlet = midlet;
		this.previous = previous;

		appItem = new StringItem("FileExplorer", "");
		settingsItem = new StringItem("Settings", "");
		imageViewerItem = new StringItem("Image Viewer", "");
		contactItem = new StringItem("Contact", "");

		backCommand = new Command("Back", Command.BACK, 1);
		// midlet.appIcon is null if icon loading failed, and the item then shows no picture.
		iconItem = new ImageItem("", midlet.appIcon, ImageItem.LAYOUT_NEWLINE_BEFORE, "");

		// All four text items share the midlet's small monospace font, so the help text matches
		// the editor's content item.
		appItem.setFont(midlet.propFont);
		settingsItem.setFont(midlet.propFont);
		contactItem.setFont(midlet.propFont);
		imageViewerItem.setFont(midlet.propFont);

		// Only the first text item forces a line break after itself, while the icon item breaks
		// before itself.
		appItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		appItem.setText("FileExplorer is a program for managing the contents of the filesystem."
						+ "The features supported are copy, moving & deleting of files, hiding/unhiding of folders and files."
						+ "Also read-only files and folders are not deleted either when moving or deleting."
						+ "The folders which contain some data will not be deleted. To delete them either empty them or unhide them and use phone's system."
						+ "Opening of image files and editing of text and other types of files is supported.");
		settingsItem
				.setText("\u00bb Login Check: Enable/Disable password access.\n"
						+ "\u00bb Password: Change the password.\n"
						+ "\u00bb Number of invalid attempts: Number"
						+ " of wrong password entries before the program shuts down.\n");
		// These shortcuts are only described here, because key handling for the image viewer lives
		// in the viewer itself.
		imageViewerItem
				.setText("The image viewer help in seeing the images. "
						+ "It also support slideshow feature. It has various short cuts which are as follows:\n"
						+ "\u00bb Direction Keys: Move Image\n"
						+ "\u00bb 1/3: Prev/Next Image\n" + "\u00bb 2: Image Info\n"
						+ "\u00bb 4/6: Prev/Next Slide\n" + "\u00bb 5: Start/Stop Slideshow\n"
						+ "\u00bb 7/9: Zoom In/Out\n" + "\u00bb 8: Reset Zoom");
		contactItem
				.setText("Please send bug reports, suggestions and feedback to :\n\n"
						+ "Jane Doe\n"
						+ "jane.doe@mail.example\n"
						+ "\nwith FileExplorer as the subject. "
						+ "Thank you for using FileExplorer. Hope you find it useful.");
		// The order of the append calls is the order in which the sections appear on screen.
		this.append(iconItem);
		this.append(appItem);
		this.append(settingsItem);
		this.append(imageViewerItem);
		this.append(contactItem);
		addCommand(backCommand);
		this.setCommandListener(this);
	}

	/**
	 * Commands other than Back are ignored.
	 */
	public final void commandAction(Command cmd, Displayable scr) {
		if (cmd == backCommand) {
			Display.getDisplay(midlet).setCurrent(previous);
		}
	}
}
