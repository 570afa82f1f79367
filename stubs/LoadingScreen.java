import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the maker's "more games" promotion module (an ad service), which no package
 * registry serves. It offers one plain local page with the logo "/IGP.png" and no network: the
 * main menu opens it as state 14 (item 3, and after the game ends), and the back or confirm key
 * leaves it. The module's direct link (menu item 4) needs the network, so it is never offered.
 */
public final class LoadingScreen
{
    private static int screenWidth;
    private static int screenHeight;
    private static Image logo;
    // True once init has run: the page can be opened
    private static boolean initialized;
    private static String message = "";
    // 0 while the page is not set up yet; the canvas shows its loading text then
    private static int progress;

    /**
     * Sets the page up for a screen of width x height and loads the logo; a missing logo leaves
     * the page without it.
     */
    public static void init(MIDlet midlet, Canvas canvas, int width, int height)
    {
        screenWidth = width;
        screenHeight = height;

        try
        {
            logo = Image.createImage("/IGP.png");
        }
        catch (Exception e)
        {
            logo = null;
        }

        initialized = true;
    }

    /**
     * True when the page can be opened (the menu then shows item 3).
     */
    public static boolean isDone()
    {
        return initialized;
    }

    /**
     * True when the direct link of menu item 4 can be used. It needs the network, which this
     * stand-in does not use, so it is never ready and the menu hides item 4.
     */
    public static boolean isReady()
    {
        return false;
    }

    /**
     * Starts the page with a text line under the logo and the given progress (0 = not set up).
     */
    public static void setMessage(String text, int startProgress)
    {
        message = (text == null) ? "" : text;
        progress = startProgress;
    }

    /**
     * Puts the page back to its start: no text, not set up.
     */
    public static void reset()
    {
        message = "";
        progress = 0;
    }

    /**
     * Runs one frame with the canvas's key code (0 none, 21 up, 32 down, 23 left, 24 right,
     * 25 confirm, 26 back). Returns true when the page is left, which confirm and back do.
     */
    public static boolean advance(int keyCode)
    {
        // The page is local, so it is set up at once
        if (progress == 0)
        {
            progress = 100;
        }

        return keyCode == 25 || keyCode == 26;
    }

    /**
     * Draws the page: a black screen, the logo in the upper third, the text line below it and
     * the "Back" label over the right soft key.
     */
    public static void paint(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int y = screenHeight / 3;

        if (logo != null)
        {
            g.drawImage(logo, screenWidth / 2, y, Graphics.HCENTER | Graphics.VCENTER);
            y += logo.getHeight() / 2 + 4;
        }

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xffffff);

        if (message.length() > 0)
        {
            g.drawString(message, screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
        }

        g.drawString("Back", screenWidth - 3, screenHeight - 3, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * How far the page is set up: 0 not yet, 100 ready.
     */
    public static int getProgress()
    {
        return progress;
    }

    /**
     * Draws the promotion's image (the menu's icon beside item 3) at x, y with a MIDP anchor;
     * nothing when there is no image.
     */
    public static void drawImageAt(Graphics g, Image image, int x, int y, int anchor)
    {
        if (image != null)
        {
            g.drawImage(image, x, y, anchor);
        }
    }
}
