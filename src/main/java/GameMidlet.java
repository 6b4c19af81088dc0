/*
 * Entry point that builds one GameScreen, shows it when constructed, forwards start to the canvas
 * base's static hook and destroy to the screen, and ignores pause.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import cylalio.mobile.sony.k700.GameCanvasBase;

public class GameMidlet extends MIDlet {
    GameScreen screen = new GameScreen( this );

    public GameMidlet() {
        Display.getDisplay( this ).setCurrent( screen );
    }

    protected final void startApp() throws MIDletStateChangeException {
        GameCanvasBase.onStartApp();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp( boolean unconditional ) throws MIDletStateChangeException {
        screen.onDestroyApp();
    }
}
