import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that shows a centred image or text message and then
 * moves on to the next or the previously shown displayable.
 */
public abstract class MessageCanvas extends Canvas {
	
	public Display display;
	
	private Image image;
	
	private String text;
	
    private Font font =Font.getFont(Font.FONT_STATIC_TEXT);
    /** Alert shown before the next displayable. */
    private Alert alert;
    /** Keeps a reference to the previously current displayable. */
    private Displayable previousDisplayable;
    /** Keeps a reference to the next displayable. */
    public Displayable nextDisplayable;
	
	/**
	 * Display is required because paint and proceed use it without null checks.
	 */
	public MessageCanvas(Display display) throws IllegalArgumentException{
		if(display ==null){
            throw new IllegalArgumentException("Display parameter cannot be null.");
        }        
        this.display =display;
	}
	
	public final void setImage(Image img){
        this.image = img;
        repaint();
    }    

    public final void paint(Graphics g){
    	// Fill background.
        g.setColor(display.getColor(Display.COLOR_BACKGROUND));
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        g.setColor(display.getColor(Display.COLOR_FOREGROUND));
        // Centres on the clip area, so a partial repaint centres within that region.
        int x =(g.getClipWidth()/2)+g.getClipX();
        int y =(g.getClipHeight()/2)+g.getClipY();
        if(image !=null){
            g.drawImage(image, x, y, Graphics.VCENTER | Graphics.HCENTER);
        }
        if(text !=null){
            // The text baseline sits on the same point as the image centre.
            g.drawString(text, x, y, Graphics.HCENTER | Graphics.BASELINE);
        }
    }
    
    public final void sizeChanged(int width, int height) {
        repaint();
    }
    
    
    /**
     * A set next displayable takes precedence and is shown after the alert, if any. Otherwise this
     * returns to the one recorded in showNotify, or does nothing.
     */
    public final void proceed(){
        //Adjust the current view.
        if(nextDisplayable !=null){
            showWithAlert(display, alert, nextDisplayable);
        }else{
            if(previousDisplayable !=null){
                display.setCurrent(previousDisplayable);
            }
        }
    }

    /**
     * Shows the displayable, preceded by the alert if one is given.
     */
    public static void showWithAlert(Display display,
                Alert alert, Displayable displayable){
        // A null displayable does nothing, even with an alert.
        if(displayable !=null){
            if(alert !=null){
                display.setCurrent(alert, displayable);
            }else{
                display.setCurrent(displayable);
            }
        }
    }
    
    public void showNotify(){
        // Records what Display reports as current each time this canvas is shown.
        previousDisplayable =display.getCurrent();
        super.showNotify();
    }
}
