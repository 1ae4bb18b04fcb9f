import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQwale extends MIDlet implements Runnable {
   public static int frameRate = 60;
   public static Display display;
   public static int gameLevel;
   public static AppTHQwale instance;
   public static Graphics graphics;
   public static int screenHeight;
   public static int levelTarget;
   public static int cursorIndex;
   private static int[] cellValues = new int[72];
   private static final int[] cellBuffer = new int[16];
   private static boolean screenDirty;
   private static int[] channelLevels = {0, 1, 0};
   private static int[] deltaY = {0, 1, 0};
   private static int[] deltaZ = {-1, -1, -1};
   public static final String[] strings = new String[148];
   public static int[] counters;
   public static int lives;
   private static boolean repeatFlag;
   private static short[][] charRanges;
   public static int languageCount;
   public static int languageIndex;
   public static String languageList;
   public static int frameCounter;
   public static int scoreCode;
   private static boolean running;
   private static byte[][] levelCells;
   private static int[] tileCounts;
   private static final Stopwatch timer;
   private static int currentBank;
   private static int[] tileSlots;
   private static int[] pendingTiles;
   private static int timerEnd;
   private static int frameStart;
   private static boolean dirty;
   private static boolean fullRedraw;
   private static boolean previousRender;
   private static TextLayout activeBank;
   private static int slotCapacity;
   private static int slotValue;
   private static boolean flagSaved;
   private static boolean flagLoaded;
   private static boolean rendered;
   private static boolean busy;
   private static int lastTileValue;
   private static int[] countMap;
   public static int[] heights;
   public static int[] cellFlags;
   public static int[] rowCounts;
   public static boolean cheatsEnabledFlag;
   public static byte[] colorData;
   private static byte[] animData;
   private static boolean[] flags;
   public static int[] rowCounts2;
   public static byte[] mapData;
   public static boolean[] lightOn;
   public static byte[] levelCounts;
   public static int[] tileBits;
   public static int cursorY;
   public static int bonusA;
   public static int bonusB;
   public static int bonusC;
   public static int level;
   public static int world;
   public static int currentMode;
   public static int cursorColumn;
   public static int timeBonus;
   public static int score;
   public static byte resultStage;
   public static int resultStageStart;
   public static boolean hasPending;
   public static boolean showHint;
   public static boolean hasExtra;
   public static int cursorOffset;
   public static int attackTimer;
   public static int attackTarget;
   public static int phase;
   public static int cursorCol;
   public static int cursorRow;
   public static int pendingAction;
   public static int tableIndex;
   public static boolean pausedFlag;
   public static int gameState;
   public static boolean buttonVisible;
   public static String gameLinkName;
   public static boolean gameLinkEnabled;

   private static final void runCurrentAction() {
      int slot = tileCounts[currentBank];
      pressKey(pendingTiles[slot]);
   }

   // 0 does nothing, negative codes are built-in actions, 81 and up run a script block, the rest switch screens
   private static final boolean executeOpcode(int opcode) {
      boolean result;
      switch (opcode) {
         case -4:
            changeState(countMap[currentBank], true);
            result = true;
            break;
         case -3:
            result = true;
            break;
         case -2:
            runCurrentAction();
            result = true;
            break;
         case -1:
            quitGame();
            result = true;
            break;
         case 0:
            result = false;
            break;
         default:
            if (opcode >= 81) {
               jumpToBlock(opcode);
            } else {
               changeState(opcode, false);
            }

            result = true;
      }

      return result;
   }

   private static final void quitGame() {
      currentBank = 0;
      clearTileSlots();
      instance.destroyApp(true);
      instance.notifyDestroyed();
   }

   // runs the first entry of the block whose condition holds
   private static final void jumpToBlock(int blockIndex) {
      int blockStart = getCell(2, blockIndex - 81, 0);

      int word;
      for(word = getCell(3, blockStart++, 0); !evalCondition(word & 0xFF); word = getCell(3, blockStart++, 0)) {
      }

      runAction(word >> 8 & 0xFF);
      executeOpcode(word >> 16);
   }

   // the low 7 bits select the condition, bit 7 negates it
   private static final boolean evalCondition(int condition) {
      boolean keepLooking = true;
      switch (condition & 127) {
         case 1:
            keepLooking = true;
            loadLanguageOptions();
            languageCount = countTokens(languageList);
            languageIndex = -1;
            if (languageCount == 1) {
               setLanguageIndex(0);
               keepLooking = false;
            } else {
               loadRecord("walela");
               if (languageIndex < 0 || languageIndex >= languageCount) {
                  selectLocaleLanguage();
                  if (languageIndex == -1) {
                     setLanguageIndex(0);
                  }

                  keepLooking = true;
               } else {
                  setLanguageIndex(languageIndex);
                  keepLooking = false;
               }
            }
            break;
         case 2:
            keepLooking = getLanguageCount() > 1;
            break;
         case 3:
            keepLooking = getValue() != getLanguageIndex();
            break;
         case 4:
            keepLooking = showHint;
            break;
         case 5:
            keepLooking = isSelectionClosed();
            break;
         case 6:
            keepLooking = cellIndex(cursorCol, cursorRow) == 0;
            break;
         case 7:
            keepLooking = checkLastStage();
            break;
         case 8:
            keepLooking = bonusA != -1 || bonusB != -1 || bonusC != -1;
            break;
         case 9:
            keepLooking = pausedFlag;
            break;
         case 10:
            keepLooking = isCollectionFull();
            break;
         case 11:
            keepLooking = instance.canLeaveMap();
            break;
         case 12:
            boolean isStartMenu;
            isStartMenu = currentMode == 0 && cursorColumn == 0 && !hasExtra;
            if (isStartMenu && levelCounts[4] > 0) {
               hasExtra = true;
            }

            keepLooking = isStartMenu || currentMode == 15;
            break;
         case 13:
            keepLooking = isSelectedLevelOpen();
            break;
         case 14:
            keepLooking = isSelectedLevelComplete();
            break;
         case 15:
            keepLooking = instance.isSpecialLocked();
            break;
         case 16:
            keepLooking = instance.isSpecialUnplayed();
            break;
         case 17:
            keepLooking = isSelectedSlotPlayable();
            break;
         case 18:
            keepLooking = isPanelComplete();
            break;
         case 19:
            keepLooking = hasPending;
            break;
         case 20:
            keepLooking = gameLinkEnabled;
            break;
         case 21:
            keepLooking = true;
            break;
         case 22:
            keepLooking = cheatsEnabledFlag;
            break;
         case 23:
            keepLooking = isReady;
            break;
         case 24:
            keepLooking = gameState == 4;
            break;
         case 25:
            keepLooking = isSoundOn();
            break;
         default:
            keepLooking = true;
      }

      if (condition > 127) {
         if (keepLooking) {
            keepLooking = false;
         } else {
            keepLooking = true;
         }
      }

      return keepLooking;
   }

   public static final void renderScreen(Graphics g) {
      frameStart = currentTime();
      if (!needsRedraw()) {
         return;
      }

      dirty = false;
      previousRender = fullRedraw;
      fullRedraw = false;
      beginFrame(g);
      switch (currentBank) {
         case 1:
            g = graphics;
            setClip(g, 0, 0, 128, 160);
            g.setColor(16777215);
            fillRect(g, 0, 0, 128, 160);
            Font font = getDefaultFont();
            int fontHeight = font.getHeight();
            int rowHeight = fontHeight + 2;
            int menuHeight = 160 - rowHeight;
            int rowHeightMax = menuHeight / (languageCount == 0 ? 1 : languageCount);
            rowHeight = min(rowHeight, rowHeightMax);
            g.setFont(font);
            int row = languageCount;
            int start = (menuHeight >> 1) - (row * rowHeight >> 1);

            for(int i = 0; i < row; ++i) {
               String str = getLanguageName(i);
               g.setColor(4473924);
               if (languageIndex == i) {
                  g.setColor(4473924);
                  fillRect(g, 0, start, 128, rowHeight);
                  g.setColor(16777215);
               }

               g.drawString(str, 64, start + 1, 17);
               start += rowHeight;
            }

            if (!isPaused()) {
               g.setColor(4473924);
               String left = getSelectText();
               String right = getExitText();
               g.drawString(left, 2, 158, 36);
               g.drawString(right, 126, 158, 40);
            }
            break;
         case 2:
            showMessageScreen(getString(90), true);
            break;
         case 3:
            showStatus(getString(96), true);
            break;
         case 4:
            showGameOver(getString(5));
            break;
         case 5:
            showOption(-1, null, true, getString(51));
            break;
         case 6:
            showGameOver(getString(4));
            break;
         case 7:
            showOption(-1, null, true, getString(51));
            break;
         case 8:
            showMessageScreen(getString(92), true);
            break;
         case 9:
            showGameOver(getString(3));
            break;
         case 10:
            showGameOver(getString(3));
            break;
         case 11:
            showPopup(null);
            break;
         case 12:
            showStatus(null, true);
            break;
         case 13:
            showInfoScreen(getString(2));
            break;
         case 14:
            showGameOver(getString(3));
            break;
         case 15:
            drawLevelSelect();
            break;
         case 16:
            drawLevelSelect();
            applyClipRect(5066734270414904L);
            fillBackground(0);
            drawBackground();
            drawLabel(getString(37), isOverlayScreen());
            drawFrame();
            break;
         case 17:
            showGameOver(getString(4));
            break;
         case 18:
            showOption(-1, null, true, getString(51));
            break;
         case 19:
            showStatus(getCurrentMessage(), true);
            break;
         case 20:
            showResult("", true);
            break;
         case 21:
         case 22:
            drawItemScreen();
            break;
         case 23:
            showResult(getString(109), true);
            break;
         case 24:
         case 25:
            showResult("", true);
            break;
         case 26:
            drawSplash();
            break;
         case 27:
            showStatus(null, true);
            break;
         case 28:
            showMessageScreen(getString(76), false);
            break;
         case 29:
            showStatus(getString(79), true);
            break;
         case 30:
            showMessageScreen(null, false);
            break;
         case 31:
            counters[0] = 128;
            counters[1] = (min(getProgress(), getSpan()) << 7) / getSpan();
            showGameOver(getString(3));
            break;
         case 32:
            showResult(gameLinkName, true);
            break;
         case 33:
            resetView();
            drawFrame();
            break;
         case 34:
            showGameOver(getString(3));
            break;
         case 35:
            drawTileGrid(false);
            break;
         case 36:
            showStatus(null, false);
            break;
         case 37:
            showStatus(null, false);
            break;
         case 38:
            showPopup(null);
            break;
         case 39:
            showCaption(getString(48));
            break;
         case 40:
            showInfoScreen(getString(87));
            break;
         case 41:
            showNotice(getLevelText());
            break;
         case 42:
            showPopup(getLevelText());
            break;
         case 43:
            showGameOver(getString(3));
            break;
         case 44:
            if (canUpdate()) {
               setPalette(0);
               drawTileGrid(false);
               drawLabel(getString(6), isOverlayScreen());
               drawFrame();
            }
            break;
         case 45:
            if (canUpdate()) {
               pollMode();
               drawTileGrid(false);
               drawLabel(getString(1), true);
               drawFrame();
            }
            break;
         case 46:
            showGameOver(getString(3));
            break;
         case 47:
            clearPanel();
            break;
         case 48:
            showReady(getString(90));
            break;
         case 49:
            showMessageScreen(getString(87), true);
            break;
         case 50:
            showTempMessage(getScoreText(), false);
            break;
         case 51:
            showStatus(getScoreText(), false);
            break;
         case 52:
            showStatus("", false);
            break;
         case 53:
            showStatus(null, false);
            break;
         case 54:
            showStatus(getString(147), true);
            break;
         case 55:
            showFailScreen(getString(4));
            break;
         case 56: {
            redrawAll();
            int elapsed = min(1500, currentTime() - resultStageStart);
            int imageY = 20 + max(getFontBaseline(2), getFontBaseline(0)) + 2;
            int shift;
            switch (resultStage) {
               case 0:
                  drawText(0, getString(10), 64, 20, 17);
                  drawHeader();
                  break;
               case 1:
                  drawText(0, getString(10), 64, 20, 17);
                  writeCursor(timeBonus);
                  drawImageAt(64, imageY);
                  writeCursor(cursorOffset);
                  drawHeader();
                  break;
               case 2:
                  drawText(0, getString(10), 64, 20, 17);
                  shift = timeBonus * elapsed / 1500;
                  writeCursor(timeBonus - shift);
                  drawImageAt(64, imageY);
                  writeCursor(cursorOffset + shift);
                  drawHeader();
                  break;
               case 3:
                  writeCursor(cursorOffset + timeBonus);
                  drawHeader();
                  break;
               case 4:
                  drawText(0, getString(11), 64, 20, 17);
                  drawHeader();
                  break;
               case 5:
                  drawText(0, getString(11), 64, 20, 17);
                  writeCursor(score);
                  drawImageAt(64, imageY);
                  writeCursor(cursorOffset + timeBonus);
                  drawHeader();
                  break;
               case 6:
                  drawText(0, getString(11), 64, 20, 17);
                  shift = (cursorOffset + timeBonus) * elapsed / 1500;
                  writeCursor(cursorOffset + timeBonus - shift);
                  drawHeader();
                  writeCursor(score + shift);
                  drawImageAt(64, imageY);
                  break;
               case 7:
                  drawText(0, getString(11), 64, 20, 17);
                  writeCursor(0);
                  drawHeader();
                  writeCursor(score);
                  drawImageAt(64, imageY);
            }
            break;
         }
         case 57: {
            redrawAll();
            int elapsed = min(1500, currentTime() - resultStageStart);
            int imageY = 20 + max(getFontBaseline(2), getFontBaseline(0)) + 2;
            int shift;
            switch (resultStage) {
               case 0:
                  drawText(0, getString(10), 64, 20, 17);
                  drawHeader();
                  break;
               case 1:
                  drawText(0, getString(10), 64, 20, 17);
                  writeCursor(timeBonus);
                  drawImageAt(64, imageY);
                  writeCursor(cursorOffset);
                  drawHeader();
                  break;
               case 2:
                  drawText(0, getString(10), 64, 20, 17);
                  shift = timeBonus * elapsed / 1500;
                  writeCursor(timeBonus - shift);
                  drawImageAt(64, imageY);
                  writeCursor(cursorOffset + shift);
                  drawHeader();
                  break;
               case 3:
                  writeCursor(cursorOffset + timeBonus);
                  drawHeader();
                  break;
               case 4:
                  drawText(0, getString(11), 64, 20, 17);
                  drawHeader();
                  break;
               case 5:
                  drawText(0, getString(11), 64, 20, 17);
                  writeCursor(score);
                  drawImageAt(64, imageY);
                  writeCursor(cursorOffset + timeBonus);
                  drawHeader();
                  break;
               case 6:
                  drawText(0, getString(11), 64, 20, 17);
                  shift = (cursorOffset + timeBonus) * elapsed / 1500;
                  writeCursor(cursorOffset + timeBonus - shift);
                  drawHeader();
                  writeCursor(score + shift);
                  drawImageAt(64, imageY);
                  break;
               case 7:
                  drawText(0, getString(11), 64, 20, 17);
                  writeCursor(0);
                  drawHeader();
                  writeCursor(score);
                  drawImageAt(64, imageY);
            }
            break;
         }
         case 58:
            showOption(-1, "", true, getString(51));
            break;
         case 59:
            showGameOver(getString(3));
            break;
         case 60:
            showOption(0, null, false, getString(46));
            break;
         case 61:
            showTempMessage(getString(91), true);
            break;
         case 62:
            showStatus(getString(91), true);
            break;
         case 63:
            showGameOver(getString(3));
            break;
         case 64:
            showOption(-1, "", true, getString(51));
            break;
         case 65:
            hideOverlay();
            break;
         case 66:
            showPopup(null);
            break;
         case 67:
            showWinScreen(getString(3));
            break;
         case 68:
            showIntro();
            break;
         case 69:
            hideOverlay();
            break;
         case 70:
            updateCamera();
            scrollBackdrop();
            hideOverlay();
            drawBackdrop();
            drawNearLayer();
            drawHeader();
            break;
         case 71:
            showPopup(null);
            break;
         case 72:
            showWinScreen(getString(4));
            break;
         case 73:
            showPopup(null);
            break;
         case 74:
            showOption(-1, "", true, getString(51));
            break;
         case 76:
            showMessageScreen(getString(93), false);
            break;
         case 77:
            showTempMessage(getString(94), true);
            break;
         case 78:
            showResult(getString(94), true);
            break;
         case 79:
            showTempMessage(getString(95), true);
            break;
         case 80:
            showResult(getString(95), true);
      }

      endFrame();
      previousRender = false;
      rendered = true;
   }

   public static final void updateBoard() {
      timer.update();
   }

   public static final void updateScreen() {
      if (frameStart >= timerEnd) {
         pressKey(61);
      }

      int inst = getCell(0, currentBank, 0);
      runAction(inst & 0xFF);
      if (rendered) {
         if (!flagSaved) {
            flagSaved = true;
            runAction(inst >>> 24);
         }

         if (!flagLoaded) {
            flagLoaded = true;
            startSound(getCell(0, currentBank, 1) >> 8 & 0xFF);
         }
      }

      if (activeBank != null) {
         activeBank.handleInput();
         checkSelectionChange();
      }

   }

   private static void checkSelectionChange() {
      if (activeBank != null) {
         int reg = activeBank.getLevel();
         if (lastTileValue != reg) {
            removeTileIndex(tileSlots[0]);
            removeTileIndex(tileSlots[5]);
            // -128 means nothing is selected
            if (reg != -128) {
               lastTileValue = reg;
               addTileIndex(reg);
            } else {
               lastTileValue = -128;
               handlePause();
            }

            markDirty(true);
         }

      }
   }

   public static final void handlePause() {
      if (!busy) {
         if (!hasPendingChange()) {
            return;
         }

         clearTileSlots();
         refreshTileFlags();
         markDirty(true);
      }
   }

   private static final void resetScene() {
      flagSaved = false;
      rendered = false;
      flagLoaded = false;
      runAction(getCell(0, currentBank, 0) >> 16 & 0xFF);
      int mode = getCell(0, currentBank, 2) & 0xFF;
      if (mode == 1) {
         useActiveFrame();
      } else if (mode == 2) {
         slotCapacity = getCapacity();
         slotValue = getValue();
         if (slotValue >= slotCapacity) {
            slotValue = slotCapacity - 1;
            setValue(slotValue);
         }
      }

      refreshTileFlags();
      resetTimers();
   }

   private static final void closeScene() {
      int inst = getCell(0, currentBank, 0);
      if (!flagSaved) {
         runAction(inst >>> 24);
         flagSaved = true;
      }

      runAction(inst >> 8 & 0xFF);
      if (activeBank != null) {
         TextLayout.clearText();
      }

      activeBank = null;
      slotCapacity = 0;
      slotValue = 0;
      clearTileSlots();
      resetKeyCounters();
   }

   // entries of table 4 are keyed by the current screen in the low bits and the given key above bit 16
   private static final int findSlot(int key) {
      int wanted = currentBank | key << 16;
      int n = getRowCount(4);
      for(int row = 0; row < n; ++row) {
         if (getCell(4, row, 0) == wanted) {
            return row;
         }
      }

      return -1;
   }

   private static final int getSlotValue(int key) {
      int slot = findSlot(key);
      return slot == -1 ? 0 : getCell(4, slot, 1);
   }

   public static void initTables() {
      clearTileSlots();
      byte[] cells = levelCells[1];
      cells[7] = 24;
      cells = levelCells[2];
      cells[1] = 20;
      cells[3] = -128;
      cells[4] = -128;
      cells[5] = 9;
      cells = levelCells[3];
      cells[0] = -128;
      cells[1] = 1;
      cells = levelCells[5];
      cells[0] = 1;
      cells = levelCells[7];
      cells[0] = 1;
      cells = levelCells[8];
      cells[1] = 20;
      cells = levelCells[11];
      cells[0] = -128;
      cells[1] = 1;
      cells = levelCells[12];
      cells[0] = 1;
      cells = levelCells[13];
      cells[1] = 4;
      cells[2] = 16;
      cells[3] = -64;
      cells[4] = 28;
      cells = levelCells[15];
      cells[1] = 4;
      cells[2] = 8;
      cells = levelCells[16];
      cells[1] = 16;
      cells = levelCells[18];
      cells[0] = 1;
      cells = levelCells[19];
      cells[0] = 1;
      cells = levelCells[20];
      cells[1] = 20;
      cells = levelCells[21];
      cells[1] = 4;
      cells[2] = 32;
      cells = levelCells[22];
      cells[1] = 16;
      cells = levelCells[23];
      cells[0] = 1;
      cells = levelCells[24];
      cells[0] = 1;
      cells = levelCells[25];
      cells[0] = 1;
      cells = levelCells[27];
      cells[0] = 1;
      cells = levelCells[28];
      cells[1] = 20;
      cells[3] = 6;
      cells = levelCells[29];
      cells[0] = -128;
      cells[1] = 1;
      cells = levelCells[30];
      cells[1] = 68;
      cells[2] = -64;
      cells[4] = 100;
      cells[5] = 16;
      cells[6] = 1;
      cells = levelCells[32];
      cells[0] = 1;
      cells = levelCells[36];
      cells[0] = 1;
      cells = levelCells[37];
      cells[0] = 1;
      cells[1] = 16;
      cells = levelCells[38];
      cells[0] = -128;
      cells[1] = 1;
      cells = levelCells[39];
      cells[0] = -128;
      cells[1] = 1;
      cells = levelCells[40];
      cells[1] = 20;
      cells = levelCells[42];
      cells[1] = 16;
      cells = levelCells[44];
      cells[0] = 1;
      cells = levelCells[45];
      cells[0] = -128;
      cells[1] = 1;
      cells = levelCells[49];
      cells[1] = 20;
      cells = levelCells[51];
      cells[1] = 16;
      cells = levelCells[52];
      cells[1] = 64;
      cells = levelCells[53];
      cells[0] = 4;
      cells[1] = 64;
      cells = levelCells[54];
      cells[0] = 4;
      cells[1] = 64;
      cells = levelCells[56];
      cells[1] = -128;
      cells = levelCells[57];
      cells[0] = 1;
      cells = levelCells[58];
      cells[0] = 1;
      cells = levelCells[60];
      cells[0] = -128;
      cells[1] = 1;
      cells = levelCells[62];
      cells[1] = 16;
      cells = levelCells[64];
      cells[0] = 1;
      cells = levelCells[65];
      cells[0] = 16;
      cells[2] = 2;
      cells = levelCells[66];
      cells[0] = 1;
      cells = levelCells[68];
      cells[0] = 32;
      cells[2] = 2;
      cells = levelCells[69];
      cells[1] = -128;
      cells = levelCells[71];
      cells[0] = 1;
      cells = levelCells[73];
      cells[0] = 1;
      cells = levelCells[74];
      cells[0] = 1;
      cells = levelCells[76];
      cells[1] = 20;
      cells[5] = 6;
      cells = levelCells[78];
      cells[1] = 16;
      cells = levelCells[80];
      cells[1] = 16;
      changeState(75, false);
   }

   // state 16: the dark message panel inside the frame pushed by renderScreen, then pops that frame
   private static final void drawBackground() {
      drawBackMenu();
      popFrame();
   }

   // state 70: turns the wedge backdrop and grows it in over the first 16 frames
   private static final void scrollBackdrop() {
      ++backdropTick;
      if (progress < 16) {
         ++progress;
      }
   }
}
