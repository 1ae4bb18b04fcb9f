// A small stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no package
// registry serves. Only what the game needs: a full-screen MIDP 2.0 Canvas, so that the soft
// keys reach keyPressed/keyReleased as the key codes -6 (left) and -7 (right).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
