// A block the player carries and throws; it settles back into the map when it comes to rest.
public final class Enemy extends TileMover {

    public byte kind;
    public int flags;

    public final void spawn(int x, int y, int kind) {
        setSize(65536, 65536);
        super.mode = 1;
        super.active = true;
        this.kind = (byte) kind;
        flags = kind;
        this.x = x;
        this.y = y;
        prevX = x;
        prevY = y;
        velocityX = 0;
        velocityY = 0;
        kickStep = 0;
        heading = 2;
        standTile = -1;
        slideTimer = 0;
        jumpTimer = 0;
        idleTicks = 0;
        airborne = false;
        blocked = false;
        frozen = false;
    }

    public final void advance() {
        update();
    }

    public final void settleIntoMap() {
        // y is the block's lower edge, so y - 1 picks the row it fills: y = 3 << 16 writes row 2.
        AppTHQwale.writeSlot((x >> 16) + ((y - 1) >> 16) * AppTHQwale.mapWidth, this);
        // Once written into the map, the block stops moving as an object.
        super.active = false;
    }
}
