import java.util.TimerTask;

/**
 * Timer task that moves the viewer by delta images and shows the new image.
 */
public final class SlideshowTask extends TimerTask
{
    public int delta;

    private final ImageViewer owner;

    SlideshowTask(ImageViewer owner)
    {
        this.owner = owner;
    }

    /**
     * Runs on the Timer thread. delta is read on each run, so setting it redirects a running
     * slideshow.
     */
    public final void run()
    {
        owner.moveIndex(delta);
        owner.loadImage();
        owner.repaint();
    }
}
