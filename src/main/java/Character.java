// Positions and sizes are 16.16 fixed point; map cells pack several bit fields.
public final class Character extends TileMover {

    /**
     * Kind of the object being held, or -1 when empty-handed; setAction stores it and throwBlock
     * passes it to spawnEnemy as the spawned enemy's kind.
     */
    public byte action;
    /**
     * Count of items taken by collectItem; flushPending turns every second one into a held action
     * and resets this to 0.
     */
    public byte strikes;
    /**
     * Bits 1 and 2 are ORed in by collectItem for item types 1 and 2, and the result becomes the
     * held action when strikes reaches 2.
     */
    public byte flags;
    public boolean crouched;
    /**
     * Sprite frame chosen by updateState; most values are a base plus side or side * 3, so the two
     * facings use separate frame ranges.
     */
    public int frame;
    public int animState;
    public int stepCounter;
    /**
     * 0 when heading is 2, otherwise 1; rewritten at the start of each updateState.
     */
    public int facing;
    /**
     * Set by updateState to -1, to side, or to 2 + side during the scripted sequences.
     */
    public int jumpDir;
    public int velX;
    public int velY;
    /**
     * jitterX and jitterY are per-tick offsets rebuilt on every updateState: random values in
     * -2..1 while mode 2 shakes, and fixed vertical steps during modes 3 and 4.
     */
    public int jitterX;
    public int jitterY;
    /**
     * Offset of the held or mounted object relative to the character, set by updateState for each
     * pose.
     */
    public int carryOffsetX;
    public int carryOffsetY;
    /**
     * Cleared by jump, collectItem and a failed scanForWall.
     */
    public int wallPushTicks;
    /**
     * Idle counter read by updateState: at 35 a random pendingCode is chosen, after that animState
     * = (ticks - 35) >> 2, and once that reaches 13 (ticks 87) the idle cycle resets.
     */
    public int noActionTicks;
    /**
     * -1 when nothing is pending, otherwise a value from nextRandom(3) picked at the start of the
     * idle cycle.
     */
    public int pendingCode;
    /**
     * Ticks since setMode; updateState reads it before incrementing it, so the first step of a
     * sequence sees 0.
     */
    public int stateTicks;
    /**
     * Scripted sequence run by updateState, from 0 to 4, or -1 when none is running.
     */
    public int moveState;
    /**
     * targetX and targetY hold a fixed-point point the character is aiming at, usually a cell
     * centre, or -1 when there is no target.
     */
    public int targetX;
    public int targetY;
    /**
     * When true, stepCounter keeps cycling even while the character stands still on the ground.
     */
    public boolean stuck;
    /**
     * The enemy most recently created by throwBlock.
     */
    public Enemy carried;
    /**
     * The bullet taken by tryInteract; while it is set, updateState draws the mount pose.
     */
    public Bullet mount;

    /**
     * Places the character standing in map cell (col, row) with the standing size of one tile wide
     * by about 1.9 tiles tall, and clears all held, carried and scripted state. x is the
     * horizontal centre and y the feet: for col 3, row 5, x = 196608 + 32768 = 3.5 tiles and y =
     * 393216 = 6.0 tiles, the bottom edge of row 5.
     */
    public final void reset(int col, int row, int dir) {
        setSize(65536, 124519);
        super.mode = 0;
        strikes = 0;
        action = -1;
        flags = 0;
        crouched = false;
        super.active = true;
        heading = dir;
        x = (col << 16) + (width >> 1);
        y = (row << 16) + 65536;
        velocityX = 0;
        velocityY = 0;
        frame = 0;
        animState = 0;
        stepCounter = 0;
        facing = 0;
        jumpDir = -1;
        velX = 0;
        velY = 0;
        stuck = false;
        airborne = false;
        super.blocked = false;
        jumpTimer = 0;
        kickStep = 0;
        standTile = -1;
        targetX = -1;
        targetY = -1;
        moveState = -1;
        stateTicks = 0;
        super.frozen = false;
        noActionTicks = 0;
        pendingCode = -1;
        carried = null;
        mount = null;
    }

    /**
     * Restarting stateTicks here means each sequence always begins at step 0, even when one
     * sequence switches straight into another.
     */
    public final void setMode(int state) {
        moveState = state;
        stateTicks = 0;
    }

