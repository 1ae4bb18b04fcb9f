/**
 * Moves a box through the shared tile grid AppTHQwale.cells in 16.16 fixed point, where one tile
 * is 65536 units, x is the box's horizontal center and y its bottom edge. update applies
 * horizontal velocity plus any one-tick kick, then gravity while airborne, then collideY, which
 * first runs collideX, and, once on the ground, updateGround. Each cell is bit-packed, and tests
 * extract fields by mask and shift. Code for mode 1 casts this to Enemy and code for mode 0 casts
 * it to Character, so an instance's mode must match its class.
 */
public class TileMover {

    public int x;
    public int y;
    public int width;
    public int height;
    public int velocityX = 0;
    public int velocityY = 0;
    public int prevX;
    public int prevY;
    public int heading;
    public int kickStep;
    public int standTile;
    public boolean active = false;
    public byte mode = -1;
    public int slideTimer = 0;
    public int jumpTimer;
    public int idleTicks = 0;
    public boolean airborne;
    public boolean blocked;
    public boolean frozen;

    public final void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public static boolean canMove() {
        return true;
    }

    public final int findWireEntry() {
        int halfW;
        int cell;
        int leftVal;
        int rightVal;

        // The half width is inset by 6553 on each side, so a box 65536 wide samples at x ± 26215.
        halfW = (width >> 1) - 6553;

        // Both samples lie in the row that holds the box's bottom edge; a negative index reads as
        // an empty cell.
        cell = ((x - halfW) >> 16) +
                (((y - 1) >> 16) * AppTHQwale.mapWidth);
        if (cell < 0) {
            leftVal = 0;
        } else {
            leftVal = AppTHQwale.cells[cell];
        }

        cell = ((x + halfW) >> 16) +
                (((y - 1) >> 16) * AppTHQwale.mapWidth);
        if (cell < 0) {
            rightVal = 0;
        } else {
            rightVal = AppTHQwale.cells[cell];
        }

        int leftType;

        leftType = (leftVal & 939524096) >> 27;
        // Both cells must have bits 23-26 equal to 6 and the same bits 27-29 value, and the wire
        // for that value must be open.
        if (((leftVal & 125829120) >> 23) == 6 &&
                ((rightVal & 125829120) >> 23) == 6 &&
                AppTHQwale.wireOpen[AppTHQwale.wireColors[leftType]] &&
                leftType == ((rightVal & 939524096) >> 27)) {
            return leftType;
        }
        return -1;
    }

    public final void update() {
        // A frozen box keeps even prevX and prevY, so the collision code sees no movement.
        if (frozen) {
            return;
        }

        prevX = x;
        prevY = y;
        int prevStandTile = standTile;
        // standTile is cleared each tick and set again only by updateGround, so leaving a rule
        // tile is detected below.
        standTile = -1;

        // Stopping horizontally removes the edge grace time in updateGround.
        if (velocityX == 0) {
            jumpTimer = 0;
        }
        int speed = velocityX;

        if (kickStep != 0) {
            // A kick changes speed for this tick only and is never stored in velocityX.
            speed = clampSpeed(speed, kickStep);
            kickStep = 0;
        }

        x += speed;
        if (x != prevX) {
            slideTimer = 0;
        }

        if (airborne) {
            // While slideTimer is positive, a descending box skips its vertical step each tick and
            // counts down; any horizontal movement cancels the pause.
            if (velocityY > 0 && slideTimer > 0) {
                --slideTimer;
            } else {
                y += velocityY;
                // Gravity adds 4681 each tick up to 58982, the same cap clampSpeed uses.
                velocityY += 4681;
                if (velocityY > 58982) {
                    velocityY = 58982;
                }
            }
        }

        collideY();

        if (!airborne) {
            updateGround();
        }

        // The previous rule is deactivated once the box is no longer standing on that rule tile,
        // including when it left the ground.
        if (prevStandTile != -1
                && standTile != prevStandTile) {
            AppTHQwale.deactivateRule(prevStandTile);
        }
    }

    /**
     * For example, 50000 plus a kick of 11796 gives 61796, which is clamped to 58982.
     */
    public static final int clampSpeed(int value, int delta) {
        value += delta;
        if (value < -58982) {
            value = -58982;
        } else if (value > 58982) {
            value = 58982;
        }
        return value;
    }

