import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQwale extends MIDlet implements Runnable {
   public static int frameRate = 60;
   public static Display display;
   public static byte[] rawData;
   public static int tickCount;
   public static AppTHQwale instance;
   public static Graphics graphics;
   public static int screenHeight;
   public static int scrollOffset;
   public static int cursorIndex;
   private static int[] cellValues = new int[72];
   private static int pendingTick;
   private static final int[] cellBuffer = new int[16];
   private static int queueSize;
   public static int lives;
   private static boolean[] channelEnabled = new boolean[] {false, true, false};
   private static boolean fontsLoaded;
   private static int[] deltaY = new int[] {0, 1, 0};
   private static boolean[] channelDirty = new boolean[3];
   private static int[] deltaZ = new int[] {-1, -1, -1};
   private static int hintCounter;
   private static int resultLimit = 1;
   private static int resultSkip = 2;
   private static int resultDenied = 3;
   private static int historyCounter = 0;
   public static int[] counters;
   public static final byte[] dataBlob;
   public static DataInputStream dis;
   public static int cmdBufferEnd;
   private static boolean heldFlagB;
   private static boolean extrasLoaded;
   private static boolean busy;
   private static boolean repeatFlag;
   private static byte[][] fontShadows;
   private static int imageCount;
   private static boolean imagesReady;
   private static int imageWidth;
   private static int imageHeight;
   private static boolean gameOver;
   private static short[][] fontRanges;
   private static int digitBuffer;
   private static int pressCount;
   private static int releaseCount;
   private static int lastEventSerial;
   private static int transparentColor;
   public static int languageCount;
   public static String languageList;
   private static int clipX;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;
   private static int maxLineWidth;
   private static int lastSpawnSerial;
   private static int lastCheckSerial;
   private static int pendingCheck;
   public static int dataOffset;
   private static int cursorLayer;
   private static int timerStartSlot;
   private static int pendingSize;
   private static int timerStart;
   private static int timerEnd;
   private static int frameStart;
   private static int currentBankSlot;
   private static int frameEnd;
   private static boolean loaded;
   private static boolean dirtyB;
   public static int mapWidth;
   public static int[] cells;
   public static boolean clearPendingOnReset;
   public static int wireCount;
   public static int unlockBits;
   public static byte[] levelCounts;
   public static int[] tileBits;
   public static int collectedMask;
   public static int bonusA;
   public static int bonusB;
   public static int bonusC;
   public static boolean newGame;
   public static int levelTicks;
   public static byte phase2;
   public static int level;
   public static int currentMode;
   public static int cursorColumn;
   public static int selectedLevel;
   public static int menuSelection;
   public static int levelStartTick;
   public static int timeBonus;
   public static int score;
   public static byte resultStage;
   public static int resultStageStart;
   public static boolean showHint;
   public static boolean messageVisible;
   public static boolean hasPending;
   public static boolean hasExtra;
   public static int cursorOffset;
   public static int cursorX;
   public static int markerY;
   public static Character player;
   public static Enemy[] enemies;
   public static Bullet[] bullets;
   public static Effect[] animations;
   public static int attackTimer;
   public static int attackTarget;
   public static boolean attackActive;
   public static boolean cheatsEnabled;
   public static boolean cheatsApplied;
   public static int phase;
   public static Stopwatch hud;
   public static int modeIndex;
   public static int animStep;
   public static int animFrame;
   public static int extraBonus;
   public static int cameraX;
   public static int cameraY;
   public static int gameState;
   public static int nextLevelTimer;
   public static boolean animating;
   public static boolean repeatSoundA;
   public static boolean repeatSoundB;
   public static int resultTime;
   public static int resultCounter;
   public static int currentBank;
   public static int pendingSizeValue;

   public static final void computeTimeBonus() {
      int parTime = getCell(8, currentMode, 10);
      int elapsed = levelTicks - levelStartTick >> 4;
      int bonus = 0;
      if (elapsed < parTime) {
         bonus = (parTime - elapsed) * 5;
      }

      timeBonus = bonus;
   }

   public static final void updateGame() {
      hud.update();
      levelTicks++;
      updatePlayerInput();
      if (repeatSoundA) {
         setPending(72);
      }

      if (repeatSoundB) {
         setPending(71);
      }

      updateActors();
      resolvePairCollisions();
      if (attackActive) {
         updateAttackDelayed();
         return;
      }

      updateAttackTimer();
   }

   public static void startResults() {
      int now;
      resultTime = now = currentTime();
      resultCounter++;
      resultStage = 0;
      resultStageStart = now;
   }

   public static void addBonusesToScore() {
      resultStage = 7;
      score += cursorOffset;
      score += timeBonus;
   }

   public static void updateResults() {
      int now = currentTime();
      updateMenuInput();
      updateMenuAnimation();
      player.updateState();
      resultTime = now;
      resultCounter = 16;
      int stageDuration;
      switch (resultStage) {
         case 0:
            stageDuration = 500;
            break;
         case 1:
            stageDuration = 500;
            break;
         case 2:
            stageDuration = 1500;
            break;
         case 3:
            stageDuration = 500;
            break;
         case 4:
            stageDuration = 500;
            break;
         case 5:
            stageDuration = 500;
            break;
         case 6:
            stageDuration = 1500;
            break;
         default:
            return;
      }

      if (now - resultStageStart > stageDuration) {
         if (resultStage == 6) {
            setPending(68);
         }

         resultStage++;
         resultStageStart = now;
      }
   }

   public static final void moveCamera() {
      int keys;
      int dirX = keyDx(keys = readKey(true));
      int dirY = keyDy(keys);
      cameraX += dirX << 16;
      cameraY += dirY << 16;
   }

   public static final void updatePlayerInput() {
      Character player;
      (player = AppTHQwale.player).stuck = false;
      if (gameState == 4) {
         moveCamera();
         return;
      }

      boolean idle = true;
      Enemy heldEnemy = null;
      boolean actionPressed = false;
      if (!((TileMover) player).frozen && player.moveState == -1 && (attackTimer <= 0 || attackActive) && !attackActive && gameState != 3) {
         player.updateTarget();
         if (hasCapabilityE()) {
            actionPressed = true;
            clearLatchedPress();
            clearHeldKeys();
         }

         int keys;
         int dirX = keyDx(keys = readKey(true));
         int dirY = keyDy(keys);
         if (!player.hurt) {
            if (actionPressed) {
               idle = false;
               if (attackTarget != -1) {
                  startAttack();
                  player.targetX = -1;
               } else if (player.action != -1) {
                  player.tryGrab();
                  heldEnemy = player.carried;
               } else {
                  player.chooseAnim();
               }
            } else if (!player.grounded && dirY == -1) {
               idle = false;
               int climbTarget;
               if ((climbTarget = player.findClimbTile()) >= 0 && player.velocityX == 0) {
                  player.setOrder(climbTarget);
                  clearLatchedPress();
                  clearHeldKeys();
               } else {
                  player.startStun();
               }
            } else if (dirY == 1) {
               idle = false;
               player.startWait();
            }

            if (dirX != 0) {
               // slower horizontal speed while in the air
               int maxSpeed;
               if (player.grounded) {
                  maxSpeed = 8519;
               } else {
                  maxSpeed = 11796;
               }

               idle = false;
               int facing = dirX < 0 ? 8 : 2;
               if (player.moveCount == facing) {
                  int speed = player.velocityX + dirX * maxSpeed;
                  int clamped = speed;
                  if ((speed < 0 ? -speed : speed) > maxSpeed) {
                     clamped = dirX * maxSpeed;
                  }

                  player.velocityX = clamped;
               } else {
                  player.idleTicks2 = 0;
               }

               player.moveCount = facing;
               player.stuck = true;
               if (player.idleTicks2 > 4) {
                  player.scanForWall();
               }
            } else {
               player.idleTicks2 = 0;
            }

            if (player.idleTicks > 0) {
               player.velocityX >>= 1;
            }
         } else if (dirY == -1 && player.isPathClear()) {
            idle = false;
            clearLatchedPress();
            clearHeldKeys();
            player.setMode(4);
         }

         if (player.stuck && !player.grounded) {
            for (int n = 0; n < 2; n++) {
               spawnParticleAt(player.x + player.velocityX + (nextRandom(player.width) - (player.width >> 1)), player.y - nextRandom(8192) - 8192);
            }
         }

         if (idle) {
            player.noActionTicks++;
            return;
         }

         player.noActionTicks = 0;
         player.pendingCode = -1;
         if (heldEnemy == null && gameState == 1) {
            setCameraMode(2);
         }
      }
   }

   public static void resetLevelState() {
      level = 0;
      currentMode = 15;
      modeIndex = currentMode % 15;
      cursorColumn = 0;
      score = 0;
      hasExtra = false;
      animStep = 0;
      animFrame = 0;
      allocArrays();
      bonusA = -1;
      bonusC = -1;
      bonusB = -1;
      messageVisible = false;
      showHint = true;
      cheatsApplied = false;
      newGame = true;
      unlockBits = 0;
      unlockItem(10);
      unlockItem(9);

      for (int slot = 5; slot <= 9; slot++) {
         levelCounts[slot - 5] = 0;
      }

      for (int i = 0; i < 16; i++) {
         tileBits[i] = 0;
      }

      resetLevelExtras();
      if (clearPendingOnReset) {
         hasPending = false;
      }
   }

   public static void randomizeAnimStep() {
      animStep = nextRandom(4);
      advanceAnimFrame();
   }

   public static void hideHint() {
      showHint = false;
   }

   public static void clearSelectedLevel() {
      messageVisible = false;
      selectedLevel = -1;
   }

   public final boolean isSpecialLocked() {
      if (!isTileBitSet(15, 4)) {
         return true;
      }

      return false;
   }

   public final boolean isSpecialUnplayed() {
      if (isTileBitSet(15, 4) && !(levelCounts[4] > 0)) {
         return true;
      }

      return false;
   }

   public static boolean checkLastStage() {
      return isLastStage();
   }

   public static boolean isSelectedLevelComplete() {
      if (selectedLevel == -1) {
         return false;
      }

      if (levelCounts[selectedLevel] == 8) {
         return true;
      }

      return false;
   }

   public final void goToFirstLevel() {
      currentMode = 0;
      cursorColumn = 0;
      pauseLevel();
   }

   public static void selectFinalLevel() {
      currentMode = 15;
      cursorColumn = 0;
   }

   public static void finishLevel() {
      saveRecord("walegd");
      resultCounter = 0;
      animating = false;
      if (isLastStage()) {
         showHint = false;
      }

      tileBits[currentMode] |= collectedMask;
   }

   public static final void createActors() {
      player = new Character();

      for (int i = 0; i < 7; i++) {
         enemies[i] = new Enemy();
      }

      for (int i = 0; i < 1; i++) {
         bullets[0] = new Bullet();
      }

      animations = new Effect[6];

      for (int i = 0; i < 6; i++) {
         animations[i] = new Effect();
      }
   }

   public static final void deactivateActors() {
      for (int i = 0; i < 7; i++) {
         ((TileMover) enemies[i]).active = false;
      }

      for (int i = 0; i < 1; i++) {
         ((TileMover) bullets[0]).active = false;
      }

      for (int i = 0; i < 6; i++) {
         ((TileMover) animations[i]).active = false;
      }
   }

   public static final void updateActors() {
      Character player = AppTHQwale.player;
      TileMover mover = player;
      player.updateState();
      mover.update();

      int i;
      for (i = 0; i < 6; i++) {
         Effect effect;
         if (((TileMover) (effect = animations[i])).active) {
            effect.advance();
         }
      }

      for (i = 0; i < 7; i++) {
         Enemy enemy;
         if (((TileMover) (enemy = enemies[i])).active) {
            enemy.advance();
         }
      }

      for (i = 0; i < 1; i++) {
         Bullet bullet;
         if (((TileMover) (bullet = bullets[0])).active) {
            bullet.advance();
         }
      }
   }

   public static final void separateActors(TileMover first, TileMover second) {
      int movedX = first.x - first.prevX;
      if (second.y - second.velocityY - 10 < first.y - first.height) {
         // second lands on top of first
         if (second.velocityY >= 0) {
            second.velocityY = 0;
            second.y = first.y - first.height;
            second.grounded = false;
            second.jumpTimer = 3;
            return;
         }
      } else if (first.y - first.velocityY - 10 < second.y - second.height && first.velocityY >= 0) {
         // first lands on top of second
         if (first.velocityY >= 0) {
            first.velocityY = 0;
            first.y = second.y - second.height;
            first.grounded = false;
            first.jumpTimer = 3;
            return;
         }
      } else if (movedX == 0 || (movedX < 0 ^ first.x - second.x < 0)) {
         // side contact: push second away, then first back if second was blocked
         first.velocityX = 21845;
         if (second.x < first.x) {
            second.x = first.x - (first.width >> 1) - (second.width >> 1);
         } else {
            second.x = first.x + (first.width >> 1) + (second.width >> 1);
         }

         int pushedX = second.x;
         second.collideX();
         if (second.x != pushedX) {
            if (first.x < second.x) {
               first.x = second.x - (second.width >> 1) - (first.width >> 1);
               return;
            }

            first.x = second.x + (second.width >> 1) + (first.width >> 1);
         }
      }
   }

   public static final void resolvePairCollisions() {
      player.velocityX = 0;

      for (int i = 0; i < 7; i++) {
         Enemy enemy;
         if (((TileMover) (enemy = enemies[i])).active) {
            if (boxesOverlap(enemy, player, 6553, 0)) {
               separateActors(enemy, player);
            }

            for (int j = i + 1; j < 7; j++) {
               Enemy other;
               if (((TileMover) (other = enemies[j])).active && boxesOverlap(enemy, other, 6553, 0)) {
                  separateActors(enemy, other);
               }
            }
         }
      }
   }

   public static final Enemy spawnEnemy(int x, int y, int kind) {
      for (int i = 0; i < 7; i++) {
         Enemy enemy;
         if (!((TileMover) (enemy = enemies[i])).active) {
            enemy.spawn(x, y, kind);
            return enemy;
         }
      }

      return null;
   }

   public static final Bullet spawnBullet(int kind) {
      for (int i = 0; i < 1; i++) {
         Bullet bullet;
         if (!((TileMover) (bullet = bullets[0])).active) {
            bullet.spawn(kind);
            return bullet;
         }
      }

      return null;
   }

   public static final Effect spawnEffect(int x, int y, int kind, int duration) {
      for (int i = 0; i < 6; i++) {
         Effect effect;
         if (!((TileMover) (effect = animations[i])).active) {
            effect.spawn(x, y, kind, duration);
            return effect;
         }
      }

      return null;
   }

   public static final boolean boxesOverlap(TileMover first, TileMover second, int insetX, int insetY) {
      int halfHeightA = first.height >> 1;
      int halfHeightB = second.height >> 1;
      int dx;
      int dy;
      if (((dx = first.x - second.x) < 0 ? -dx : dx) < (first.width >> 1) + (second.width >> 1) - insetX
            && ((dy = first.y - halfHeightA - (second.y - halfHeightB)) < 0 ? -dy : dy) <= halfHeightA + halfHeightB - insetY) {
         return true;
      }

      return false;
   }

   public static final void resetAttackState() {
      attackTimer = 0;
      attackTarget = -1;
      attackActive = false;
   }

   public static final void startAttack() {
      attackTimer = 1;
      attackActive = false;
   }

   public static final void updateAttackDelayed() {
      if (attackTimer == 0) {
         return;
      }

      attackTimer++;
      if (attackTimer == 20 && gameState == 6) {
         gameState = 3;
         targetPlayer();
      } else if (attackTimer >= 40) {
         attackTimer = 0;
         attackActive = false;
      }
   }

   public static final void updateAttackTimer() {
      if (attackTimer == 0) {
         return;
      }

      attackTimer++;
      if (attackTimer == 20) {
         updateTile(attackTarget);
         moveCursor(150);
      } else if (attackTimer != 12) {
         if (attackTimer > 40) {
            resetAttackState();
         }
      }
   }

   // A cell's type is kept in bits 17-20.
   public static final boolean updateTile(int index) {
      int cell = cells[index];
      int type = (cell & 2031616) >> 17;
      if (type == 4) {
         return true;
      } else {
         int current = cells[index];
         if ((current & 2031616) >> 17 == 6) {
            int updated = withBits17(current, 0);
            int step2 = withBits2(updated, 0);
            int step3 = withBits0(step2, 0);
            int step4 = withBits14(step3, 0);
            updated = withBit16(step4, 0);
            cells[index] = updated;
            int above = cells[index - mapWidth];
            type = (above & 2031616) >> 17;
            if (type == 3) {
               takeSprite(index - mapWidth);
            }

            if (!updateTile(index + mapWidth)) {
               updated = withBits17(updated, 4);
               step2 = withBits0(updated, 3);
               step3 = withBits14(step2, 3);
               cells[index] = step3;
            }

            updateTile(index - mapWidth);
            updateTile(index - 1);
            updateTile(index + 1);
            return true;
         } else {
            return false;
         }
      }
   }

   public static final void loadCheatFlag() {
      String property = ((MIDlet)instance).getAppProperty("Enable-Cheats");
      boolean enabled;
      if (property != null && "TRUE".equals(property.trim())) {
         enabled = true;
      } else {
         enabled = false;
      }

      cheatsEnabled = enabled;
   }

   public static void applyCheatCode(int code) {
      if (cheatsEnabled) {
         int state = currentState();
         boolean recognized = true;
         switch (code) {
            case 9881:
               unlockItem(1);
               break;
            case 10040:
               unlockItem(11);
               break;
            case 13113:
               unlockItem(17);
               break;
            case 13427:
               unlockItem(9);
               break;
            case 14136:
               unlockItem(12);
               break;
            case 14373:
               unlockItem(5);
               break;
            case 17192:
               unlockItem(2);
               break;
            case 18232:
               unlockItem(13);
               break;
            case 18535:
               unlockItem(5);
               unlockItem(6);
               unlockItem(8);
               unlockItem(7);
               unlockItem(9);
               break;
            case 22328:
               unlockItem(14);
               break;
            case 22611:
               if (state == 65) {
                  setTileBit(currentMode, 3);
                  int slot;
                  if ((slot = getCell(8, currentMode, 8)) != -1) {
                     unlockItem(10 + slot);
                  }

                  setTileBit(currentMode, 4);
                  int otherSlot;
                  if ((otherSlot = getCell(8, currentMode, 9)) != -1) {
                     unlockItem(5 + otherSlot);
                  }

                  makeMove(cursorColumn);
               }
               break;
            case 22617:
               unlockItem(11);
               unlockItem(12);
               unlockItem(13);
               unlockItem(14);
               unlockItem(15);
               unlockItem(16);
               unlockItem(17);
               break;
            case 22631:
               unlockItem(0);
               break;
            case 25128:
               unlockItem(3);
               break;
            case 26424:
               unlockItem(15);
               break;
            case 29571:
               unlockItem(4);
               break;
            case 30041:
               unlockItem(0);
               unlockItem(1);
               unlockItem(3);
               unlockItem(2);
               unlockItem(4);
               break;
            case 30056:
               unlockItem(7);
               break;
            case 30520:
               unlockItem(16);
               break;
            case 34663:
               unlockItem(8);
               break;
            case 38007:
               unlockItem(6);
               break;
            default:
               recognized = false;
               break;
         }

         cheatsApplied |= recognized;
      }
   }

   public static final int elapsedTime() {
      return hud.elapsed;
   }

   public static void tickGame() {
      try {
         updateGame();
      } catch (Throwable error) {
         addHistory(new StringBuffer().append("Exception in tickGame: ").append(error.getMessage()).toString());
      }
   }

   public static void startLevel() {
      hud.start();
      phase = 1;
      levelTicks = 0;
      levelStartTick = 0;
      collectedMask = 0;
      cameraX = player.x;
      cameraY = player.y;
      startBlink();
      if (currentMode == 15) {
         phase2 = 8;
         moveCameraTo(cursorX, markerY);
         nextLevelTimer = 18;
         repeatSoundB = true;
         setPending(71);
      } else {
         panCameraTo(cursorX, markerY);
         nextLevelTimer = 5;
      }

   }

   public static void pauseLevel() {
      hud.pause();
      phase = 2;
   }

   public static void resumeLevel() {
      hud.start();
      phase = 1;
      clearLatchedPress();
      clearHeldKeys();
      if (gameState == 3) {
         startFocus();
      }

   }

   public static void requestDelay() {
      startDelay();
   }

   public static void requestBlink() {
      startBlink();
   }

   public static void abortLevel() {
      hud.reset();
      phase = 0;
      startDelay();
   }

   public static void requestIdle() {
      startIdle();
   }

   public static void stepAnimation() {
      advanceAnimFrame();
   }

   public static final void advanceAnimFrame() {
      animStep = animStep + 1 & 3;
      switch (animStep) {
         case 0:
            animFrame = 0;
            break;
         case 1:
            animFrame = 1;
            break;
         case 2:
            animFrame = 0;
            break;
         case 3:
            animFrame = 2;
      }

   }

   public static final void fillGradient(int top, int bottom, int fromColor, int toColor, int shift) {
      int steps = 1 << shift;
      int red = (fromColor & 16711680) >> 16;
      int green = (fromColor & '\uff00') >> 8;
      int blue = fromColor & 255;
      int redStep = ((toColor & 16711680) >> 16) - red;
      int greenStep = ((toColor & '\uff00') >> 8) - green;
      int blueStep = (toColor & 255) - blue;
      red <<= shift;
      green <<= shift;
      blue <<= shift;
      bottom -= top;
      int position = top << shift;
      Graphics g = graphics;

      for (top = 0; top < steps; top++) {
         g.setColor((red >> shift << 16) + (green >> shift << 8) + (blue >> shift));
         fromColor = position >> shift;
         fillRect(g, 0, fromColor, 128, (position + bottom >> shift) - fromColor);
         position += bottom;
         red += redStep;
         green += greenStep;
         blue += blueStep;
      }

   }

   public static final int getColorA(int index) {
      switch (index) {
         case 0:
            return 16771772;
         case 1:
            return 15724528;
         case 2:
            return 74330;
         default:
            return 0;
      }
   }

   public static final int getColorB(int index) {
      switch (index) {
         case 0:
            return 16764057;
         case 1:
            return 13624801;
         case 2:
            return 14450;
         default:
            return 0;
      }
   }

   public static final int getColorC(int index) {
      switch (index) {
         case 0:
            return 14860447;
         case 1:
            return 13421239;
         case 2:
            return 2608;
         default:
            return 0;
      }
   }

   public static final void drawParallax(int offsetY, int row, int spriteBase) {
      Graphics g = graphics;
      row += modeIndex;
      int rowCount = getRowCount(row);

      for (int i = 0; i < rowCount; i++) {
         int x = getCell(row, i, 0);
         int y = getCell(row, i, 1);
         int sprite = getCell(row, i, 2);
         int flags = getCell(row, i, 3);
         drawSpriteAt(g, spriteBase + sprite * 3 + animFrame, x << 4 >> 5, (y << 4 >> 5) + offsetY, flags);
      }

   }

    public static void updateMenuInput() {
        if (resultStage < 7 && hasCapabilityE()) {
            clearLatchedPress();
            clearHeldKeys();
            resultStageStart -= 1500;
        }
    }

    public static void updateMenuAnimation() {
        for (int i = 0; i < 6; i++) {
            Effect effect;
            if (((TileMover) (effect = animations[i])).active) {
                effect.advance();
            }
        }
    }

    public static void resetLevelExtras() {
        lastItemType = -1;
        extraBonus = -1;
        hasBonusItem = false;
        gameWon = false;
    }

    public static boolean isLastStage() {
        return currentMode == 15;
    }
}
