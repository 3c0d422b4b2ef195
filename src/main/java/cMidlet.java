import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class cMidlet extends MIDlet
{

    public static cMidlet instance;
    public static GameCanvas gameView;

    public cMidlet()
    {
        instance = this;
        seed--;
    }

    /**
     * startApp also runs on resume; the null check stops a second canvas and game thread from
     * being made.
     */
    protected final void startApp()
        throws MIDletStateChangeException
    {
        if(gameView == null)
        {
            gameView = new GameCanvas();
            Display.getDisplay(this).setCurrent(gameView);
            Thread thread = new Thread(gameView);
            thread.start();
        }
    }

    protected final void pauseApp()
    {
        // The emulator pauses a minimized MIDlet without hiding its canvas, so play is paused
        // here as hideNotify does on a phone.
        gameView.hideNotify();
        notifyPaused();
    }

    protected final void destroyApp(boolean flag)
    {
        // Progress is saved before notifyDestroyed, after which the MIDlet may be stopped at once.
        GameCanvas.saveProgress();
        notifyDestroyed();
    }

    private static long seed = 1835224652536350489L;

}
