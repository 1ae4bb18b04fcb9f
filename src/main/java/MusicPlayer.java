import javax.microedition.lcdui.Graphics;

// The game canvas: draws each frame and forwards the keys.
public class MusicPlayer extends com.nokia.mid.ui.FullCanvas {

    // only the main loop (worker 3) waits for the paint: the other callers (key handlers,
    // hideNotify, pauseApp, startApp) hold AppTHQwale.lock, which paint needs
    public final void refresh() {
        repaint();
        if (!AppTHQwale.isSuperseded(3)) {
            serviceRepaints();
        }
    }

    protected void paint(Graphics g) {
        AppTHQwale.drawScene(g, getWidth(), getHeight());
    }

    protected void keyPressed(int key) {
        AppTHQwale.keyPressed(key);
    }

    protected void keyReleased(int key) {
        AppTHQwale.keyReleased(key);
    }

    protected void showNotify() {
        // The main loop runs only while the canvas is shown; hideNotify stops it again.
        AppTHQwale.startMainLoop();
    }

    protected void hideNotify() {
        AppTHQwale.suspendGame();
        // The game is suspended before its loop stops.
        AppTHQwale.stopMainLoop();
    }
}
