import javax.microedition.lcdui.Graphics;

// The game canvas (slice 6 called it GameCanvas): draws each frame and forwards the keys.
public class MusicPlayer extends com.nokia.mid.ui.FullCanvas {

    // the thread that delivers paint, key and show/hide events; serviceRepaints() from
    // that thread would wait for itself (key handlers and hideNotify call refresh())
    private Thread eventThread;

    public MusicPlayer() {
    }

    public final void refresh() {
        repaint();
        if (Thread.currentThread() != eventThread) {
            serviceRepaints();
        }
    }

    protected void paint(Graphics g) {
        eventThread = Thread.currentThread();
        AppTHQwale.drawScene(g, getWidth(), getHeight());
    }

    protected void keyPressed(int key) {
        eventThread = Thread.currentThread();
        AppTHQwale.keyPressed(key);
    }

    protected void keyReleased(int key) {
        eventThread = Thread.currentThread();
        AppTHQwale.keyReleased(key);
    }

    protected void showNotify() {
        eventThread = Thread.currentThread();
        AppTHQwale.startMainLoop();
    }

    protected void hideNotify() {
        eventThread = Thread.currentThread();
        AppTHQwale.suspendGame();
        AppTHQwale.stopMainLoop();
    }
}
