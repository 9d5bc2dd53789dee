package Main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class Space_Truckers extends MIDlet
{
    public Display display = null;
    public GameCanvas gameCanvas = null;

    public Space_Truckers()
    {
        display = Display.getDisplay(this);
        gameCanvas = new GameCanvas(this);
        display.setCurrent(gameCanvas);
        // The game thread starts here, once, so resuming after a pause never starts a second
        // thread.
        gameCanvas.start();
    }

    public void startApp()
    {
        // The first start finds the game running; a later one ends the pause that pauseApp began.
        if (gameCanvas.isPaused)
        {
            gameCanvas.togglePause();
        }
    }

    public void pauseApp()
    {
        gameCanvas.togglePause();
    }

    public void destroyApp(boolean _unconditional)
    {
        gameCanvas.stopThread();
    }

    public void quit()
    {
        gameCanvas.stopThread();
        notifyDestroyed();
    }
}
