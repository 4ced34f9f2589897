package unnamed;

import Main.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable
{
    private static int softKeyLeftCode = 0;
    private static int softKeyRightCode = 0;
    public static boolean busy = false;
    public int moveSpeed = 3;
    public int borderPadding = 3;
    private boolean animating;
    private int animStep;
    private Position animStartOffset;
    private Position animDelta;
    private Position animStartView;
    private Position animTargetView;
    private int lastKeyCode;
    private int holdStartTick;
    private int holdTicks;
    private boolean keyHeld;
    private long holdStartTime;
    private long lastFrameTime;
    public static boolean viewLocked;
    public static long lockTime;
    public Mission screenManager;
    public GameView board;
    private MIDlet midlet;
    public PacketWriter session;
    private long splashStartTime;
    public boolean splashVisible;
    public int splashPhase = 0;
    public boolean splashDone;
    public long phaseStartTime;
    public long pathTimeout = 500L;
    public long lastActionTime;
    public int pathState;
    public boolean initialized;
    public int targetVisible;
    public boolean autoPathing;
    private int frameCount;
    public Settlement pendingMove;
    public Position pendingFrom;
    public int pendingDirection;
    public boolean gameWon = false;
    public boolean abortRequested = false;
    public boolean pausedByUser = false;
    public long introTimer = 0L;
    public int turnEnded;
    public int targetIndex;
    // the last digits typed on the title screen, checked against the cheat codes
    private int[] cheatBuffer = new int["1977".length()];

  public GameCanvas(MIDlet vm)
  {
    try
    {
      // If any setting fails to read or parse, every assignment after it in this block is skipped.
      softKeyLeftCode = Integer.parseInt(Main.readString(283));
      softKeyRightCode = Integer.parseInt(Main.readString(284));
      GameView.screenWidth = Integer.parseInt(Main.readString(281));
      GameView.screenHeight = Integer.parseInt(Main.readString(282));
      GameView.fastMode = Main.readString(286).toLowerCase().equals("true");
      GameView.debugInfo = Main.readString(287).toLowerCase().equals("true");
    }
    catch (Exception localException) {}
    setFullScreenMode(true);
    Mission.init();
    this.splashStartTime = System.currentTimeMillis();
    this.splashVisible = true;
    this.splashDone = false;
    this.initialized = false;
    this.targetVisible = 0;
    // Small plain proportional font. fontHeight is 90% of its height: a height of 20 gives 18, and
    // the bottom bar is then 18*410/100 = 73.
    GameView.fontHeight = Font.getFont(32, 0, 8).getHeight() * 90 / 100;
    GameView.padding = 10;
    GameView.bottomBarHeight = GameView.fontHeight * 410 / 100;
    GameView.mapHeight = (GameView.screenHeight - GameView.bottomBarHeight - 10);
    GameView.mapWidth = (GameView.screenWidth - GameView.padding * 2);
    GameView.charWidth = Font.getFont(32, 0, 8).stringWidth("W");
    GameView.charsPerLine = (GameView.mapWidth / GameView.charWidth);
    this.midlet = vm;
    Main.display = Display.getDisplay(vm);
    GameView.splashImage = Main.loadImage(239);
    GameView.titleImage = Main.loadImage(242);
    Main.display.setCurrent(this);
    this.lastFrameTime = System.currentTimeMillis();
    Main.display.callSerially(this);
  }

  public void startGame()
  {
    Main.idle();
    Main.loadOptions();
    Main.playMusic(280);
    this.screenManager = new Mission(this);
    this.screenManager.goTo(0);
    this.board = new GameView(this);
    this.board.init();
    this.initialized = true;
    this.screenManager.board.cursorScreen = new Position(GameView.screenWidth / 2, 
      GameView.screenHeight / 2);
  }

  private void resetGameState()
  {
    Main.stopMusic(280);
    // Hints, gameMode and level 0 are reset here. pendingCount of 10 is needed before checkEvents
    // checks rules in single player.
    this.session = null;
    for (int i = 0; i < Mission.hintShown.length; i++) {
      Mission.hintShown[i] = false;
    }
    Main.saveOptions();
    Runtime.getRuntime().gc();
    Mission.gameMode = 0;
    this.screenManager.board.loadLevel(this.screenManager.board.getLevel(0), false, 
      null);
    this.screenManager.selected = this.screenManager.board.selectedSettlement;
    this.screenManager.pendingConfirm = true;
    this.screenManager.board.cursorScreen = new Position(GameView.screenWidth / 2, 
      GameView.screenHeight / 2);
    if (this.screenManager.board.settlements.size() > 0) {
      this.screenManager.board.centerOn(
        ((Settlement)this.screenManager.board.settlements.firstElement()).position, true);
    }
    updateView();
    this.screenManager.endReason = false;
    busy = false;
    this.screenManager.board.pendingCount = 10;
  }

  public void run()
  {
    long curTime = System.currentTimeMillis();
    // Pace frames to at least 100 ms apart. If 30 ms have passed since the last frame, sleep the
    // remaining 70 ms.
    if (curTime - this.lastFrameTime < 100L) {
      try {
        Thread.sleep(100L - (curTime - this.lastFrameTime));
      }
      catch (Exception localException2) {}
    }
    this.lastFrameTime = System.currentTimeMillis();
    // Key repeat. keyHeld is set only in modes 1 and 2. Once more than three frames have painted
    // and 500 ms have passed, the last key is fired again on each frame. paint sets holdStartTick
    // one below holdTicks, so the difference check passes only after a paint while the key is
    // held.
    if ((this.keyHeld) && (this.holdTicks > 3) && (this.holdStartTime + 500L < System.currentTimeMillis()) && 
      (this.holdTicks - this.holdStartTick > 0)) {
      keyPressed(this.lastKeyCode);
    }
    // The instanceof check also rejects a null session. A lastReceived of 0 means nothing has
    // arrived yet, so the 30 s silence timeout starts only after the first packet.
    if (((this.session instanceof PacketWriter)) && (this.session.lastReceived != 0L) && 
      (System.currentTimeMillis() - this.session.lastReceived > 30000L)) {
      resetGameStateAll();
      this.screenManager.goTo(32, null);
    }
    // Once 5 s have passed since introTimer, command 12 is sent on every frame while pausedByUser
    // stays true. Send failures are ignored.
    if ((this.pausedByUser) && (this.introTimer + 5000L <= System.currentTimeMillis())) {
      try {
        this.session.sendCommand(12, 0, null, false, false);
      } catch (IOException localIOException) {}
    }
    repaint();
    Main.display.callSerially(this);
  }

  public int mapKeyCode(int keyCode)
  {
    // Soft keys are checked first, so they win over any game action the device gives them.
    if (keyCode == softKeyLeftCode) {
      return 10;
    }
    if (keyCode == softKeyRightCode) {
      return 11;
    }
    try {
      // MIDP game actions: UP, DOWN, LEFT, RIGHT and FIRE map to 1, 2, 3, 4 and 9. getGameAction
      // may throw for a key code it does not know, which falls through to the keypad table.
      switch (getGameAction(keyCode)) {
      case 1:
        return 1;
      case 6:
        return 2;
      case 2:
        return 3;
      case 5:
        return 4;
      case 8:
        return 9;
      }
    } catch (Exception localException) {}
    // Keypad fallback by character code: '2','8','4','6' are the four directions, '5' is fire,
    // '1','3','7','9' give 6, 5, 8 and 7, '0' gives 12, '*' gives 13 and '#' gives 14. Any other
    // key gives -1.
    switch (keyCode) {
    case 49:
      return 6;
    case 50:
      return 1;
    case 51:
      return 5;
    case 52:
      return 3;
    case 48:
      return 12;
    case 53:
      return 9;
    case 54:
      return 4;
    case 55:
      return 8;
    case 56:
      return 2;
    case 57:
      return 7;
    case 42:
      return 13;
    case 35:
      return 14;
    }
    return -1;
  }

  public void keyPressed(int keyCode)
  {
    if (!this.initialized) {
      return;
    }
    this.lastKeyCode = keyCode;
    int action = mapKeyCode(this.lastKeyCode);
    // Fire during a unit's move in modes 1 and 2 only asks the board to cancel. It returns before
    // the busy check, so it still works while busy.
    if ((this.screenManager.board.activeUnit != null) && (action == 9) && 
      ((this.screenManager.mode == 1) || (this.screenManager.mode == 2))) {
      this.screenManager.board.cancelRequested = true;
      return;
    }
    // While busy, input is ignored except in modes 0 and 8, and in mode 6 when gameMode is 0.
    if (((this.screenManager.mode != 0) && (this.screenManager.mode != 8)) && (busy) && 
      ((this.screenManager.mode != 6) || (Mission.gameMode != 0))) {
      return;
    }
    if (Notifier.pendingPrompt) {
      Notifier.pendingPrompt = false;
      this.screenManager.board.viewDirty = true;
      this.screenManager.board.mapDirty = true;
    }
    if ((!this.keyHeld) && ((this.screenManager.mode == 1) || (this.screenManager.mode == 2))) {
      this.holdTicks = 0;
      this.holdStartTime = System.currentTimeMillis();
      this.keyHeld = true;
    }
    if (this.screenManager.mode == 0) {
      // The cheat digits are recorded before the 100 ms throttle below, so typing fast does not
      // drop digits.
      if (keyCode == 49) {
        loadCheatDigit(1);
      } else if (keyCode == 55) {
        loadCheatDigit(7);
      } else if (keyCode == 51) {
        loadCheatDigit(3);
      } else if (keyCode == 57) {
        loadCheatDigit(9);
      }
    }

    // Drop any action that comes within 100 ms of the last accepted one. If an action is accepted
    // at t=1000, one at t=1050 is ignored and one at t=1100 is accepted.
    if (this.lastActionTime + 100L > System.currentTimeMillis()) {
      return;
    }
    this.lastActionTime = System.currentTimeMillis();
    try
    {
      if (this.screenManager.mode == 8) {
        if (Mission.gameMode == 0) {
          this.screenManager.showMenu(false);
          return;
        }
        this.session.sendCommand(12, 0, null, false, true);
        this.abortRequested = true;
        return;
      }
      if (((action == 10) || (action == 13)) && 
        ((this.screenManager.mode == 1) || (this.screenManager.mode == 2))) {
        this.screenManager.showMenu(true);
        return;
      }
      if (((this.screenManager.mode == 3) || (this.screenManager.mode == 4) || 
        (this.screenManager.mode == 5)) && 
        (action == 1)) {
        this.board.infoPanel.scrollUp();
        return;
      }
      if (((this.screenManager.mode == 3) || (this.screenManager.mode == 4) || 
        (this.screenManager.mode == 5)) && 
        (action == 2)) {
        this.board.infoPanel.scrollDown();
        return;
      }
      // Mode 3 is listed and then excluded, so only modes 4 and 5 reach this branch. If the
      // selected settlement is not in the list, listIndex stays 0.
      if (((this.screenManager.mode == 3) || (this.screenManager.mode == 4) || 
        (this.screenManager.mode == 5)) && 
        (this.screenManager.mode != 3) && ((action == 14) || (action == 11))) {
        this.screenManager.listIndex = 0;
        for (int i = 0; i < this.screenManager.board.settlements.size(); i++) {
          if (this.screenManager.board.selectedSettlement.id == 
            ((Settlement)this.screenManager.board.settlements.elementAt(i)).id) {
            this.screenManager.listIndex = i;
            break;
          }
        }
        Main.playSound(274, 1, false);
        this.screenManager.goTo(3);
        if (Main.optionFlags[Main.OTHER_OPTION]) {
          this.screenManager.board.showMessage(Main.readStringArray(219), null, false);
        }
        this.board.infoPanel.reset();
        return;
      }
      switch (this.screenManager.mode)
      {
      case 0:
        if (action == 1) {
          if (this.screenManager.screen != 9) {
            this.screenManager.scrollUp();
          }
          return;
        }
        if (action == 2) {
          if (this.screenManager.screen != 9) {
            this.screenManager.scrollDown();
          }
          return;
        }
        if (action == 9) {
          Main.playSound(274, 1, true);
          // Screens below 21 are local menus. Screens 21 and up go to handleMenuAction, which
          // sends commands through the session.
          if (this.screenManager.screen < 21) {
            handleSoftKey(true, false);
          } else if ("".equals(this.screenManager.playerName)) {
            handleMenuAction(0);
          } else {
            handleMenuAction(2);
          }
          return;
        }
        if ((action == 14) || (action == 11)) {
          Main.playSound(274, 1, true);
          if (this.screenManager.screen < 21) {
            handleSoftKey(true, false);
          } else {
            handleMenuAction(0);
          }
          return;
        }
        if ((action == 13) || (action == 10)) {
          // Left soft key or '*' on the title screen also clears the cheat buffer.
          for (int i = 0; i < this.cheatBuffer.length; i++) {
            this.cheatBuffer[i] = 0;
          }
          Main.playSound(274, 1, true);
          if (this.screenManager.screen < 21) {
            handleSoftKey(false, false);
          } else {
            handleMenuAction(1);
          }
          return;
        }
        return;
      case 1:
      case 2:
        switch (mapKeyCode(keyCode)) {
        case 14:
          Main.playSound(274, 1, false);
          saveCursor();
          this.screenManager.selected = this.screenManager.board.selectedSettlement;
          this.screenManager.goTo(4);
          if (Main.optionFlags[Main.OTHER_OPTION]) {
            this.screenManager.board.showMessage(new String[] { Main.readString(111), Main.readString(112), Main.readString(113) }, 
              null, false);
          }
          this.board.showSelection();
          this.board.infoPanel.reset();
          return;
        case 12:
          Main.playSound(274, 1, false);
          restartLevel();
          return;
        case 9:
          if (!viewLocked) {
            selectAt(this.screenManager.mode == 2);
          }
          return;
        case 11:
          // Find the selected settlement's index, then step to the next one and wrap to 0 after
          // the last. If it is not found, the previous listIndex is used.
          for (int i = 0; i < this.screenManager.board.settlements.size(); i++) {
            if (((Settlement)this.screenManager.board.settlements.elementAt(i)).id == 
              this.screenManager.board.selectedSettlement.id) {
              this.screenManager.listIndex = i;
              break;
            }
          }
          if (this.screenManager.listIndex < this.screenManager.board.settlements.size() - 1) {
            this.screenManager.listIndex += 1;
          } else {
            this.screenManager.listIndex = 0;
          }
          this.screenManager.selected = 
            ((Settlement)this.screenManager.board.settlements.elementAt(this.screenManager.listIndex));
          this.screenManager.board.selectUnit(this.screenManager.selected);
          ensureSelectionValid();
          this.screenManager.board.refreshBoard();
          centerOn(this.screenManager.board.selectedSettlement.position);
          if ((Main.optionFlags[Main.OTHER_OPTION]) && 
            (!Mission.hintShown[1])) {
            this.screenManager.triggerEvent((byte)1);
          }
          return;
        default:
          moveCursor(mapKeyCode(keyCode));
          return;
        }
      case 3:
        // Returns false only when there are no settlements. It also pulls listIndex back onto the
        // last entry.
        if (!ensureSelectionValid()) {
          return;
        }
        switch (mapKeyCode(keyCode)) {
        case 3:
          if (this.screenManager.listIndex > 0) {
            this.screenManager.listIndex -= 1;
            Main.playSound(273, 1, false);
          }
          this.screenManager.selected = 
            ((Settlement)this.screenManager.board.settlements.elementAt(this.screenManager.listIndex));
          this.screenManager.board.selectUnit(this.screenManager.selected);
          this.board.infoPanel.reset();
          this.screenManager.goTo(3);
          return;
        case 4:
          if (this.screenManager.listIndex < this.screenManager.board.settlements.size() - 1) {
            this.screenManager.listIndex += 1;
            Main.playSound(273, 1, false);
            this.screenManager.selected = 
              ((Settlement)this.screenManager.board.settlements.elementAt(this.screenManager.listIndex));
            this.screenManager.board.selectUnit(this.screenManager.selected);
          }
          ensureSelectionValid();
          this.board.infoPanel.reset();
          this.screenManager.goTo(3);
          return;
        case 5:
          // Advancing and levelling are allowed only while actionsUsed is below the maximum. In
          // gameMode 1 the same action goes to the session, and the last flag tells the two
          // actions apart.
          if (this.screenManager.selected.actionsUsed < this.screenManager.selected.getMaxActions()) {
            this.screenManager.selected.advance();
            if (Mission.gameMode == 1) {
              this.session.sendUnitAction(3, this.screenManager.selected.id, 0, false);
            }
            Main.playSound(274, 1, false);
          }
          this.board.infoPanel.reset();
          return;
        case 6:
          if (this.screenManager.selected.actionsUsed < this.screenManager.selected.getMaxActions()) {
            this.screenManager.selected.levelUp();
            if (Mission.gameMode == 1) {
              this.session.sendUnitAction(3, this.screenManager.selected.id, 0, true);
            }
            Main.playSound(274, 1, false);
          }
          this.board.infoPanel.reset();
          return;
        case 9:
        case 10:
        case 13:
          Main.playSound(274, 1, false);
          centerOn(this.screenManager.board.selectedSettlement.position);
          this.board.hidePanel();
          this.screenManager.board.refreshBoard();
          updateTargetHighlight();
          this.screenManager.goTo(1);
          return;
        case 11:
        case 14:
          Main.playSound(274, 1, false);
          restoreCursor();
          this.board.hidePanel();
          this.screenManager.board.refreshBoard();
          updateTargetHighlight();
          this.screenManager.goTo(1);
          return;
        default:
          return;
        }
      case 4:
      case 5:
        if ((action == 9) && (this.screenManager.mode == 4)) {
          if (this.screenManager.board.selectedSettlement.queue.size() > 0) {
            Main.playSound(274, 1, false);
            MapObject brainQ = 
              (MapObject)this.screenManager.selected.queue.elementAt(this.screenManager.selected.orderIndex);
            // What fire does depends on the order at orderIndex. Type 2 level 1 spends its hp,
            // type 2 level 2 removes it from the queue, and any other order switches to mode 2 to
            // pick a target.
            if ((brainQ.type == 2) && (brainQ.level == 1)) {
              this.screenManager.selected.spend(brainQ.hp);
              if (Mission.gameMode == 1) {
                this.session.sendUnitAction(5, this.screenManager.selected.id, brainQ.hp, false);
              }
              this.board.infoPanel.reset();
            } else if ((brainQ.type == 2) && (brainQ.level == 2)) {
              if (this.screenManager.board.selectedSettlement.queue.size() > 0) {
                if (Mission.gameMode == 1) {
                  this.session.sendUnitAction(4, this.screenManager.board.selectedSettlement.id, 
                    this.screenManager.board.selectedSettlement.orderIndex, true);
                }
                this.screenManager.board.selectedSettlement.removeCurrent(this.screenManager.board);
              }
              this.board.infoPanel.reset();
            } else {
              restoreCursor();
              this.board.hidePanel();
              this.screenManager.goTo(2);
              if ((Main.optionFlags[Main.OTHER_OPTION]) && 
                (!Mission.hintShown[4])) {
                this.screenManager.triggerEvent((byte)4);
              }
            }
          }
        } else if (((action == 10) || (action == 13) || (action == 9)) && 
          (this.screenManager.mode == 5)) {
          Main.playSound(274, 1, false);
          if (this.screenManager.selectedObject != null) {
            if (Mission.gameMode == 1) {
              this.session.sendUnitAction(4, this.screenManager.board.selectedSettlement.id, 
                this.screenManager.selectedObject.id, false);
            }
            this.screenManager.board.selectedSettlement.enqueue(this.screenManager.board, 
              this.screenManager.selectedObject);
            // After enqueuing, rebuild the option list and restart at index 0. An empty list
            // leaves nothing selected, so a second confirm enqueues nothing.
            this.screenManager.board.buildOptionList(this.screenManager.pathList, 
              this.screenManager.board.selectedSettlement.position, true, true);
            this.screenManager.pathIndex = 0;
            if (this.screenManager.pathList.size() == 0) {
              this.screenManager.selectedObject = null;
            } else {
              this.screenManager.selectedObject = 
                ((MapObject)this.screenManager.pathList.elementAt(this.screenManager.pathIndex));
            }
          }
          this.screenManager.goTo(5);
          this.board.infoPanel.reset();
        } else if (action == 6) {
          Main.playSound(274, 1, false);
          if (this.screenManager.mode == 4) {
            this.screenManager.board.buildOptionList(this.screenManager.pathList, 
              this.screenManager.board.selectedSettlement.position, true, true);
            this.screenManager.pathIndex = 0;
            if (this.screenManager.pathList.size() == 0) {
              this.screenManager.selectedObject = null;
            } else {
              this.screenManager.selectedObject = 
                ((MapObject)this.screenManager.pathList.elementAt(this.screenManager.pathIndex));
            }
            this.screenManager.goTo(5);
            if (Main.optionFlags[Main.OTHER_OPTION]) {
              this.screenManager.board.showMessage(new String[] { Main.readString(114), Main.readString(115) }, 
                null, false);
            }
          } else {
            this.screenManager.goTo(4);
            if (Main.optionFlags[Main.OTHER_OPTION]) {
              this.screenManager.board.showMessage(new String[] { Main.readString(111), Main.readString(112), Main.readString(113) }, 
                null, false);
            }
          }
          this.board.infoPanel.reset();
        } else if (action == 3) {
          if (this.screenManager.mode == 4) {
            if (this.screenManager.board.selectedSettlement.orderIndex > 0) {
              this.screenManager.board.selectedSettlement.orderIndex -= 1;
              Main.playSound(273, 1, false);
              this.board.infoPanel.reset();
            }
          }
          else
          {
            if (this.screenManager.pathIndex > 0) {
              this.screenManager.pathIndex -= 1;
              this.screenManager.selectedObject = 
                ((MapObject)this.screenManager.pathList.elementAt(this.screenManager.pathIndex));
              Main.playSound(273, 1, false);
              this.board.infoPanel.reset();
            }
          }
        } else if (action == 4) {
          if (this.screenManager.mode == 4) {
            if (this.screenManager.board.selectedSettlement.orderIndex < 
              this.screenManager.board.selectedSettlement.queue.size() - 1) {
              this.screenManager.board.selectedSettlement.orderIndex += 1;
              Main.playSound(273, 1, false);
              this.board.infoPanel.reset();
            }
          }
          else
          {
            if (this.screenManager.pathIndex < this.screenManager.pathList.size() - 1) {
              this.screenManager.pathIndex += 1;
              this.screenManager.selectedObject = 
                ((MapObject)this.screenManager.pathList.elementAt(this.screenManager.pathIndex));
              Main.playSound(273, 1, false);
              this.board.infoPanel.reset();
            }
          }
        } else if (((this.screenManager.mode == 4) && ((action == 10) || (action == 13) || (action == 12))))
        {
          Main.playSound(274, 1, false);
          if (this.screenManager.board.selectedSettlement.queue.size() > 0) {
            if (Mission.gameMode == 1) {
              this.session.sendUnitAction(4, this.screenManager.board.selectedSettlement.id, 
                this.screenManager.board.selectedSettlement.orderIndex, true);
            }
            this.screenManager.board.selectedSettlement.removeCurrent(this.screenManager.board);
          }
          this.screenManager.goTo(4);
          this.board.infoPanel.reset();
        }
        return;
      case 6:
        switch (mapKeyCode(keyCode))
        {
        case 12:
          if (Mission.gameMode == 0) {
            return;
          }
          if (Mission.gameMode == 1) {
            return;
          }
          return;
        case 11:
        case 14:
          if (Mission.gameMode == 0) {
            this.autoPathing = false;
          }
          return;
        default:
          return;
        }
      default:
        return;
      }
    } catch (IOException localIOException) {
      return;
    }
  }

  public void keyReleased(int keyCode) {
    if (!this.initialized) {
      return;
    }
    this.keyHeld = false;
  }

  private void moveCursor(int action) {
    // The cursor moves in half-tile steps of 2. If the step takes it off screen, the camera moves
    // 4 the same way and the cursor moves 2 more, so it keeps its screen position. With cursorX 10
    // and camera 6 (relative 4), the first step gives 8 (relative 2). If that is off screen, the
    // camera goes to 2 and the cursor to 6, and the relative position is 4 again.
    int oldX = this.screenManager.board.cameraRow;
    int oldY = this.screenManager.board.cameraCol;
    int dx = 2, dy = 2;
    if (action == 1) {
      scrollView(-dx, -dx);
      if (isOutOfBounds()) {
        this.screenManager.board.cameraRow -= 4;
        this.screenManager.board.cameraCol -= 4;
        scrollView(-(4 - dy), -(4 - dy));
      }
    } else if (action == 3) {
      scrollView(-dx, dx);
      if (isOutOfBounds()) {
        this.screenManager.board.cameraRow -= 4;
        this.screenManager.board.cameraCol += 4;
        scrollView(-(4 - dy), 4 - dy);
      }
    } else if (action == 4) {
      scrollView(dx, -dx);
      if (isOutOfBounds()) {
        this.screenManager.board.cameraRow += 4;
        this.screenManager.board.cameraCol -= 4;
        scrollView(4 - dy, -(4 - dy));
      }
    } else if (action == 2) {
      scrollView(dx, dx);
      if (isOutOfBounds()) {
        this.screenManager.board.cameraCol += 4;
        this.screenManager.board.cameraRow += 4;
        scrollView(4 - dy, 4 - dy);
      }
    } else if (action == 5) {
      scrollView(0, -dx);
      if (isOutOfBounds()) {
        this.screenManager.board.cameraCol -= 4;
        scrollView(0, -2);
      }
    } else if (action == 6) {
      scrollView(-dx, 0);
      if (isOutOfBounds()) {
        this.screenManager.board.cameraRow -= 4;
        scrollView(-2, 0);
      }
    } else if (action == 7) {
      scrollView(dx, 0);
      if (isOutOfBounds()) {
        this.screenManager.board.cameraRow += 4;
        scrollView(2, 0);
      }
    } else if (action == 8) {
      scrollView(0, dx);
      if (isOutOfBounds()) {
        this.screenManager.board.cameraCol += 4;
        scrollView(0, 2);
      }
    }
    // Redraw only when the camera actually moved.
    if ((oldX != this.screenManager.board.cameraRow) || (oldY != this.screenManager.board.cameraCol)) {
      this.screenManager.board.mapDirty = true;
      this.screenManager.board.viewDirty = true;
    }
    updateTargetHighlight();
  }
  private boolean isOutOfBounds() {
    int minX = 0;
    int minY = 0;

    int maxX = GameView.screenWidth;
    int maxY = GameView.screenHeight;
    Position pixel = new Position(this.screenManager.board.cursorX - this.screenManager.board.cameraRow, 
      this.screenManager.board.cursorY - this.screenManager.board.cameraCol);
    Position cursor = new Position();

    GameView.tileToScreen(pixel, cursor);

    // A cursor exactly on a screen edge counts as out of bounds.
    return (cursor.x <= minX) || (cursor.y <= minY) || (cursor
      .x >= maxX) || (cursor.y >= maxY);
  }

  private void updateView() {
    GameView.tileToScreen(
      new Position(this.screenManager.board.cursorX - this.screenManager.board.cameraRow, 
      this.screenManager.board.cursorY - this.screenManager.board.cameraCol), 
      this.screenManager.board.cursorScreen);
  }

  public void updateTargetHighlight() {
    int u = this.screenManager.board.cursorX;
    int r = this.screenManager.board.cursorY;
    this.targetVisible = 0;
    this.turnEnded = -1;
    this.targetIndex = -1;
    // the cursor moves in half tiles; only even positions lie on a tile
    if (((u | r) & 0x1) != 0) {
      return;
    }
    int col = u >> 1;
    int row = r >> 1;
    Position tile = new Position(col, row);
    if ((this.screenManager.board.selectedSettlement.queue.size() > 0) && 
      (this.screenManager.board.selectedSettlement.isAttackable(tile))) {
      MapObject brainQ = 
        (MapObject)this.screenManager.board.selectedSettlement.queue.elementAt(
        this.screenManager.board.selectedSettlement.orderIndex);
      Settlement target = this.screenManager.board.getUnitAt(tile);
      // A level-0 order highlights an empty tile or one whose unit has no health left and is not
      // finished.
      if ((brainQ.level == 0) && 
        ((target == null) || ((target.health <= 0) && (!target.finished)))) {
        this.targetVisible = 1;
      }
      if ((target != null) && (target.team != 0) && 
        ((this.screenManager.board.checkOccupancy(this.screenManager.board.selectedSettlement.position.x, 
        this.screenManager.board.selectedSettlement.position.y, tile.x, tile.y)) || (brainQ.level == 0)))
      {
        int distance = Position.isqrt(tile
          .distanceSquared(this.screenManager.board.selectedSettlement.position));
        this.targetIndex = brainQ.remainingHp(distance);
        // The shown value is capped by remainingHp at the current distance. flashOn is passed as 1
        // or 0.
        this.turnEnded = Math.min(this.targetIndex, 
          brainQ.computeDamage(this.screenManager.board.selectedSettlement.speed2, target.speed2, 
          this.screenManager.board.flashOn ? 1 : 0));
        this.targetVisible = 1;
      }
    }
    updateView();
  }

  private void scrollView(int dx, int dy) {
    Position mapSize = new Position(this.screenManager.board.cursorX + dx, this.screenManager.board.cursorY + dy);
    int signX = dx < 0 ? -1 : dx == 0 ? 0 : 1;
    int signY = dy < 0 ? -1 : dy == 0 ? 0 : 1;
    // The cursor is clamped to 0..viewCols*2-2, the half-tile coordinate of the last tile. Only
    // one axis is clamped per call, in the order of the checks below.
    int maxX = this.screenManager.board.viewCols * 2 - 2;
    int maxY = this.screenManager.board.viewRows * 2 - 2;
    int minX = 0;
    int minY = 0;

    // An overshoot on one axis is taken off the other axis's step too, so diagonals stay diagonal.
    // With maxX 20, cursorX 19 and a step of (+2,+2), x becomes 20 and y moves only +1.
    if (mapSize.x > maxX) {
      this.screenManager.board.cursorX = maxX;
      this.screenManager.board.cursorY += dy;
      this.screenManager.board.cursorY -= (mapSize.x - maxX) * signY;
    } else if (mapSize.y > maxY) {
      this.screenManager.board.cursorX += dx;
      this.screenManager.board.cursorX -= (mapSize.y - maxY) * signX;
      this.screenManager.board.cursorY = maxY;
    } else if (mapSize.x < minX) {
      this.screenManager.board.cursorX = minX;
      this.screenManager.board.cursorY += dy;
      this.screenManager.board.cursorY -= (minX - mapSize.x) * signY;
    } else if (mapSize.y < minY) {
      this.screenManager.board.cursorX += dx;
      this.screenManager.board.cursorX -= (minY - mapSize.y) * signX;
      this.screenManager.board.cursorY = minX;
    } else {
      this.screenManager.board.cursorX = mapSize.x;
      this.screenManager.board.cursorY = mapSize.y;
    }
  }

  private void handleSoftKey(boolean left, boolean fromMenu)
  {
    switch (this.screenManager.screen) {
    case 0:
      if (left) {
        if (this.screenManager.cursor == 0) {
          this.screenManager.goTo(18, null);
        } else if (this.screenManager.cursor == 1) {
          // A session is created only if none exists. If creation or start throws, the screen does
          // not change.
          if (this.session == null) {
            try {
              this.session = new PacketWriter(this);
              this.session.start();
              this.screenManager.goTo(21, null);
              this.screenManager.transition = true;
            }
            catch (Exception localException) {}
          }
        }
      } else {
        this.screenManager.goTo(-1, null);
      }
      break;
    case 18:
    {
      String selected = this.screenManager.items[this.screenManager.cursor].toLowerCase();
      // Difficulty is chosen by comparing lower-cased menu labels. If nothing matches, the
      // previous difficulty is kept.
      if (left) {
        if (selected.equals(Main.readString(133).toLowerCase())) {
          Mission.difficulty = 0;
        }
        else if (selected.equals(Main.readString(134).toLowerCase())) {
          Mission.difficulty = 1;
        }
        else if (selected.equals(Main.readString(135).toLowerCase())) {
          Mission.difficulty = 2;
        }
        resetGameState();
        this.screenManager.goTo(15, null);
      } else {
        this.screenManager.goTo(0, null);
      }
      break;
    }
    case 1:
      this.screenManager.goTo(this.screenManager.previousScreen, Main.readString(16));
      break;
    case 14:
      this.screenManager.goTo(this.screenManager.previousScreen, Main.readString(20));
      break;
    case 3:
      this.screenManager.goTo(this.screenManager.previousScreen, Main.readString(22));
      break;
    case 16:
      resetGameStateAll();
      this.screenManager.goTo(-1, null);
      break;
    case 15:
      // In gameMode 1 the next mode depends on pendingConfirm. In single player, a finished level
      // goes to mode 8.
      this.screenManager.board.gameState = this.screenManager.board.statusCode;
      if (Mission.gameMode == 1) {
        if (this.screenManager.pendingConfirm) {
          this.screenManager.goTo(1);
        }
        else {
          this.screenManager.goTo(6);
        }
      } else if (!this.screenManager.board.levelActive) {
        this.screenManager.goTo(8);
      } else {
        this.screenManager.goTo(1);
      }
      break;
    case 17:
      // The right key turns hints off for good and saves the option.
      if (!left) {
        Main.optionFlags[Main.OTHER_OPTION] = false;
        Main.saveOptions();
      }
      this.screenManager.goTo(this.screenManager.nextMode);
      if ((this.screenManager.mode != 1) && (this.screenManager.mode != 2)) {
        this.board.infoPanel.reset();
      }
      break;
    case -1:
    {
      String selected = this.screenManager.items[this.screenManager.cursor];
      if (left) {
        if (selected.equals(Main.readString(12))) {
          if (this.screenManager.hasSave) {
            this.screenManager.goTo(0, this.screenManager.screen, Main.readStringArray(184));
          } else {
            resetGameStateAll();
            this.screenManager.goTo(0, null);
          }
        } else if (selected.equals(Main.readString(21))) {
          this.screenManager.goTo(12, null);
        } else if (selected.equals(Main.readString(18))) {
          this.screenManager.goTo(11, null);
        } else if (selected.equals(Main.readString(17))) {
          this.screenManager.goTo(2, null);
        } else if (selected.equals(Main.readString(19))) {
          this.screenManager.goTo(13, null);
        } else if (selected.equals(Main.readString(7))) {
          loadState(0);
        } else if (selected.equals(Main.readString(13))) {
          this.screenManager.goTo(10, this.screenManager.screen, Main.readStringArray(185));
        }
      } else if (this.screenManager.hasSave) {
        Main.stopMusic(280);
        if ((this.screenManager.returnMode == 1) || 
          (this.screenManager.returnMode == 2)) {
          this.board.hidePanel();
        }
        this.screenManager.goTo(this.screenManager.returnMode);
      }
      break;
    }
    case 2:
      if (left)
      {
        // cursor indexes optionFlags directly. Turning hints back on resets every hint so they
        // show again.
        Main.optionFlags[this.screenManager.cursor] = (!Main.optionFlags[this.screenManager.cursor]);
        if (this.screenManager.cursor == Main.MUSIC_OPTION) {
          if (Main.optionFlags[Main.MUSIC_OPTION]) {
            Main.playMusic(280);
          } else {
            Main.stopMusic(280);
          }
        }
        if ((this.screenManager.cursor == Main.OTHER_OPTION) && 
          (Main.optionFlags[Main.OTHER_OPTION])) {
          for (int i = 0; i < Mission.hintShown.length; i++) {
            Mission.hintShown[i] = false;
          }
        }
        Main.saveOptions();
      } else {
        this.screenManager.goTo(-1, null);
      }

      break;
    case 12:
    case 11:
      if (left) {
        if (this.screenManager.screen == 12) {
          if (!Mission.slotEmpty[this.screenManager.cursor]) {
            loadState(Mission.slotIds[this.screenManager.cursor]);
          }
        }
        else if (this.screenManager.board.levelActive) {
          Mission.slotNames[Mission.slotIds[this.screenManager.cursor]] = 
            Main.getTimestamp();
          Mission.slotDirty[Mission.slotIds[this.screenManager.cursor]] = 0;
          saveState(Mission.slotIds[this.screenManager.cursor]);
          this.screenManager.items[this.screenManager.cursor] = 
            Mission.slotNames[Mission.slotIds[this.screenManager.cursor]];
        }
      } else {
        this.screenManager.goTo(-1, null);
      }

      break;
    case 13:
      if (left) {
        if (this.screenManager.cursor == 1) {
          this.screenManager.goTo(1, null);
        } else if (this.screenManager.cursor == 0) {
          this.screenManager.goTo(3, null);
        } else if (this.screenManager.cursor == 2) {
          this.screenManager.goTo(14, null);
        }
      } else
        this.screenManager.goTo(-1, null);
      break;
    case 9:
      if (left) {
        // exitAction 10 ends the MIDlet. 0 resets all game state before going to the title screen.
        if (this.screenManager.exitAction != 10) {
          if (this.screenManager.exitAction == 0) {
            resetGameStateAll();
          }
          this.screenManager.goTo(this.screenManager.exitAction, null);
        } else {
          this.midlet.notifyDestroyed();
        }
      } else {
        this.screenManager.goTo(this.screenManager.cancelScreen, null);
      }
      break;
    default:
      break;
    }
  }

  private void handleMenuAction(int action) {
    // Input is ignored during a transition. Every exception is swallowed, so a failed send leaves
    // the screen unchanged.
    if (this.screenManager.transition) return;
    try
    {
      switch (this.screenManager.screen) {
      case 21:
        if (action == 0) {
          if (this.screenManager.cursor == 0) {
            this.session.sendCommand(1, 0, null, false, true);
          } else if (this.screenManager.cursor == 1) {
            Main.loadProfile();
            if (Mission.loadedSlot == -1) {
              Main.display.setCurrent(new NameInputBox(this));
            } else {
              this.session.sendCommand(2, Mission.loadedSlot, null, false, true);
            }
          } else if (this.screenManager.cursor == 2) {
            Main.display.setCurrent(new NameInputBox(this));
          } else if (this.screenManager.cursor == 3) {
            resetGameStateAll();
            this.screenManager.goTo(-1, null);
          }
        }
        break;
      case 22:
        if (action == 0) {
          this.screenManager.goTo(21, null);
        }
        break;
      case 31:
        if (action != 1) {
          Main.display.setCurrent(new NameInputBox(this));
        }
        break;
      case 30:
        if ((action == 0) || 
          (action == 2)) {
          return;
        }
        if (action == 1) {
          this.session.sendCommand(9, 0, null, false, true);
          this.session.sendCommand(12, 0, null, false, true);
          this.abortRequested = true;
          this.gameWon = true;
        }
        break;
      case 28:
        if (action == 0) {
          if (this.screenManager.count > 0) {
            this.screenManager.saveId = this.screenManager.saveIds[this.screenManager.cursor];
            this.session.sendCommand(6, this.screenManager.saveId, null, false, true);
            this.screenManager.pendingConfirm = true;
          }
        } else if (action == 2) {
          return;
        }
        else if (action == 1) {
          this.session.sendCommand(12, 0, null, false, true);
          this.abortRequested = true;
        }
        break;
      case 32:
        if (action == 1) return;
        this.screenManager.goTo(-1, null);
        break;
      case 25:
        if (action == 2)
        {
          if (this.screenManager.count > 0) {
            this.abortRequested = false;
            this.pausedByUser = false;
            this.session.sendCommand(4, 
              this.screenManager.gameIds[this.screenManager.cursor], null, false, true);
            this.screenManager.pendingConfirm = false;
          }
        } else if (action == 0) {
          this.abortRequested = false;
          this.pausedByUser = false;
          this.session.sendCommand(5, 0, null, false, true);
        } else if (action == 1) {
          resetGameStateAll();
          this.screenManager.goTo(-1, null);
        }
        break;
      case 26:
        if (action == 0) {
          if (this.screenManager.pendingConfirm) {
            return;
          }
          this.session.sendCommand(8, this.screenManager.slotNumber, null, false, false);
          this.screenManager.goTo(30, null);
        }
        else if (action == 2) return;
        // Action 0 ends up here too and breaks. Only action 1 goes on.
        if (action != 1) break;
        if (this.screenManager.pendingConfirm) {
          this.session.sendCommand(7, 0, null, false, true);
          this.session.sendCommand(5, 0, null, false, true);
        } else {
          this.session.sendCommand(12, 0, null, false, true);
          this.abortRequested = true;
        }
        break;
      case 29:
        if (action == 0) {
          this.session.sendCommand(10, 
            this.screenManager.levelId, 
            null, 
            false, true);
          this.session.sendCommand(13, this.screenManager.saveId, null, false, true);
        } else if (action == 1) {
          this.session.sendCommand(11, 0, null, false, false);
          this.screenManager.goTo(26, null);
        }
        break;
      default:
        break;
      }
    } catch (Exception localException) {
    }
  }

  public void paint(Graphics g) {
    // startGame runs from paint, once, on the first frame after the splash ends. initialized then
    // stops it running again and lets key input through.
    if ((this.splashDone) && (!this.initialized)) {
      startGame();
    }
    // Splash sequence: phase 0 shows titleImage until 2 s after construction. Phase 1 draws
    // splashImage once, releases both images and restarts the 2 s timer. After that the menu is
    // shown.
    if ((!this.splashDone) && (GameView.splashImage != null)) {
      g.setColor(16777215);
      g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
      if (this.splashPhase == 0) {
        // Anchor 20 is TOP|LEFT, so (screen - image) >> 1 centres the image. Subtraction binds
        // tighter than the shift: a 240-pixel screen and a 200-pixel image give 20.
        g.drawImage(GameView.titleImage, GameView.screenWidth - GameView.titleImage.getWidth() >> 1, 
          GameView.screenHeight - GameView.titleImage.getHeight() >> 1, 20);
        this.splashVisible = true;
      } else {
        g.setColor(0);
        g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
        g.drawImage(GameView.splashImage, 
          GameView.screenWidth - GameView.splashImage.getWidth() >> 1, 
          GameView.screenHeight - GameView.splashImage.getHeight() >> 1, 20);
        this.splashStartTime = System.currentTimeMillis();
        this.splashVisible = true;
        GameView.splashImage = null;
        GameView.titleImage = null;
        this.splashDone = true;
      }
    }
    if ((this.splashVisible) && (this.splashStartTime + 2000L < System.currentTimeMillis())) {
      if (this.splashPhase == 0) {
        this.splashPhase += 1;
      } else {
        this.splashVisible = false;
        if (this.screenManager != null) this.screenManager.showMenu(false);
      }
    }
    if (this.screenManager != null) {
      synchronized (Mission.stateLock) {
        if (this.screenManager.mode == 6) {
          if (Mission.gameMode == 0) {
            // frameCount is reset by restartLevel, so auto-moves wait until at least two frames
            // have painted.
            if ((!viewLocked) && (this.frameCount > 1)) {
              autoMove();
            }
          }
          else if ((this.pendingMove != null) && (stepPath(this.pendingMove, this.pendingFrom, this.pendingDirection))) {
            this.session.flushPending();
          }
        }

        this.screenManager.update();
        if ((this.screenManager.mode == 1) || (this.screenManager.mode == 2)) {
          if (this.animating) stepAnimation();
          updateTargetHighlight();
        }
        if ((!busy) && (this.screenManager.board.levelActive) && 
          (Main.optionFlags[Main.OTHER_OPTION]) && (this.screenManager.mode != 0)) {
          // The hint checks form an else-if chain, so at most one hint is considered per frame, in
          // this order.
          if ((!Mission.hintShown[5]) && 
            (this.screenManager.board.selectedSettlement.movePoints < 2)) {
            this.screenManager.triggerEvent((byte)5);
          } else if (!Mission.hintShown[3]) {
            // Squared distances are compared, so no square root is needed; a vision range of 3
            // covers a squared distance of 9.
            int range = this.screenManager.board.selectedSettlement.visionRange * 
              this.screenManager.board.selectedSettlement.visionRange;
            boolean spotted = false;
            for (int i = 0; i < this.screenManager.board.units.length; i++) {
              Settlement checkUnit = this.screenManager.board.units[i];
              if ((checkUnit.faction == 1) && 
                (this.screenManager.board.selectedSettlement.position
                .distanceSquared(checkUnit.position) <= range) && 
                (checkUnit.health > 0)) {
                spotted = true;
                break;
              }
            }
            if (spotted) this.screenManager.triggerEvent((byte)3);
          } else if (!Mission.hintShown[8]) {
            for (int i = 0; i < this.screenManager.board.units.length; i++) {
              Settlement checkUnit = this.screenManager.board.units[i];
              if ((checkUnit.faction == 1) && (checkUnit.health <= 0) && 
                (this.screenManager.board.selectedSettlement.position
                .equals(checkUnit.position))) {
                this.screenManager.triggerEvent((byte)8);
                break;
              }
            }
          }
        }
      }
    }
    if ((!this.splashVisible) && (this.board != null)) {
      synchronized (Mission.stateLock) {
        this.board.paint(g);
        this.frameCount += 1;
        if (((this.screenManager.mode == 1) || (this.screenManager.mode == 2) || (this.screenManager.mode == 6)) && 
          (!viewLocked)) {
          checkEvents();
        }
        if ((this.screenManager.mode == 6) && 
          (Mission.gameMode == 0) && (!this.autoPathing)) {
          this.board.drawOverlay(g);
        }
      }
    }
    if (this.keyHeld) {
      this.holdStartTick = this.holdTicks;
      this.holdTicks += 1;
    }
    // The view lock clears itself 3 s after lockTime.
    if ((viewLocked) && (lockTime + 3000L < System.currentTimeMillis()))
      viewLocked = false;
  }

  private void autoMove()
  {
    boolean changed = false;
    if (this.pathState == 3) {
      if (!this.screenManager.board.isPathBlocked()) {
        if (this.screenManager.board.currentUnit != null) {
          // If an auto-moving unit is off the visible terrain, the view is centred on it and the
          // state moves to 5. Otherwise the board is refreshed and the camera restored.
          if ((this.autoPathing) && 
            (!Notifier.isVisible(this.screenManager.board.terrain[this.screenManager.board.currentUnit.position.x][this.screenManager.board.currentUnit.position.y]))) {
            this.screenManager.board.centerOn(
              this.screenManager.board.currentUnit.position, false);
          }
          if ((this.autoPathing) && 
            (!Notifier.isVisible(this.screenManager.board.terrain[this.screenManager.board.currentUnit.position.x][this.screenManager.board.currentUnit.position.y])))
          {
            if (this.autoPathing) {
              this.pathState = 5;
              this.phaseStartTime = System.currentTimeMillis();
            }
          } else {
            this.screenManager.board.refreshBoard();
            restoreCursor();
            changed = true;
          }

          advancePath(false);
        }
      } else {
        this.screenManager.goTo(1);
        this.screenManager.board.refreshBoard();
        restoreCursor();
        updateTargetHighlight();
        busy = false;
      }
    }
    else if (this.screenManager.board.currentUnit != null) {
      if (this.screenManager.board.currentUnit.path[0][this.screenManager.board.currentUnit.pathLength] == 
        this.screenManager.board.currentUnit.pathEnd) {
        if ((stepPath(this.screenManager.board.currentUnit, null, 
          this.screenManager.board.currentUnit.path[0][this.screenManager.board.currentUnit.pathLength])) && 
          (Mission.gameMode == 0)) {
          // pathLength moves on only in gameMode 0 and only when the step has finished.
          this.screenManager.board.currentUnit.pathLength += 1;
        }
      } else {
        if (this.screenManager.board.currentUnit.pathTargets[this.screenManager.board.currentUnit.path[1][this.screenManager.board.currentUnit.pathLength]] != null) {
          if ((stepPath(this.screenManager.board.currentUnit, 
            this.screenManager.board.currentUnit.pathTargets[this.screenManager.board.currentUnit.path[1][this.screenManager.board.currentUnit.pathLength]].position, 
            this.screenManager.board.currentUnit.path[0][this.screenManager.board.currentUnit.pathLength])) && 
            (Mission.gameMode == 0)) {
            this.screenManager.board.currentUnit.pathLength += 1;
          }
        }
        else {
          this.screenManager.goTo(1);
          this.screenManager.board.refreshBoard();
          restoreCursor();
          updateTargetHighlight();
          busy = false;
        }
      }
    }
    if (!viewLocked) {
      checkEvents();
      // When something changed, step again in the same frame. This is limited to an active level
      // in mode 6 after two painted frames.
      if ((changed) && (this.screenManager.board.levelActive) && 
        (this.screenManager.mode == 6) && (this.frameCount > 2)) {
        autoMove();
      }
    }
  }

  /**
   * Path state machine. 0 becomes 3 once the board has nothing pending. 2 waits pathTimeout, then
   * moves; it becomes 3 when the move fails and 0 when it succeeds. 5 either finishes at pathEnd
   * (becoming 1) or retargets after 500 ms (becoming 2). 1 ticks the unit. Returning true means
   * this step is over.
   */
  public boolean stepPath(Settlement unit, Position target, int direction) {
    if ((this.pathState == 0) && (!this.screenManager.board.hasPending())) {
      this.pathState = 3;
      return true;
    }
    if ((this.pathState == 2) && (this.phaseStartTime + this.pathTimeout < 
      System.currentTimeMillis())) {
      if (!this.screenManager.board.isBusy()) {
        unit.orderIndex = direction;
        if (!unit.moveTo(target, this.screenManager.board)) {
          this.pathState = 3;
          return true;
        }
        this.pathState = 0;
        this.phaseStartTime = System.currentTimeMillis();
      }
    } else if (this.pathState == 5) {
      if (direction == unit.pathEnd) {
        if (Mission.gameMode == 1) {
          this.screenManager.board.activeUnit = null;
        }
        this.screenManager.board.tickUnit(unit);
        this.pathState = 1;
      } else if (this.phaseStartTime + 500L < System.currentTimeMillis()) {
        unit.setTarget(target);
        this.phaseStartTime = System.currentTimeMillis();
        this.pathState = 2;
      }
    } else if (this.pathState == 1)
    {
      if (Mission.gameMode == 0) {
        if (!this.screenManager.board.tickUnit(unit)) {
          this.pathState = 3;
          return true;
        }
      }
      // In gameMode 1 the whole route is computed and stepped to the end in one call. busy and
      // pendingMove are cleared afterwards.
      if (Mission.gameMode == 1)
      {
        this.screenManager.board.markRoute(unit.position.x, unit.position.y, -1, 
          target.x, target.y);
        this.screenManager.board.findRoute(unit, target, 0);
        while (unit.stepRoute(0, true, false)) {
          this.screenManager.board.placeUnit(unit, 
            !Notifier.isVisible(this.screenManager.board.terrain[unit.position.x][unit.position.y]));
          this.screenManager.board.updateUnits(true);
        }
        this.screenManager.board.updatePaths();
        busy = false;
        this.pendingMove = null;
        return true;
      }
    }
    return false;
  }
  private void advancePath(boolean flag) {
    if (this.screenManager.board.currentUnit == null) {}
    // Any exception, such as a missing unit or a pathLength past the end of the path, is swallowed
    // and leaves pathState unchanged.
    try {
      if (this.screenManager.board.currentUnit.path[0][this.screenManager.board.currentUnit.pathLength] == 
        this.screenManager.board.currentUnit.pathEnd) {
        this.screenManager.board.currentUnit.stepRoute(
          this.screenManager.board.currentUnit.pathStep, true, false);
        if ((!this.autoPathing) || 
          (Notifier.isVisible(this.screenManager.board.terrain[this.screenManager.board.currentUnit.position.x][this.screenManager.board.currentUnit.position.y])))
        {
          this.screenManager.board.placeUnit(
            this.screenManager.board.currentUnit, false);
          this.pathState = 3;
          this.screenManager.board.currentUnit.pathLength += 1;
        }
      } else if ((!this.autoPathing) || 
        (Notifier.isVisible(this.screenManager.board.terrain[this.screenManager.board.currentUnit.position.x][this.screenManager.board.currentUnit.position.y]))) {
        this.screenManager.board.currentUnit.orderIndex = 
          this.screenManager.board.currentUnit.path[0][this.screenManager.board.currentUnit.pathLength];
        this.screenManager.board.currentUnit.moveTo(
          this.screenManager.board.currentUnit.pathTargets[this.screenManager.board.currentUnit.path[1][this.screenManager.board.currentUnit.pathLength]].position, 
          this.screenManager.board);
        this.pathState = 3;
        this.screenManager.board.currentUnit.pathLength += 1;
      }
    } catch (Exception localException) {
    }
  }

  public void saveCursor() {
    this.screenManager.board.savedScrollX = this.screenManager.board.cameraRow;
    this.screenManager.board.savedScrollY = this.screenManager.board.cameraCol;
  }
  public void restoreCursor() {
    this.screenManager.board.cameraRow = this.screenManager.board.savedScrollX;
    this.screenManager.board.cameraCol = this.screenManager.board.savedScrollY;
    this.screenManager.board.mapDirty = true;
    this.screenManager.board.viewDirty = true;
  }

  public void selectAt(boolean extraAction) {
    Main.playSound(274, 1, false);
    int u = this.screenManager.board.cursorX;
    int r = this.screenManager.board.cursorY;
    // Odd half-tile coordinates lie between tiles, so selection is ignored there. The sound has
    // already played.
    if (((u | r) & 0x1) != 0) {
      return;
    }
    int col = u >> 1;
    int row = r >> 1;
    Position tile = new Position(col, row);
    Settlement unit = this.screenManager.board.getUnitAt(tile);
    MapObject order = null;
    if (this.screenManager.board.selectedSettlement.queue.size() > 0) {
      order = (MapObject)this.screenManager.board.selectedSettlement.queue
        .elementAt(this.screenManager.board.selectedSettlement.orderIndex);
      if (order.type != 4) {
        order = null;
      }
    }
    // A level-0 order of type 4 moves onto an empty tile, a dead unit, or an unfinished unit.
    if ((order != null) && (order.level == 0) && (
      (unit == null) || (unit.health <= 0) || (!unit.finished))) {
      moveUnit(this.screenManager.board.selectedSettlement, tile);
      return;
    }
    if ((unit != null) && (unit.health > 0))
    {
      if ((unit.finished) && (unit.health > 0)) {
        if (unit == this.screenManager.board.selectedSettlement) {
          saveCursor();
          this.screenManager.selected = this.screenManager.board.selectedSettlement;
          this.screenManager.goTo(4);
          if (Main.optionFlags[Main.OTHER_OPTION]) {
            this.screenManager.board.showMessage(
              new String[] { Main.readString(111), Main.readString(112), Main.readString(113) }, 
              null, false);
          }
          this.board.showSelection();
          this.board.infoPanel.reset();
        } else {
          this.screenManager.board.selectUnit(unit);
          if ((Main.optionFlags[Main.OTHER_OPTION]) && 
            (!Mission.hintShown[1]))
            this.screenManager.triggerEvent((byte)1);
        }
        return;
      }
      if ((unit.team != 0) && (this.screenManager.board.selectedSettlement.queue.size() > 0) && 
        (((MapObject)this.screenManager.board.selectedSettlement.queue
        .elementAt(this.screenManager.board.selectedSettlement.orderIndex)).type == 
        4))
      {
        if (!this.screenManager.board
          .checkOccupancy(this.screenManager.board.selectedSettlement.position.x, 
          this.screenManager.board.selectedSettlement.position.y, tile.x, tile.y)) {
          this.screenManager.board.showMessage(Main.readStringArray(116), 
            unit.position, true);
          return;
        }
        moveUnit(this.screenManager.board.selectedSettlement, tile);
      }
    } else {
      // distanceTo gives the tile's position along the current route. That many leading steps are
      // dropped and the unit starts moving. -1 means the tile is not on the route, so a new route
      // is planned; if no route is found, the old route is cleared.
      int dist = this.screenManager.board.selectedSettlement.distanceTo(tile);
      if (dist != -1)
      {
        for (int i = 0; i < dist; i++) {
          this.screenManager.board.selectedSettlement.routes[0].removeElementAt(0);
        }
        this.screenManager.board.updatePaths();
        this.screenManager.board.selectedSettlement.stepRoute(0, false, true);
        this.screenManager.board.activeUnit = this.screenManager.board.selectedSettlement;
        this.screenManager.board.cancelRequested = false;
        return;
      }
      this.screenManager.board.markRoute(this.screenManager.board.selectedSettlement.position.x, 
        this.screenManager.board.selectedSettlement.position.y, 
        -1, tile.x, tile.y);
      if (!this.screenManager.board.findRoute(this.screenManager.board.selectedSettlement, tile, 
        0)) {
        this.screenManager.board.selectedSettlement.routes[0].removeAllElements();
      }
      this.screenManager.board.updatePaths();
      if ((Main.optionFlags[Main.OTHER_OPTION]) && 
        (!Mission.hintShown[2]))
        this.screenManager.triggerEvent((byte)2);
    }
  }
  public void moveUnit(Settlement unit, Position target) {
    this.screenManager.board.selectedSettlement.setTarget(target);
    // In gameMode 1 the move is sent before it is applied locally. A send failure is ignored and
    // the local move still happens.
    if (Mission.gameMode == 1) {
      try {
        this.session.sendMove(2, unit, target, unit.orderIndex);
      }
      catch (IOException localIOException) {
      }
    }
    unit.moveTo(target, this.screenManager.board);
    if ((Main.optionFlags[Main.OTHER_OPTION]) && 
      (!Mission.hintShown[7])) {
      for (int i = 0; i < this.screenManager.board.units.length; i++) {
        Settlement checkUnit = this.screenManager.board.units[i];
        if ((checkUnit.faction == 1) && (checkUnit.health == 0)) {
          this.screenManager.triggerEvent((byte)7);
          return;
        }
      }
    }
  }
  public void tickTimer() {
    this.screenManager.board.tickCounter += 1;
    // flashOn toggles every 15 ticks in gameMode 0 and every 30 in gameMode 1. For example, tick
    // 30 toggles it in both.
    int interval = Mission.gameMode == 0 ? 15 : 30;
    if (this.screenManager.board.tickCounter % interval == 0) {
      this.screenManager.board.flashOn = (!this.screenManager.board.flashOn);

      if (this.screenManager.board.flashOn) {
        this.screenManager.board.showMessage(Main.readStringArray(222), null, 
          false);
      } else
        this.screenManager.board.showMessage(Main.readStringArray(221), null, 
          false);
    }
  }

  private void restartLevel()
  {
    this.screenManager.board.activeUnit = null;
    this.screenManager.goTo(6);
    // Single player saves to slot 0 before the automatic turn starts.
    if (Mission.gameMode == 0) {
      Mission.slotDirty[0] = 0;
      saveState(0);
      this.screenManager.endReason = true;
      tickTimer();
      this.phaseStartTime = System.currentTimeMillis();
      this.pathState = 3;
      saveCursor();
      this.autoPathing = true;
      this.screenManager.board.resetUnits();
      this.frameCount = 0;
      if ((Main.optionFlags[Main.OTHER_OPTION]) && 
        (!Mission.hintShown[6])) {
        this.screenManager.triggerEvent((byte)6);
      }
    } else if (Mission.gameMode == 1) {
      tickTimer();
      saveCursor();
      this.screenManager.board.resetUnitWaits();
      try {
        this.session.sendUnitAction(1, 0, 0, false);
      } catch (IOException localIOException) {
      }
    }
  }
  /**
   * This clamps only an index past the end. It returns whether any settlement exists.
   */
  private boolean ensureSelectionValid() {
    if ((this.screenManager.board.settlements.size() > 0) && 
      (this.screenManager.listIndex > this.screenManager.board.settlements.size() - 1)) {
      this.screenManager.listIndex = (this.screenManager.board.settlements.size() - 1);
      this.screenManager.selected = 
        ((Settlement)this.screenManager.board.settlements.elementAt(this.screenManager.listIndex));
      this.screenManager.board.selectUnit(this.screenManager.selected);
      return true;
    }
    return this.screenManager.board.settlements.size() > 0;
  }

  private void loadCheatDigit(int digit) {
    // Digits are taken only while a level is active and not in gameMode 1. After any code matches,
    // the buffer is cleared, so its digits cannot start the next code.
    if ((this.screenManager.board.levelActive) && 
      (Mission.gameMode != 1)) {
      int index = 1;
      int value = 0;
      // shift the buffer left and append the new digit
      for (int i = 0; i < this.cheatBuffer.length - 1; i++) {
        // Shift the four-digit buffer left by one while collecting the three kept digits as a
        // number; the new digit then becomes the last place. With the buffer at [0,1,3,1],
        // pressing 7 leaves [1,3,1,7], value 131 and index 1317.
        value = value * 10 + this.cheatBuffer[(i + 1)];
        this.cheatBuffer[i] = this.cheatBuffer[(i + 1)];
      }
      this.cheatBuffer[(this.cheatBuffer.length - 1)] = digit;
      // index is always the last four digits as a decimal number. Fewer than four presses give
      // leading zeros and a smaller number, so every code below needs four presses. Only keys 1,
      // 3, 7 and 9 feed the buffer.
      index = value * 10 + this.cheatBuffer[(this.cheatBuffer.length - 1)];
      if (index == 1317) {
        clearCheatBuffer();
        GameView.showGrid = (!GameView.showGrid);
      }
      else if (index == 1719) {
        try {
          clearCheatBuffer();
          for (int i = 0; i < this.screenManager.board.settlements.size(); i++) {
            Settlement f = 
              (Settlement)this.screenManager.board.settlements.elementAt(i);
            f.maxMoves = (200);
            f.movePoints = (200);
          }
        }
        catch (Exception localException1) {
        }
      } else if (index == 1311) {
        try {
          clearCheatBuffer();
          this.screenManager.board.selectedSettlement.maxMoves = 6;
          this.screenManager.board.selectedSettlement.movePoints = 6;
        } catch (Exception localException2) {
        }
      } else if (index == 1331) {
        try {
          clearCheatBuffer();
          Main.clearSaveGame();
          Mission.init();
        } catch (Exception localException3) {
        }
      }
      else if (index == 1971) {
        clearCheatBuffer();
        GameView.showCoords = (!GameView.showCoords);
      } else if (index == 1973) {
        clearCheatBuffer();
        GameView.showTerrainNames = (!GameView.showTerrainNames);
      } else if (index == 1977) {
        clearCheatBuffer();
        GameView.showDebug = (!GameView.showDebug);
        if (GameView.showDebug) {
          this.board.debugImage = 
            Image.createImage(GameView.screenWidth, GameView.screenHeight);
          this.board.debugGraphics = this.board.debugImage.getGraphics();
        }
      }
      else if (index == 9177) {
        clearCheatBuffer();
        GameView.showBorders = (!GameView.showBorders);
      } else if (index == 3111) {
        clearCheatBuffer();
        loadLevel(0);
      } else if (index == 3113) {
        clearCheatBuffer();
        loadLevel(1);
      } else if (index == 3117) {
        clearCheatBuffer();
        loadLevel(2);
      } else if (index == 3119) {
        clearCheatBuffer();
        loadLevel(3);
      } else if (index == 3131) {
        clearCheatBuffer();
        loadLevel(4);
      } else if (index == 3133) {
        clearCheatBuffer();
        loadLevel(5);
      } else if (index == 3137) {
        clearCheatBuffer();
        loadLevel(6);
      } else if (index == 3139) {
        clearCheatBuffer();
        loadLevel(7);
      } else if (index == 3171) {
        clearCheatBuffer();
        loadLevel(8);
      } else if (index == 3173) {
        clearCheatBuffer();
        loadLevel(9);
      } else if (index == 3177) {
        clearCheatBuffer();
        loadLevel(10);
      } else if (index == 3179) {
        clearCheatBuffer();
        loadLevel(11);
      } else if (index == 3191) {
        clearCheatBuffer();
        loadLevel(12);
      }
      else if (index == 9133) {
        clearCheatBuffer();
        for (int i = 0; i < this.screenManager.board.settlements.size(); i++) {
          ((Settlement)this.screenManager.board.settlements.elementAt(i)).experience = 50000;
        }
      }
      else if (index == 9137) {
        clearCheatBuffer();
        clearStoredPaths();
      }
    }
  }
  private void clearCheatBuffer() {
    for (int i = 0; i < this.cheatBuffer.length; i++)
      this.cheatBuffer[i] = 0;
  }

  public void loadState(int slot)
  {
    byte[] data = Main.readSaveSlot(slot);
    if (data != null) {
      DataReader stream = new DataReader(new ByteArrayInputStream(data));
      // The board state is read before the screen state, which must match the write order in
      // saveState. A null slot leaves everything unchanged.
      this.screenManager.board.loadState(stream);
      this.screenManager.loadFrom(stream);

      this.screenManager.goTo(1);
      Main.stopMusic(280);
      busy = false;
    }
  }

  public void saveState(int slot) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataWriter out = new DataWriter(bos);
    this.screenManager.board.saveState(out);
    this.screenManager.saveTo(out);
    Main.saveGame(slot, bos.toByteArray());
  }

  public void checkEvents() {
    boolean mustEnd = false;
    if ((this.screenManager.board.pendingCount > 0) || 
      (Mission.gameMode != 0)) {
      // Only the first reached rule with a triggerId sets gameState. Kind 2 ends the level only in
      // gameMode 0, with outcome 2.
      for (int i = 0; i < this.screenManager.board.rules.length; i++) {
        if ((this.screenManager.board.rules[i].triggerId != -1) && 
          (this.screenManager.board.isAreaReached(
          this.screenManager.board.rules[i].area, false))) {
          this.screenManager.board.gameState = 
            this.screenManager.board.rules[i].triggerId;
          if (this.screenManager.board.rules[i].kind == 2)
            mustEnd = true;
          else {
            this.screenManager.goTo(15, null);
          }
          break;
        }
      }
      if ((mustEnd) && (Mission.gameMode == 0)) {
        this.screenManager.goTo(15, null);
        this.screenManager.board.levelActive = false;
        this.screenManager.outcome = 2;
        return;
      }
      // Every reached kind-1 rule is acted on. Argument -1 does nothing, 127 ends the level with
      // outcome 1, and any other value loads that level.
      for (int i = 0; i < this.screenManager.board.rules.length; i++) {
        if ((this.screenManager.board.rules[i].kind == 1) && 
          (this.screenManager.board.isAreaReached(
          this.screenManager.board.rules[i].area, false))) {
          if ((this.screenManager.board.rules[i].argument != -1) && 
            (this.screenManager.board.rules[i].argument != 127)) {
            loadLevel(this.screenManager.board.rules[i].argument);
            this.screenManager.board.activeUnit = null;
          } else if (this.screenManager.board.rules[i].argument == 127) {
            this.screenManager.board.levelActive = false;
            this.screenManager.outcome = 1;
            if (Mission.gameMode == 1) {
              try {
                this.session.sendCommand(15, 1, null, false, false);
              }
              catch (IOException localIOException) {
              }
              this.screenManager.mode = 8;
            } else {
              this.screenManager.board.gameState = 186;
              this.screenManager.goTo(15, null);
            }
          }
        }
      }
    } else {
      this.screenManager.board.gameState = 217;
      mustEnd = true;
    }
  }
  public void resetGameStateAll() {
    // Always returns to gameMode 0. The session is closed and dropped, so a later screen can
    // create a new one.
    this.screenManager.board.levelActive = false;
    this.screenManager.hasSave = false;
    this.abortRequested = false;
    this.pausedByUser = false;
    Mission.gameMode = 0;
    if (this.session != null) {
      this.session.close();
      this.session = null;
      Runtime.getRuntime().gc();
    }
  }

  public void loadLevel(int newLevel) {
    Vector saved = new Vector();
    // Team-0 units carry their progress into the new level, matched by id. Units with no match
    // keep the new level's values. The queue Vector is assigned, so the same object is reused.
    for (int i = 0; i < this.screenManager.board.units.length; i++) {
      if (this.screenManager.board.units[i].team == 0) {
        saved.addElement(this.screenManager.board.units[i]);
      }
    }
    this.screenManager.board.loadLevel(this.screenManager.board.getLevel(newLevel), false, 
      null);
    for (int i = 0; i < this.screenManager.board.units.length; i++) {
      if (this.screenManager.board.units[i].team == 0) {
        for (int j = 0; j < saved.size(); j++) {
          Settlement f = (Settlement)saved.elementAt(j);
          if (f.id == this.screenManager.board.units[i].id) {
            this.screenManager.board.units[i].experience = f.experience;
            this.screenManager.board.units[i].actionsUsed = f.actionsUsed;
            this.screenManager.board.units[i].queue = f.queue;
            this.screenManager.board.units[i].attacked = f.attacked;
            this.screenManager.board.units[i].speed2 = f.speed2;
            this.screenManager.board.units[i].upgradeSpeed();
            this.screenManager.board.units[i].resetPoints();
          }
        }
      }
    }
    this.screenManager.board.updateReadyUnits();
    this.screenManager.goTo(15, null);
    busy = false;
    clearStoredPaths();
    if (this.screenManager.board.settlements.size() > 0) {
      this.screenManager.board.centerOn(
        ((Settlement)this.screenManager.board.settlements.firstElement()).position, true);
    }
  }

  private void clearStoredPaths() {
    for (int i = 0; i < this.screenManager.board.units.length; i++) {
      Settlement check = this.screenManager.board.units[i];
      // Level-2 entries are dropped only from the queues of ids 0, 1 and 2, and orderIndex returns
      // to 0.
      if ((check.id == 0) || (check.id == 1) || (check.id == 2)) {
        Vector keep = new Vector();
        for (int j = 0; j < check.queue.size(); j++) {
          MapObject m = (MapObject)check.queue.elementAt(j);
          if (m.level != 2) {
            keep.addElement(m);
          }
        }
        check.queue = keep;
        check.orderIndex = 0;
      }
    }
  }

  private void centerOn(Position tile) {
    Position view = new Position(
      tile.x * 2 - this.screenManager.board.cameraRow, 
      tile.y * 2 - this.screenManager.board.cameraCol);
    Position cell = new Position();
    cell.setXY(GameView.screenWidth / 2, GameView.screenHeight / 2);
    GameView.screenToTile(cell, view);
    this.animStartOffset = new Position(this.screenManager.board.cameraRow, this.screenManager.board.cameraCol);
    // animDelta and animTargetView are offsets from the start values, not end positions.
    this.animDelta = new Position((tile.x << 1) - view.x * 2 - this.animStartOffset.x, 
      (tile.y << 1) - view.y * 2 - this.animStartOffset.y);
    this.animStartView = new Position(this.screenManager.board.cursorX, 
      this.screenManager.board.cursorY);
    this.animTargetView = new Position(tile.x * 2 - this.animStartView.x, 
      tile.y * 2 - this.animStartView.y);

    this.animating = true;
    // busy stays true for the whole animation, which blocks most input.
    busy = true;
    this.animStep = 0;
    this.screenManager.board.viewDirty = true;
    this.screenManager.board.mapDirty = true;
  }

  private void stepAnimation() {
    // The animation takes five frames of 20% each, interpolated linearly. A start of 10 with a
    // delta of 20 at step 40 gives 18. At 100 the board snaps to the selected settlement.
    this.animStep += 20;
    if (this.animStep >= 100) {
      this.animStep = 100;
      this.animating = false;
      busy = false;
      this.screenManager.board.centerOn(this.screenManager.board.selectedSettlement.position, 
        true);
    } else {
      this.screenManager.board.cameraRow = (this.animStartOffset.x + this.animDelta.x * 
        this.animStep / 100);
      this.screenManager.board.cameraCol = (this.animStartOffset.y + this.animDelta.y * 
        this.animStep / 100);
      this.screenManager.board.cursorX = (this.animStartView.x + this.animTargetView.x * 
        this.animStep / 100);
      this.screenManager.board.cursorY = (this.animStartView.y + this.animTargetView.y * 
        this.animStep / 100);
    }
    this.screenManager.board.viewDirty = true;
    this.screenManager.board.mapDirty = true;
  }
}