    /**
     * Only ends the sequence; stateTicks is left as it is and reset by the next setMode.
     */
    private void resetMode() {
        moveState = -1;
    }

    /**
     * Checks the row two tiles above the feet across the body width less 0.1 tile on each side
     * (half-width 26214, 0.4 tile). The walk fails on the first cell whose 2-bit field in bits
     * 14-15 is 3. For y = 6.0 the row is (393216 - 131072 + 1) >> 16 = 4.
     */
    public final boolean isPathClear() {
        int hw = (width >> 1) - 6553;
        int left = (x - hw) >> 16;
        int right = (x + hw) >> 16;
        int row = ((y - 131072) + 1) >> 16;
        int idx = left + row * AppTHQwale.mapWidth;
        for (int col = left; col <= right; col++) {
            if (((AppTHQwale.cells[idx] & 49152) >> 14) >= 3) {
                return false;
            }
            idx = idx + 1;
        }
        return true;
    }

    /**
     * Clears the target first, so every early return leaves no target. The remaining checks run in
     * priority order: a special type-6 cell ahead, a type-4 cell ahead, a floor found by
     * findSupport, and then a stationary grounded actor.
     */
    public final void updateTarget() {
        targetX = -1;
        targetY = -1;
        AppTHQwale.attackTarget = -1;
        if (action != -1 || moveState != -1 || AppTHQwale.attackTimer != 0) {
            return;
        }
        // The probe point sits half the width plus a third of a tile in front of the centre, 0.833
        // tiles for a one-tile body, just above the feet.
        int half = (width >> 1) + 21845;
        int aheadX;
        if (heading == 2) {
            aheadX = x + half;
        } else {
            aheadX = x - half;
        }
        int aheadY = y - 1;
        int col = aheadX >> 16;
        int row = aheadY >> 16;
        int index = col + row * AppTHQwale.mapWidth;
        int[] cells = AppTHQwale.cells;
        int cell;
        // A negative index reads as cell 0, whose type is 0, so probing above the map's first row
        // matches none of the cases below.
        if (index < 0) {
            cell = 0;
        } else {
            cell = cells[index];
        }
        // tile type is stored from bit 17 upwards
        int type = (cell & 2031616) >> 17;
        if (type == 6 && AppTHQwale.isUnlocked(4)) {
            // Bits 9-13 give a value from 0 to 31; after adding 3, values 21-28 move the target to
            // a neighbouring cell. attackTarget keeps the unadjusted index.
            int k = (cell & 15872) >> 9;
            k += 3;
            switch (k) {
                case 21:
                case 27:
                    row += 1;
                    break;
                case 24:
                case 26:
                    col -= 1;
                    break;
                case 22:
                case 28:
                    col -= 1;
                    row += 1;
                    break;
                case 23:
                case 25:
                default:
                    break;
            }
            targetX = (col << 16) + 32768;
            targetY = (row << 16) + 32768;
            AppTHQwale.attackTarget = index;
            return;
        } else if (type == 4 && !airborne) {
            int below = cells[index - AppTHQwale.mapWidth];
            if (((below & 2031616) >> 17) != 3) {
                targetX = (col << 16) + 32768;
                targetY = (row << 16) + 32768;
                return;
            }
        }
        int support = findSupport();
        if (support != -1) {
            col = support % AppTHQwale.mapWidth;
            row = support / AppTHQwale.mapWidth;
            targetX = (col << 16) + 32768;
            targetY = (row << 16) + 32768;
            return;
        } else if (airborne) {
            return;
        }
        TileMover tm = findNearbyActor();
        // The actor counts only if it is grounded and its position equals its previous one,
        // meaning it did not move last tick. The target is then half a tile above its y.
        if (tm != null && !tm.airborne && tm.prevY == tm.y && tm.prevX == tm.x) {
            targetX = tm.x;
            targetY = tm.y - 32768;
            return;
        }
        return;
    }

    /**
     * Moves the character to the wire returned by findOtherWire for this wire, clears the level
     * and camera timers, and switches the camera to mode 2.
     */
    public final void enterWire(int wire) {
        AppTHQwale.setSpritePos(this, AppTHQwale.findOtherWire(wire));
        AppTHQwale.nextLevelTimer = 0;
        AppTHQwale.cameraDelay = 0;
        AppTHQwale.setCameraMode(2);
    }

