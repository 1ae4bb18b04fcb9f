// A small stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, which no package
// registry serves. Only the member the game calls: getDirectGraphics(Graphics).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Turns each DirectGraphics call into a call on a wrapped MIDP 2.0 Graphics: drawImage becomes
 * drawRegion with a matching Sprite transform.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    // DirectGraphics on top of a MIDP 2.0 Graphics
    private static final class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        // Nokia rotates counter-clockwise first, then flips vertically, then horizontally.
        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            int rotation = manipulation & 0x1FF;
            boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
            boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
            int r;
            switch (rotation) {
                case ROTATE_90: r = 1; break;
                case ROTATE_180: r = 2; break;
                case ROTATE_270: r = 3; break;
                default: r = 0; break;
            }
            int transform;
            if (flipH && flipV) {
                transform = HV[r];
            } else if (flipH) {
                transform = H[r];
            } else if (flipV) {
                transform = V[r];
            } else {
                transform = NONE[r];
            }
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }

        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
            // This stub ignores partial alpha: zero alpha draws nothing and any other alpha draws
            // fully opaque, whereas Nokia blends where supported.
            if ((argbColor >>> 24) == 0) {
                return;
            }
            g.setColor(argbColor & 0xFFFFFF);
            g.fillTriangle(x1, y1, x2, y2, x3, y3);
        }

        // Sprite transforms by rotation 0, 90, 180, 270 (counter-clockwise)
        private static final int[] NONE = { Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90 };
        private static final int[] H = { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };
        private static final int[] V = { Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90 };
        private static final int[] HV = { Sprite.TRANS_ROT180, Sprite.TRANS_ROT90, Sprite.TRANS_NONE, Sprite.TRANS_ROT270 };
    }
}
