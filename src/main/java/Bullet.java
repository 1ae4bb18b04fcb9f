// The level's goal item; the player picks it up and carries it out (Character.mount).
public final class Bullet extends TileMover {

    public int frame;
    public int bobY;

    public final void spawn(int cellIndex) {
        setSize(65536, 65536);
        super.mode = 3;
        super.active = true;
        // The cell's column in 16.16 fixed point plus half a cell (32768), so the item is centred:
        // with mapWidth 20, cell 45 gives column 5 and x = 5.5 cells.
        x = ((cellIndex % AppTHQwale.mapWidth) << 16) + 32768;
        y = ((cellIndex / AppTHQwale.mapWidth) + 1) << 16;
        prevX = x;
        prevY = y;
        velocityX = 0;
        velocityY = 0;
        kickStep = 0;
        standTile = -1;
        slideTimer = 0;
        jumpTimer = 0;
        idleTicks = 0;
        airborne = false;
        blocked = false;
        frozen = false;
        frame = AppTHQwale.getItemType(AppTHQwale.currentMode, AppTHQwale.cursorColumn);
        bobY = 0;
    }

    public final void advance() {
        update();
        // Recomputed from the clock on each tick rather than accumulated, then shifted down by
        // 8192 (an eighth of a cell).
        bobY = AppTHQwale.sinScaled(AppTHQwale.elapsedTime() >> 2, 8192) - 8192;
    }
}