    /**
     * Picks the sequence for the cell ahead. A grounded type-4 cell with jumpTimer 3 starts mode
     * 0, which collects from that same cell at its end, after setting bit field 30 of the cell to
     * 1 through withBits30. The cell is written back to the map. Mode 1, which ends in
     * tryInteract, is chosen in every other case, including when the cell one row up is type 3.
     */
    public final void chooseAnim() {
        int idx = aheadIndex();
        int cell = AppTHQwale.cells[idx];
        int type = (cell & 2031616) >> 17;
        if (type == 4 && !airborne && jumpTimer == 3) {
            int belowIdx = idx - AppTHQwale.mapWidth;
            int below = AppTHQwale.cells[belowIdx];
            if (((below & 2031616) >> 17) == 3) {
                setMode(1);
                return;
            } else {
                cell = AppTHQwale.withBits30(cell, 1);
                setMode(0);
                AppTHQwale.cells[idx] = cell;
                return;
            }
        }
        setMode(1);
    }

    /**
     * Looks down the column ahead from two rows above the feet row to the feet row, and returns
     * the index of the first type-3 cell whose upper neighbour in the scan is not type 3. For
     * example, rows 3, 4, 5 typed 0, 3, 3 return row 4. A type-3 cell in the top row is never
     * returned, because its upper neighbour lies outside the scan. The scan runs only when
     * isAreaClear holds, so it needs empty hands as well.
     */
    private int findSupport() {
        if (!isAreaClear()) {
            return -1;
        }
        int half = (width >> 1) + 21845;
        int side;
        if (heading == 2) {
            side = x + half;
        } else {
            side = x - half;
        }
        int feetY = y - 1;
        int col = side >> 16;
        int feetRow = feetY >> 16;
        int topRow = feetRow - 2;
        int support = -1;
        boolean prevFloor = false;
        for (int row = topRow; row <= feetRow; row++) {
            int idx = col + row * AppTHQwale.mapWidth;
            int[] cells = AppTHQwale.cells;
            int cell;
            if (idx < 0) {
                cell = 0;
            } else {
                cell = cells[idx];
            }
            int type = (cell & 2031616) >> 17;
            if (type == 3) {
                if (row > topRow && !prevFloor) {
                    support = row;
                    break;
                } else {
                    prevFloor = true;
                }
            } else {
                prevFloor = false;
            }
        }
        if (support >= 0) {
            return col + support * AppTHQwale.mapWidth;
        }
        return -1;
    }

    /**
     * The 2-bit item type in bits 21-22 must be read before the cell is zeroed. Type 0 gives 100
     * points, types 1 and 2 give 200 points plus a flag, and type 3 gives nothing but still clears
     * the cell and counts as a strike. resetMode here ends mode 0.
     */
    private void collectItem() {
        int idx = aheadIndex();
        int cell = AppTHQwale.cells[idx];
        int type = (cell & 6291456) >> 21;
        AppTHQwale.cells[idx] = 0;
        resetMode();
        wallPushTicks = 0;
        switch (type) {
            case 0:
                AppTHQwale.addPoints(100);
                break;
            case 1:
                AppTHQwale.addPoints(200);
                flags = (byte) (flags | 1);
                break;
            case 2:
                AppTHQwale.addPoints(200);
                flags = (byte) (flags | 2);
                break;
        }
        // Incrementing before flushPending makes every second collection convert the gathered
        // flags into a held action.
        strikes++;
        flushPending();
    }

    /**
     * Uses the same front probe as updateTarget and findSupport, but has no guard for negative
     * indices. `y - 1 >> 16` parses as (y - 1) >> 16.
     */
    private int aheadIndex() {
        int half = (width >> 1) + 21845;
        int side;
        if (heading == 2) {
            side = x + half;
        } else {
            side = x - half;
        }
        return (side >> 16) + (y - 1 >> 16) * AppTHQwale.mapWidth;
    }