    public final void collideX() {
        int slopeMode;
        int xEdge;
        int cellX;

        if (mode == 0) {
            // Tiles whose bits 14-15 value is below this threshold do not block, so mode 0 is
            // stopped only by value 3 and other modes by any nonzero value.
            slopeMode = 3;
        } else {
            slopeMode = 1;
        }

        if ((x - prevX) == 0) {
            return;
        }

        // The leading edge is tested: the left side when moving left, the right side when moving
        // right.
        if (x - prevX < 0) {
            xEdge = x - (width >> 1);
        } else {
            xEdge = x + (width >> 1);
        }
        cellX = xEdge >> 16;
        int boxH = height;
        if (mode == 0) {
            // Mode 0 tests a box lowered at the top by 16384, so lower ceilings do not catch it.
            boxH = boxH - 16384;
        }
        // Rows are inset by 6553 at the top and bottom so that the floor and ceiling cells the box
        // touches do not count as walls.
        int topRow = (y - boxH + 6553) >> 16;
        int botRow = (y - 6553) >> 16;

        for (int row = topRow; row <= botRow; row++) {
            int cell = cellX +
                    (row * AppTHQwale.mapWidth);
            int tile;
            if (cell < 0) {
                tile = 0;
            } else {
                tile = AppTHQwale.cells[cell];
            }

            // Mode 0 collects pickups with a nonzero kind and zero bits 17-20; any other nonzero
            // kind is skipped for this row by continue.
            if (mode == 0
                    && (tile & 125829120) >> 23 != 0
                    && (tile & 1966080) >> 17 == 0) {
                switch ((tile & 125829120) >> 23) {
                case 2:
                    AppTHQwale.pickUpLevelOpener();
                    break;
                case 3:
                    AppTHQwale.pickUpSkill();
                    break;
                case 4:
                    int index = (tile & 939524096) >> 27;
                    AppTHQwale.setPendingKey(70);
                    AppTHQwale.menuSelection = AppTHQwale.getCell(
                            8, AppTHQwale.currentMode, 11 + index);
                    // Subtype 2, for example, sets bit 7 of the mask.
                    AppTHQwale.collectedMask |= (1 << (index + 5));
                    break;
                default:
                    continue;
                }
                // The collected cell is rewritten in the grid, and the wall test below uses the
                // rewritten value.
                tile = AppTHQwale.withBits23(
                        AppTHQwale.withBits9(
                        AppTHQwale.withBits2(
                        AppTHQwale.withBits0(tile, 1),
                        16), 3), 10);
                AppTHQwale.cells[cell] = tile;
            }

            if (((tile & 49152) >> 14) < slopeMode) {
                continue;
            }

            int wallLeft = (cellX << 16) - (width >> 1);
            int wallRight = ((cellX + 1) << 16)
                    + (width >> 1);
            // A box already overlapping the wall goes back to prevX; otherwise it stops flush at
            // the wall, half its width from the cell edge.
            if (x - prevX < 1) {
                if (prevX < wallRight) {
                    x = prevX;
                } else {
                    x = wallRight;
                }
            } else if (x - prevX >= 1) {
                if (prevX > wallLeft) {
                    x = prevX;
                } else {
                    x = wallLeft;
                }
            }

            // Only the first blocking row is handled. An enemy stops, and a grounded player counts
            // ticks of pushing.
            if (mode == 1) {
                velocityX = 0;
                blocked = false;
            } else if (mode == 0 && !airborne) {
                AppTHQwale.player.wallPushTicks++;
            }
            return;
        }
    }

    public final void collideY() {
        // The x before horizontal collision is kept so it can be resolved again from the new
        // height after a landing.
        int startX = x;
        collideX();

        if ((y - prevY) == 0) {
            return;
        }

        int checkY;
        if (y - prevY < 0) {
            // Rising tests the row at the box's top plus 6553; falling tests the row just below
            // the feet.
            checkY = y - height + 6553;
        } else {
            checkY = y + 1;
        }
        int cellY = checkY >> 16;
        int halfW = (width >> 1) - 6553;
        int left = (x - halfW) >> 16;
        int right = (x + halfW) >> 16;

        for (int col = right; col >= left; col--) {
            int cell = col +
                    (cellY * AppTHQwale.mapWidth);
            int tile;
            if (cell < 0) {
                tile = 0;
            } else {
                tile = AppTHQwale.cells[cell];
            }

            int slope = (tile & 49152) >> 14;
            if ((y - prevY) < 0) {
                if (slope >= 3) {
                    // A ceiling of value 3 puts the box's top on the bottom of that cell and ends
                    // the upward motion.
                    y = ((cellY << 16) + 65536) + height;
                    slideTimer = 0;
                    velocityY = 0;
                    return;
                }
            } else if (slope >= 2) {
                // Landing needs the previous bottom to be above the cell top plus 6553; for cellY
                // 5 that is 327680 + 6553 = 334233, so the box cannot catch a floor it had already
                // sunk into.
                int threshold = (cellY << 16) + 6553;
                if (prevY < threshold) {
                    y = cellY << 16;
                    velocityY = 0;
                    airborne = false;
                    // With the box lifted onto the floor, the horizontal move is redone from
                    // startX against the rows it now covers.
                    x = startX;
                    collideX();
                    AppTHQwale.spawnSpray(x, y);
                    return;
                }
            }
        }
    }

    public final void applyKick(int cell) {
        int colorIdx;

        // Bits 21-22 select the light, and the kick happens only while that light is on.
        colorIdx = (cell & 6291456) >> 21;
        if (!AppTHQwale.lightOn[colorIdx]) {
            return;
        }

        int direction = AppTHQwale.getFlagBits(cell);
        // A direction value of 1 kicks toward negative x; any other value kicks toward positive x.
        if (direction == 1) {
            kickStep = -11796;
        } else {
            kickStep = 11796;
        }

        if (mode == 1) {
            velocityX = 0;
            blocked = false;
        }
    }

