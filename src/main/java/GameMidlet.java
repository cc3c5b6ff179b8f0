/*
 * Boots the game: on first start it creates the GameCanvas, publishes it and the Display through
 * static fields, shows the canvas, loads assets and runs the canvas on its own thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    public static Display midletDisplay = null;
    private GameCanvas canvas = null;
    public static GameCanvas midletCanvas = null;
    private Thread gameThread = null;

    public void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            midletCanvas = canvas;
        }
        if (midletDisplay == null) {
            midletDisplay = Display.getDisplay(this);
        }
        if (canvas != null) {
            // A later start, after pauseApp called hideNotify, only calls showNotify, so assets
            // load and the thread starts once.
            if (gameThread == null) {
                midletDisplay.setCurrent(canvas);
                canvas.loadAssets();
                gameThread = new Thread(canvas);
                gameThread.start();
            } else {
                canvas.showNotify();
            }
        }
    }

    public void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
    }
}