    /**
     * Needs jumpTimer of at least 2. Upward speed is the fixed-point square root of power * 2 *
     * 4681: 327670 when upgrade 0 is unlocked, 177878 otherwise. The result is negated so y
     * decreases.
     */
    public final void jump() {
        if (jumpTimer < 2) {
            return;
        } else {
            int power;
            if (AppTHQwale.isUnlocked(0)) {
                power = 35;
            } else {
                power = 19;
            }
            velocityY = -AppTHQwale.sqrtFixed((power << 1) * 4681);
            airborne = true;
            slideTimer = 6;
            wallPushTicks = 0;
            return;
        }
    }

    public final void scanForWall() {
        // Empty hands need a 2-cell opening and a held object needs 3. The scan reaches 1 row
        // higher, or 2 with upgrade 0, beyond that opening.
        int need = action == -1 ? 2 : 3;
        // y >> 16 is the row under the feet when y lies on a row boundary. Empty-handed without
        // the upgrade, y = 6.0 scans rows 6 down to 3 (4 cells).
        int row = y >> 16;
        int stopRow = row - (AppTHQwale.isUnlocked(0) ? 2 : 1) - need;
        int half = (width >> 1) + 6553;
        int checkX;
        if (heading == 2) {
            checkX = x + half;
        } else {
            checkX = x - half;
        }
        int col = checkX >> 16;
        int i = 0;
        int idx = col + row * AppTHQwale.mapWidth;
        // Counts consecutive cells, walking upward, whose bits 14-15 are at most 2; a higher value
        // breaks the run. For example, solid, open, open reaches need 2 at row 4 and jumps. If the
        // run never reaches need, no jump happens.
        while (row >= stopRow && row >= 0) {
            int cell = AppTHQwale.cells[idx];
            int type = (cell & 49152) >> 14;
            if (type <= 2) {
                i++;
                if (i == need) {
                    jump();
                    return;
                }
            } else {
                i = 0;
            }
            row -= 1;
            idx -= AppTHQwale.mapWidth;
        }
        wallPushTicks = 0;
    }

    /**
     * Runs after each collection. The ORed flags (0 to 3) become the held action type, and both
     * counters restart.
     */
    private void flushPending() {
        if (strikes == 2) {
            strikes = 0;
            setAction(flags);
            flags = 0;
        }
    }

    /**
     * Places the held object in the cell ahead, at ground level when isClearAbove passes and one
     * tile up otherwise. setSize runs before the spawn, so the standing size applies whether or
     * not an enemy is created.
     */
    public final void throwBlock() {
        if (!isClearAbove() && !isClearBelow()) {
            return;
        }
        setSize(65536, 124519);
        int frontX;
        if (heading == 2) {
            // 57344 is 0.875 of a tile; frontX snaps to the centre of the cell containing that
            // point.
            int aheadX = x + 57344;
            frontX = aheadX;
            frontX = (AppTHQwale.getCellX(frontX) << 16) + 32768;
        } else {
            int aheadX = x - 57344;
            frontX = aheadX;
            frontX = (AppTHQwale.getCellX(frontX) << 16) + 32768;
        }
        int frontY;
        if (isClearAbove()) {
            frontY = y;
        } else {
            frontY = y - 65536;
        }
        Enemy e = AppTHQwale.spawnEnemy(frontX, frontY, action);
        // On success the spawned enemy moves at a third of a tile per tick in the facing
        // direction. prevX is set one step behind so its previous position already reflects that
        // velocity before updateGround runs. It is remembered in carried.
        if (e != null) {
            action = -1;
            e.velocityY = 0;
            int vx;
            if (heading == 2) {
                vx = 21845;
            } else {
                vx = -21845;
            }
            e.heading = heading;
            e.velocityX = vx;
            e.prevX = e.x - e.velocityX;
            e.updateGround();
            carried = e;
            AppTHQwale.cameraMode = 1;
        }
    }

    /**
     * Probes the column 1.4 tiles ahead twice: just above the feet, then 0.9 tile higher. Any cell
     * with bits 14-15 non-zero fails, and negative indices read as empty.
     */
    private boolean isClearAbove() {
        int side;
        if (heading == 2) {
            int aheadX = x + 91750;
            side = aheadX;
        } else {
            int aheadX = x - 91750;
            side = aheadX;
        }
        int probeY = y - 1;
        int i = 0;
        do {
            if (i >= 2) {
                return true;
            }
            int idx = (side >> 16) + (probeY >> 16) * AppTHQwale.mapWidth;
            int[] cells = AppTHQwale.cells;
            int cell;
            if (idx < 0) {
                cell = 0;
            } else {
                cell = cells[idx];
            }
            int type = (cell & 49152) >> 14;
            if (type >= 1) {
                return false;
            }
            probeY = probeY + -58983;
            i++;
        } while (true);
    }