    public final void updateGround() {
        int halfW = (width >> 1) - 6553;
        int left = (x - halfW) >> 16;
        int right = (x + halfW) >> 16;
        int belowY = (y + 1) >> 16;
        int cur;
        int glideCell = 0;
        boolean hasGap = false;
        boolean falling;

        // A box that is moving and flagged as blocked is treated as supported, and the floor is
        // not checked.
        if (velocityX != 0 && blocked) {
            falling = false;
        } else {
            falling = true;
            // It falls only if every column below has a bits 14-15 value under 2; glideCell keeps
            // the last column whose bits 17-20 equal 2.
            for (int col = left; col <= right; col++) {
                int cell = col +
                        (belowY * AppTHQwale.mapWidth);
                cur = AppTHQwale.cells[cell];
                if (((cur & 49152) >> 14) >= 2) {
                    falling = false;
                } else {
                    hasGap = true;
                }
                if (((cur & 1966080) >> 17) == 2) {
                    glideCell = cur;
                }
            }
        }

        if (falling) {
            // Mode 0 gets grace ticks before falling, refilled to 3 on each grounded tick and
            // cleared whenever velocityX is 0.
            if (mode == 0
                    && jumpTimer > 0) {
                jumpTimer--;
                return;
            }
            airborne = true;
            velocityX = 0;
            return;
        }

        if (mode == 0) {
            jumpTimer = 3;
        }

        // A mode 0 box is kicked from this column only when standing partly over a gap; over solid
        // ground the center cell handles the kick.
        if (glideCell != 0 && (mode != 0 || hasGap)) {
            applyKick(glideCell);
        }

        int cellX = x >> 16;
        int cell = cellX +
                (belowY * AppTHQwale.mapWidth);
        cur = AppTHQwale.cells[cell];
        switch ((cur & 1966080) >> 17) {
        case 2:
            if (mode == 0 && !hasGap) {
                applyKick(cur);
            }
            // An enemy resting with no motion or kick settles into the map once the light under it
            // is off.
            if (!AppTHQwale.lightOn[(cur & 6291456) >> 21]
                    && mode == 1
                    && kickStep == 0
                    && velocityX == 0
                    && !airborne) {
                ((Enemy) this).settleIntoMap();
            }
            break;

        case 5:
            // Breakable tile: smashed by a flagged enemy or by the climbing player moving vertically
            if (mode == 1 && (((Enemy) this).flags & 2) != 0
                    || mode == 0 && ((Character) this).crouched && y != prevY) {
                // The floor cell is replaced in the grid, and updateGround runs again, so the box
                // can start falling through the gap in the same tick.
                int ruin = AppTHQwale.withBits14(
                        AppTHQwale.withBits0(
                        AppTHQwale.withBits17(cur, 0), 0), 0);
                AppTHQwale.spawnCluster(cellX, belowY);
                AppTHQwale.cells[cell] = ruin;
                updateGround();
                return;
            }
            if (mode == 1
                    && kickStep == 0
                    && velocityX == 0
                    && !airborne) {
                ((Enemy) this).settleIntoMap();
            }
            break;

        default:
            if (mode == 1
                    && kickStep == 0
                    && velocityX == 0
                    && !airborne) {
                ((Enemy) this).settleIntoMap();
            }
            break;
        }

        // On a bits 23-26 value of 8, idleTicks counts consecutive ticks and speed shrinks to 5/9
        // each tick, for example from 9000 to 5000.
        if (((cur & 125829120) >> 23) == 8) {
            ++idleTicks;
            int offset;
            // The offset is the distance from the cell's center; an enemy within 8192 of it stops
            // there.
            if (mode == 1 && ((offset = x - 32768 - (cellX << 16)) < 0
                    ? -offset : offset) < 8192) {
                velocityX = 0;
                ((Enemy) this).settleIntoMap();
            }
            velocityX = 5 * velocityX / 9;
        } else {
            idleTicks = 0;
        }

        // The cell checked here holds the box's bottom edge.
        int aboveY = (y - 1) >> 16;
        cell = cellX
                + (aboveY * AppTHQwale.mapWidth);
        cur = AppTHQwale.cells[cell];
        int kind = (cur & 125829120) >> 23;
        if (kind == 0) {
            return;
        }
        int subtype = (cur & 939524096) >> 27;
        // This is skipped unless the bottom is within 6553 of that row's lower boundary.
        if (((aboveY + 1) << 16) - 6553 > y) {
            return;
        }
        switch (kind) {
        case 7:
            // Kind 7 records its subtype as the rule being stood on and activates it each grounded
            // tick.
            standTile = subtype;
            AppTHQwale.activateRule(standTile);
            break;
        default:
            break;
        }
    }
}
