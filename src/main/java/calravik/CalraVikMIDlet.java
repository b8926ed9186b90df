package calravik;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ControllerAware;
import unnamed.GameCanvas;
import unnamed.StrategyGame;

/**
* Minimal MIDlet used to bootstrap the strategy game and rendering surface.
*/
public class CalraVikMIDlet
    extends MIDlet
{
    private Display display;

    public Canvas canvas;

    private StrategyGame controller;

    public CalraVikMIDlet()
    {
        canvas  =createCanvas();
        // The canvas is built before the controller and must implement ControllerAware, or the
        // cast below throws during construction.
        controller  =new StrategyGame(this);

        ((ControllerAware)canvas).setController(controller);
    }

    /** Shows the canvas on the display and starts the controller. */
    public void startApp()
        throws MIDletStateChangeException
    {
        // startApp can run again after pauseApp, so the Display is looked up only once and reused.
        if (display == null)
            display  =Display.getDisplay(this);

        display.setCurrent(canvas);
        controller.start();
    }

    public void destroyApp(boolean unconditional)
        throws MIDletStateChangeException
    {
        controller.stop();
    }

    /** Pauses the controller. */
    public void pauseApp()
    {
        controller.pauseGame();
    }

    /** Uses the full-screen canvas class when the Nokia UI API is available. */
    private Canvas createCanvas()
    {
        try
        {
            // This only probes whether FullCanvas can be loaded. Any failure here or in loading or
            // instantiating the next class falls back to GameCanvas.
            Class.forName("com.nokia.mid.ui.FullCanvas");
            return(Canvas)Class.forName("unnamed.GameCanvas2").newInstance();
        }
        catch (Exception e)
        {
            return new GameCanvas();
        }
    }
}