    /**
     * Same two probes as isClearAbove, but starting one tile higher, one tile above the feet.
     */
    private boolean isClearBelow() {
        int side;
        if (heading == 2) {
            int aheadX = x + 91750;
            side = aheadX;
        } else {
            int aheadX = x - 91750;
            side = aheadX;
        }
        int probeY = y - 65536 - 1;
        int i = 0;
        do {
            if (i >= 2) {
                return true;
            }
            int idx = (side >> 16) + (probeY >> 16) * AppTHQwale.mapWidth;
            int[] cells = AppTHQwale.cells;
            int cell;
            if (idx < 0) {
                cell = 0;
            } else {
                cell = cells[idx];
            }
            int type = (cell & 49152) >> 14;
            if (type >= 1) {
                return false;
            }
            probeY = probeY + -58983;
            i++;
        } while (true);
    }

    /**
     * False while holding anything. Otherwise it walks the character's own column from the feet
     * row upward through as many rows as lie between topRow and the feet row. A cell with bits
     * 14-15 at 3 or more fails. Negative indices are skipped.
     */
    private boolean isAreaClear() {
        if (action != -1) {
            return false;
        }
        int col = AppTHQwale.getCellX(x);
        int floorRow = AppTHQwale.getCellY(y - 1);
        // topRow is the row containing the head minus one extra tile, lowered by 0.1 tile.
        int topRow = AppTHQwale.getCellY((y - height - 65536) + 6553 + 1);
        int idx = col + floorRow * AppTHQwale.mapWidth;
        for (int row = topRow; row <= floorRow; row++) {
            if (idx >= 0) {
                int cell = AppTHQwale.cells[idx];
                int type = (cell & 49152) >> 14;
                idx -= AppTHQwale.mapWidth;
                if (type >= 3) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only the first bullet slot is examined, and a bullet within half a tile of the front probe
     * point is returned even when isAreaClear would fail. Enemies (slots 0-6) are considered only
     * after that check, and they match when the probe x lies inside their x ± width span.
     */
    private TileMover findNearbyActor() {
        int half = (width >> 1) + 21845;
        int side;
        if (heading == 2) {
            side = x + half;
        } else {
            side = x - half;
        }
        for (int i = 0; i < 1; i++) {
            TileMover b = AppTHQwale.bullets[i];
            if (b.active && AppTHQwale.boxesOverlap(b, this, -32768, 6553)) {
                int dx = b.x - side;
                if (dx < 0) {
                    dx = -dx;
                }
                if (dx < 32768) {
                    return b;
                }
            }
        }
        if (!isAreaClear()) {
            return null;
        }
        for (int i = 0; i < 7; i++) {
            Enemy m = AppTHQwale.enemies[i];
            if (m.active && AppTHQwale.boxesOverlap(m, this, -width >> 1, 6553) && m.x - m.width < side && m.x + m.width > side) {
                return m;
            }
        }
        return null;
    }

    /**
     * Each branch depends on the kind of actor in front. A grounded mode-3 actor with jumpTimer 3
     * is consumed as the mount (the cast relies on it being a Bullet) and scores 1500 points.
     * Otherwise, with the area clear, a mode-1 enemy is picked up as its kind, or the support cell
     * ahead is taken.
     */
    private void tryInteract() {
        TileMover target = findNearbyActor();
        if (!airborne && jumpTimer == 3 && target != null && target.mode == 3) {
            target.active = false;
            targetX = -1;
            targetY = -1;
            mount = (Bullet) target;
            AppTHQwale.collectGoalItem(AppTHQwale.cursorColumn);
            AppTHQwale.addPoints(1500);
            return;
        }
        if (!isAreaClear()) {
            return;
        }
        if (target != null && target.mode == 1) {
            Enemy e = (Enemy) target;
            e.active = false;
            setAction(e.kind);
            return;
        }
        int support = findSupport();
        if (support != -1) {
            // The cell is read before decodeSlot runs, so the item type comes from its earlier
            // contents.
            int cell = AppTHQwale.cells[support];
            AppTHQwale.decodeSlot(support);
            int type = (cell & 6291456) >> 21;
            setAction(type);
        }
    }

    /**
     * Drops the held object and restores the standing size.
     */
    private void cancelAction() {
        action = -1;
        crouched = false;
        setSize(65536, 124519);
    }

    /**
     * Needs upgrade 1 and empty hands; mode 3 then lowers the character into crouch on its last
     * step.
     */
    public final void startCrouch() {
        if (!AppTHQwale.isUnlocked(1) || action != -1) {
            return;
        }
        setMode(3);
    }

    /**
     * A crouch shrinks the body to one tile square.
     */
    private void crouch() {
        crouched = true;
        setSize(65536, 65536);
    }

    /**
     * Holding something raises the height to about 2.9 tiles (190054), so the box covers the held
     * object too.
     */
    private void setAction(int type) {
        action = (byte) type;
        setSize(65536, 190054);
    }

    /**
     * Rebuilds the pose every tick. jitter and vel are zeroed first, so only values set by the
     * current step survive. Base animation comes first and may then be overridden by the running
     * sequence or by the held and mount poses.
     */
    public final void updateState() {
        int side = heading == 2 ? 0 : 1;
        facing = side;
        jitterX = 0;
        jitterY = 0;
        velX = 0;
        velY = 0;
        if (crouched) {
            frame = 6 + facing;
            jumpDir = -1;
        } else {
            if (action != -1) {
                animState = 0;
            } else {
                animState = 2;
                if (velocityX != 0) {
                    animState = 0;
                }
                if (airborne) {
                    animState = 1;
                } else if (noActionTicks == 35) {
                    pendingCode = AppTHQwale.nextRandom(3);
                }
                if (noActionTicks >= 35) {
                    animState = noActionTicks - 35 >> 2;
                    if (animState >= 13) {
                        pendingCode = -1;
                        noActionTicks = 0;
                        animState = 2;
                    }
                }
            }
            // stepCounter cycles through facing*3 .. facing*3+2 and snaps back when it leaves that
            // range, for example 3, 4, 5, 3 when facing is 1. It holds at the first value while
            // standing still.
            if (velocityX == 0 && !airborne && !stuck) {
                stepCounter = facing * 3;
            } else {
                stepCounter = stepCounter + 1;
                if (stepCounter > facing * 3 + 2 || stepCounter < facing * 3) {
                    stepCounter = facing * 3;
                }
            }
        }
        // tick is the value before the increment, so each sequence sees 0, 1, 2 and so on.
        if (moveState != -1) {
            int tick = stateTicks;
            stateTicks = stateTicks + 1;
            switch (moveState) {
            case 0:
                if (tick < 1) {
                    animState = 3;
                    frame = 0 + side * 3;
                    jumpDir = side;
                    velX = -8;
                    velY = side == 0 ? 8 : -8;
                } else if (tick < 2) {
                    animState = 3;
                    frame = 10 + side;
                    jumpDir = 2 + side;
                } else if (tick < 11) {
                    animState = 3;
                    for (int i = 2; i >= 0; i--) {
                        int dustX;
                        if (heading == 2) {
                            dustX = x + 65536;
                        } else {
                            dustX = x - 65536;
                        }
                        int dustY = y - 65536;
                        int particleX = dustX + (AppTHQwale.nextRandom(65536) - 32768);
                        int particleY = dustY + AppTHQwale.nextRandom(65536);
                        AppTHQwale.spawnParticleAt(particleX, particleY);
                    }
                    switch ((tick >> 1) & 1) {
                    case 0:
                        frame = 8 + side;
                        break;
                    case 1:
                        frame = 10 + side;
                        break;
                    case 2:
                        frame = 0 + side;
                        break;
                    }
                    jumpDir = 2 + side;
                } else if (tick < 12) {
                    animState = 0;
                    frame = 10 + side;
                    jumpDir = side;
                    velX = -8;
                } else {
                    animState = 0;
                    collectItem();
                    targetX = -1;
                    if (action != -1) {
                        setMode(2);
                        carryOffsetX = 0;
                        carryOffsetY = -24;
                    }
                    frame = 0 + side * 3;
                    velY = side == 0 ? 8 : -8;
                    jumpDir = side;
                    velX = -8;
                }
                break;
            case 1:
                switch (tick) {
                case 0:
                    animState = 3;
                    frame = 0 + side * 3;
                    velY = side == 0 ? 8 : -8;
                    break;
                case 1:
                case 2:
                    animState = 3;
                    frame = 10 + side;
                    break;
                case 3:
                    animState = 3;
                    frame = 8 + side;
                    break;
                case 4:
                    animState = 0;
                    frame = 10 + side;
                    break;
                case 5:
                    animState = 0;
                    // tryInteract may set action. Either way the sequence ends here, and the pose
                    // depends on whether something is now held.
                    tryInteract();
                    if (action == -1) {
                        frame = 0 + side * 3;
                        velY = side == 0 ? 8 : -8;
                        carryOffsetX = side == 0 ? 16 : -16;
                        carryOffsetY = -24;
                        resetMode();
                        break;
                    } else {
                        frame = 12 + side;
                        carryOffsetX = side == 0 ? 16 : -16;
                        carryOffsetY = -40;
                        resetMode();
                        targetX = -1;
                        break;
                    }
                }
                break;
            case 2:
                jumpDir = -1;
                switch (tick) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    frame = 0 + side * 3;
                    jitterX = AppTHQwale.nextRandom(4) + -2;
                    jitterY = AppTHQwale.nextRandom(4) + -2;
                    carryOffsetY = -24;
                    break;
                // After ten shaking ticks, ticks 10-12 move the held object sideways by 8, 16,
                // then 24 toward the facing side. Tick 13 settles it above the head and ends the
                // sequence.
                case 10:
                    jumpDir = 2 + side;
                    frame = 10 + side;
                    carryOffsetY = -24;
                    carryOffsetX = side == 0 ? 16 : -16;
                    carryOffsetX >>= 1;
                    break;
                case 11:
                    jumpDir = 2 + side;
                    frame = 8 + side;
                    carryOffsetY = -24;
                    carryOffsetX = side == 0 ? 16 : -16;
                    break;
                case 12:
                    jumpDir = 2 + side;
                    frame = 10 + side;
                    carryOffsetY = -24;
                    carryOffsetX = side == 0 ? 16 : -16;
                    carryOffsetX = 3 * carryOffsetX >> 1;
                    break;
                case 13:
                    jumpDir = 2 + side;
                    frame = 12 + side;
                    carryOffsetX = side == 0 ? 16 : -16;
                    carryOffsetY = -40;
                    resetMode();
                    break;
                }
                break;
            case 3:
            case 4:
                // mode 4 plays the same steps in reverse
                if (moveState == 4) {
                    // Mode 4 maps ticks 0..5 to 4..-1, so jitterY runs 8, 4, 0, -4, -2, -2 and the
                    // final step cancels the action. Mode 3 runs the other way and crouches at
                    // step 5.
                    tick = 4 - tick;
                    frame = 0 + side * 3;
                }
                switch (tick) {
                case -1:
                    cancelAction();
                    resetMode();
                    jitterY = -2;
                    break;
                case 0:
                    jitterY = -2;
                    break;
                case 5:
                    crouch();
                    resetMode();
                    break;
                case 1:
                    jitterY = -4;
                    break;
                case 2:
                    jitterY = 0;
                    break;
                case 3:
                    jitterY = 4;
                    break;
                case 4:
                    jitterY = 8;
                    break;
                }
                break;
            }
        } else if (!crouched) {
            // With no sequence running, a held object sits 48 units above the character.
            if (action != -1) {
                carryOffsetX = 0;
                carryOffsetY = -48;
            }
            if (action == -1 && !airborne) {
                frame = 0 + side * 3;
                if (velocityX != 0) {
                    // While walking on the ground, the frame toggles between two images each time
                    // bit 7 of currentTime changes.
                    frame = frame + ((AppTHQwale.currentTime() >> 7) & 1);
                }
            } else {
                frame = 2 + side * 3;
            }
            jumpDir = -1;
            // A mount overrides the pose chosen above with its own frame and offsets.
            if (mount != null) {
                carryOffsetX = side == 0 ? 16 : -16;
                carryOffsetY = -44;
                frame = 12 + side;
                velY = side == 0 ? 4 : -4;
            }
        }
    }
}
