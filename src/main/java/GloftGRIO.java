import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftGRIO extends MIDlet
{
    static GameCanvas canvas;
    static GloftGRIO instance;

    /**
     * The instance is stored here, before startApp, because startApp looks up the Display through
     * it.
     */
    public GloftGRIO() { instance= this; }

    public final void startApp()
    {
        // Only the first start creates the GameCanvas, so a resume after a pause reuses the same canvas
        // and its state.
        if (canvas == null)
            canvas= new GameCanvas(this, Display.getDisplay(instance));

        // On startup and on resume
        canvas.start();
    }

    public final void pauseApp() {
        // From J2ME side
        GameCanvas.pause();
    }

    public final void destroyApp(boolean unconditional)
    {
        // From J2ME side
        GameCanvas.destroy();

        notifyDestroyed();
    }
}
