// A level machine (2x2 tiles) of one light colour; it runs while its colour is switched on.
public final class Effect extends TileMover {

    /**
     * One flag per colour, shared by every machine; spawn stores the colour in mode, and isLit
     * uses it as the index, so the colour must be 0..2.
     */
    public static boolean[] lit = new boolean[3];

    private int ticks;

    public static void reset() {
        for (int i = 0; i < 3; i++) {
            lit[i] = true;
        }
    }

    public final void spawn(int colour, int firstCell, int lastCell, int dir) {
        int col;
        if (dir < 0) {
            // A negative dir places the machine one column right of the last cell; otherwise it
            // sits at the first cell's column.
            col = (lastCell % AppTHQwale.mapWidth) + 1;
        } else {
            col = firstCell % AppTHQwale.mapWidth;
        }
        setSize(131072, 131072);
        super.mode = (byte) colour;
        super.active = true;
        x = col << 16;
        y = ((firstCell / AppTHQwale.mapWidth) + 1) << 16;
        prevX = x;
        prevY = y;
        ticks = 0;
    }

    public final boolean isLit() {
        return lit[mode];
    }

    public final void advance() {
        if (!isLit()) {
            ticks = 0;
            return;
        }
        ticks++;
        // True on every 16th lit tick; ticks is zeroed while dark, so the count restarts when the
        // colour comes back on.
        if ((ticks & 15) == 0) {
            AppTHQwale.spawnParticleAt(x + AppTHQwale.nextRandom(32768) - 16384, y - 131072);
        }
    }
}
