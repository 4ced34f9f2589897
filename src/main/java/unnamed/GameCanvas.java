/*
 * Runs a MIDP game screen that is both the Canvas and its own frame loop. run() paces frames to
 * about 100 ms apart, replays held keys, watches the network session and queues itself again with
 * callSerially. paint() plays the splash sequence, steps the computer or remote turn, shows hints
 * and draws through mapView. keyPressed turns raw key codes into small action numbers with
 * mapKeyCode and dispatches on screenManager.mode; in mode 0, screens below 21 go to handleSoftKey
 * and higher ones to handleMenuAction. Map state lives in screenManager.board, which the cursor,
 * route, attack and animation helpers read and write, while the static busy and viewLocked flags
 * hold back input and turn processing during moves and animations. In game mode 1 local actions
 * are also sent through the PacketWriter session, and checkEvents, loadLevel, saveState and
 * loadState handle level rules, level changes and save slots.
 */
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
    /**
     * Raw key codes of the two soft keys, read from strings 283 and 284 in the constructor.
     * mapKeyCode checks them before any game action, and they stay 0 when the constructor's
     * parsing throws before reaching them.
     */
    private static int softKeyLeftCode = 0;
    private static int softKeyRightCode = 0;
    /**
     * Static input gate checked in keyPressed. centerOn sets it; stepAnimation, autoMove,
     * stepPath, loadLevel, loadState and resetGameState clear it.
     */
    public static boolean busy = false;
    public int moveSpeed = 3;
    public int borderPadding = 3;
    /**
     * Scroll animation started by centerOn: start values plus deltas for scroll and cursor, with
     * animStep running from 0 to 100 in steps of 20 in stepAnimation.
     */
    private boolean animating;
    private int animStep;
    private Point animStartScroll;
    private Point animScrollDelta;
    private Point animStartCursor;
    private Point animCursorDelta;
    /**
     * Key-repeat state. keyPressed records lastKeyCode and starts a hold in modes 1 and 2. paint
     * advances holdTicks once per frame while keyHeld, copying the old count to holdStartTick
     * first. run replays lastKeyCode once the hold qualifies, and keyReleased ends it.
     */
    private int lastKeyCode;
    private int holdStartTick;
    private int holdTicks;
    private boolean keyHeld;
    private long holdStartTime;
    /**
     * Time at which run last started a frame, used to keep frames 100 ms apart.
     */
    private long lastFrameTime;
    /**
     * While viewLocked is true, selectAt on fire, autoMove and checkEvents are skipped. paint
     * clears it once lockTime is more than 3000 ms old.
     */
    public static boolean viewLocked;
    public static long lockTime;
    public MenuList screenManager;
    public MapView mapView;
    private MIDlet midlet;
    /**
     * Network session for game mode 1. handleSoftKey creates it on screen 0, and resetGameStateAll
     * stops and drops it; while it is null, run's 30 s timeout check does not apply.
     */
    public PacketWriter session;
    /**
     * splashStartTime times the two 2000 ms splash phases. splashVisible keeps mapView from
     * painting until the second phase ends, and splashDone tells paint to call startGame.
     */
    private long splashStartTime;
    public boolean splashVisible;
    public int splashPhase = 0;
    public boolean splashDone;
    /**
     * phaseStartTime and pathTimeout time the stages of stepPath. pathState holds the current
     * stage, and 3 lets autoMove ask the board for the next AI action.
     */
    public long phaseStartTime;
    public long pathTimeout = 500L;
    /**
     * Time of the last key that passed the 100 ms debounce in keyPressed. Held-key repeats from
     * run are held to it as well.
     */
    public long lastActionTime;
    public int pathState;
    public boolean initialized;
    /**
     * 1 when the cursor tile is a valid target for the current item, else 0. updateTargetHighlight
     * sets it together with minDamage and maxDamage, which are -1 when there is no damage
     * estimate.
     */
    public int targetVisible;
    /**
     * In game mode 0, makes AI actions on unfogged tiles play out step by step. endTurn sets it,
     * and the right soft key or pound in mode 6 clears it, after which later AI actions run at
     * once.
     */
    public boolean watchAiTurn;
    /**
     * Number of frames painted through mapView since endTurn last reset it; autoMove waits on it.
     */
    private int frameCount;
    /**
     * Unit, target and action of a move for the remote side. In mode 6 outside game mode 0, paint
     * steps them through stepPath, which clears remoteUnit once the route has been walked.
     */
    public Unit remoteUnit;
    public Point remoteTarget;
    public int remoteAction;
    /**
     * Lobby state. handleMenuAction sets lobbyRequested when it sends command 12 and also sets
     * withdrawn on screen 30. Both actions on screen 25 that contact the session clear
     * lobbyRequested and inLobby, and so does resetGameStateAll.
     */
    public boolean withdrawn = false;
    public boolean lobbyRequested = false;
    public boolean inLobby = false;
    public long lobbyRequestTime = 0L;
    public int minDamage;
    public int maxDamage;
    // the last digits typed on the title screen, checked against the cheat codes
    private int[] cheatBuffer = new int["1977".length()];

  public GameCanvas(MIDlet vm)
  {
    try
    {
      // All six settings share one try, so the first one that throws leaves itself and every
      // setting after it unchanged.
      softKeyLeftCode = Integer.parseInt(Main.readString(283));
      softKeyRightCode = Integer.parseInt(Main.readString(284));
      MapView.screenWidth = Integer.parseInt(Main.readString(281));
      MapView.screenHeight = Integer.parseInt(Main.readString(282));
      // Only the text true, in any letter case, turns these flags on; any other text turns them
      // off.
      MapView.showTitleBanner = Main.readString(286).toLowerCase().equals("true");
      MapView.showEndImages = Main.readString(287).toLowerCase().equals("true");
    }
    catch (Exception e) {}
    setFullScreenMode(true);
    MenuList.initSaveSlots();
    this.splashStartTime = System.currentTimeMillis();
    this.splashVisible = true;
    this.splashDone = false;
    this.initialized = false;
    this.targetVisible = 0;
    // Small plain proportional font. lineHeight is 90% of its height: a height of 20 gives 18, and
    // the bottom bar is then 18*410/100 = 73.
    MapView.lineHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() * 90 / 100;
    // Bottom panel geometry: 10 pixels in from the left and from the bottom, and as wide as the
    // screen minus 20. A 240x320 screen with the 73-pixel panel gives panelY 237 and panelWidth
    // 220.
    MapView.panelX = 10;
    MapView.panelHeight = MapView.lineHeight * 410 / 100;
    MapView.panelY = (MapView.screenHeight - MapView.panelHeight - 10);
    MapView.panelWidth = (MapView.screenWidth - MapView.panelX * 2);
    // charsPerLine assumes every character is as wide as W. A W that is 10 pixels wide gives 22
    // characters on a 220-pixel panel.
    MapView.charWidth = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("W");
    MapView.charsPerLine = (MapView.panelWidth / MapView.charWidth);
    this.midlet = vm;
    Main.display = Display.getDisplay(vm);
    MapView.backgroundImage = Main.loadImage(239);
    MapView.iconImage = Main.loadImage(242);
    // The canvas becomes current before callSerially starts the frame loop; from then on, each run
    // repaints and queues itself again.
    Main.display.setCurrent(this);
    this.lastFrameTime = System.currentTimeMillis();
    Main.display.callSerially(this);
  }

  /**
   * Called from paint on the first frame after the splash ends. initialized is set only after the
   * menu list and map view exist, so keyPressed ignores keys during loading and paint does not
   * call this again.
   */
  public void startGame()
  {
    Main.idle();
    Main.loadOptions();
    Main.playMusic(280);
    this.screenManager = new MenuList(this);
    // Mode 0 is the mode in which keyPressed routes keys to handleSoftKey and handleMenuAction.
    this.screenManager.setMode(0);
    this.mapView = new MapView(this);
    this.mapView.loadAssets();
    this.initialized = true;
    // cursorScreenPos starts at the screen centre until updateCursorScreenPos converts the board
    // cursor.
    this.screenManager.board.cursorScreenPos = new Point(MapView.screenWidth / 2, 
      MapView.screenHeight / 2);
  }

  /**
   * Sets up a fresh single-player game on level 0. handleSoftKey calls it after a difficulty is
   * chosen on screen 18.
   */
  private void resetGameState()
  {
    Main.stopMusic(280);
    // Hints, game mode and level 0 are reset here. gold of 10 is needed before checkEvents
    // checks rules in single player.
    this.session = null;
    for (int i = 0; i < MenuList.hintShown.length; i++) {
      MenuList.hintShown[i] = false;
    }
    Main.saveOptions();
    Runtime.getRuntime().gc();
    MenuList.gameMode = 0;
    this.screenManager.board.loadMap(this.screenManager.board.loadLevel(0), false, 
      null);
    // The menu's unit becomes the focus unit of the newly loaded map, and this side is marked as
    // host.
    this.screenManager.unit = this.screenManager.board.focusUnit;
    this.screenManager.isHost = true;
    this.screenManager.board.cursorScreenPos = new Point(MapView.screenWidth / 2, 
      MapView.screenHeight / 2);
    // Centring is skipped when the level has no ready units, and the cursor's screen point is then
    // recomputed from the board cursor.
    if (this.screenManager.board.readyUnits.size() > 0) {
      this.screenManager.board.centerOn(
        ((Unit)this.screenManager.board.readyUnits.firstElement()).position, true);
    }
    updateCursorScreenPos();
    this.screenManager.showContinue = false;
    busy = false;
    this.screenManager.board.gold = 10;
  }

  /**
   * One frame of the loop. It runs on the display thread through callSerially, so the Thread.sleep
   * below also delays event handling.
   */
  public void run()
  {
    long curTime = System.currentTimeMillis();
    // Keeps frames 100 ms apart. For example, if 30 ms have passed since the last frame, the
    // thread sleeps for 70 ms.
    if (curTime - this.lastFrameTime < 100L) {
      try {
        Thread.sleep(100L - (curTime - this.lastFrameTime));
      }
      catch (Exception e) {}
    }
    this.lastFrameTime = System.currentTimeMillis();
    // Key repeat fires once a hold has lasted more than 3 painted frames and 500 ms. The last test
    // fails right after keyPressed resets holdTicks to 0 and passes again once paint has counted a
    // frame. Each repeat still goes through keyPressed's 100 ms debounce.
    if ((this.keyHeld) && (this.holdTicks > 3) && (this.holdStartTime + 500L < System.currentTimeMillis()) && 
      (this.holdTicks - this.holdStartTick > 0)) {
      keyPressed(this.lastKeyCode);
    }
    // instanceof is false for null, so this test also covers having no session. A lastReceived of
    // 0 means nothing has been received yet, and no timeout applies then. After 30000 ms of
    // silence the game drops back to single player and shows screen 32.
    if (((this.session instanceof PacketWriter)) && (this.session.lastReceived != 0L) && 
      (System.currentTimeMillis() - this.session.lastReceived > 30000L)) {
      resetGameStateAll();
      this.screenManager.showScreen(32, null);
    }
    // Once 5 s have passed since lobbyRequestTime, command 12 is sent on every frame while inLobby
    // stays true. Send failures are ignored.
    if ((this.inLobby) && (this.lobbyRequestTime + 5000L <= System.currentTimeMillis())) {
      try {
        this.session.sendCommand(12, 0, null, false, false);
      } catch (IOException e) {}
    }
    // MIDP runs a callSerially runnable after pending repaints are serviced, so paint runs between
    // two calls of run.
    repaint();
    Main.display.callSerially(this);
  }

  /**
   * Maps a key code to the action numbers used throughout this class: 1 to 4 for UP, DOWN, LEFT
   * and RIGHT, 9 for FIRE, 10 and 11 for the left and right soft keys, 5 to 8 for keys 3, 1, 9 and
   * 7, 12 for 0, 13 for star, 14 for pound, and -1 for anything else.
   */
  public int mapKeyCode(int keyCode)
  {
    if (keyCode == softKeyLeftCode) {
      return 10;
    }
    if (keyCode == softKeyRightCode) {
      return 11;
    }
    // The device's game action is tried first. getGameAction may throw for codes it does not
    // recognise, and the code then falls through to the digit table, where 2, 8, 4, 6 and 5 give
    // the same numbers as UP, DOWN, LEFT, RIGHT and FIRE.
    try {
      switch (getGameAction(keyCode)) {
      case UP:
        return 1;
      case DOWN:
        return 2;
      case LEFT:
        return 3;
      case RIGHT:
        return 4;
      case FIRE:
        return 9;
      }
    } catch (Exception e) {}
    switch (keyCode) {
    case KEY_NUM1:
      return 6;
    case KEY_NUM2:
      return 1;
    case KEY_NUM3:
      return 5;
    case KEY_NUM4:
      return 3;
    case KEY_NUM0:
      return 12;
    case KEY_NUM5:
      return 9;
    case KEY_NUM6:
      return 4;
    case KEY_NUM7:
      return 8;
    case KEY_NUM8:
      return 2;
    case KEY_NUM9:
      return 7;
    case KEY_STAR:
      return 13;
    case KEY_POUND:
      return 14;
    }
    return -1;
  }

  /**
   * Handles one key press, and every held-key repeat from run. The checks come in a fixed order:
   * not initialized, cancelling a walk, the busy gate, dismissing a message, starting a hold,
   * collecting cheat digits, the 100 ms debounce, then a branch on screenManager.mode.
   */
  public void keyPressed(int keyCode)
  {
    if (!this.initialized) {
      return;
    }
    this.lastKeyCode = keyCode;
    int action = mapKeyCode(this.lastKeyCode);
    // Fire while a unit is walking in mode 1 or 2 only asks the board to stop the walk. Because
    // this test comes before the busy gate, it works even while busy.
    if ((this.screenManager.board.walkingUnit != null) && (action == 9) && 
      ((this.screenManager.mode == 1) || (this.screenManager.mode == 2))) {
      this.screenManager.board.cancelRequested = true;
      return;
    }
    // While busy, input is ignored except in modes 0 and 8, and in mode 6 in game mode 0.
    if (((this.screenManager.mode != 0) && (this.screenManager.mode != 8)) && (busy) && 
      ((this.screenManager.mode != 6) || (MenuList.gameMode != 0))) {
      return;
    }
    // Any key that gets this far first clears a shown board message and marks the view and map for
    // redraw, then is handled as usual.
    if (Board.messageVisible) {
      Board.messageVisible = false;
      this.screenManager.board.viewDirty = true;
      this.screenManager.board.mapDirty = true;
    }
    // A hold starts only in modes 1 and 2, and only when no key is already held, so a repeat from
    // run does not restart the 500 ms wait.
    if ((!this.keyHeld) && ((this.screenManager.mode == 1) || (this.screenManager.mode == 2))) {
      this.holdTicks = 0;
      this.holdStartTime = System.currentTimeMillis();
      this.keyHeld = true;
    }
    // Cheat digits are collected before the debounce, so quick presses still reach the buffer;
    // only keys 1, 3, 7 and 9 are collected.
    if (this.screenManager.mode == 0) {
      if (keyCode == KEY_NUM1) {
        loadCheatDigit(1);
      } else if (keyCode == KEY_NUM7) {
        loadCheatDigit(7);
      } else if (keyCode == KEY_NUM3) {
        loadCheatDigit(3);
      } else if (keyCode == KEY_NUM9) {
        loadCheatDigit(9);
      }
    }

    // A key that arrives within 100 ms of the last handled one is dropped. For example, a press 50
    // ms after it is ignored and does not move lastActionTime.
    if (this.lastActionTime + 100L > System.currentTimeMillis()) {
      return;
    }
    this.lastActionTime = System.currentTimeMillis();
    try
    {
      // In mode 8 any key moves on. Single player calls open(false); game mode 1 sends command 12
      // and sets lobbyRequested.
      if (this.screenManager.mode == 8) {
        if (MenuList.gameMode == 0) {
          this.screenManager.open(false);
          return;
        }
        this.session.sendCommand(12, 0, null, false, true);
        this.lobbyRequested = true;
        return;
      }
      // The left soft key or star opens the menu from the map modes with open(true).
      if (((action == 10) || (action == 13)) && 
        ((this.screenManager.mode == 1) || (this.screenManager.mode == 2))) {
        this.screenManager.open(true);
        return;
      }
      // In modes 3 to 5, up and down scroll the info panel instead of changing any selection.
      if (((this.screenManager.mode == 3) || (this.screenManager.mode == 4) || 
        (this.screenManager.mode == 5)) && 
        (action == 1)) {
        this.mapView.infoPanel.scrollUp();
        return;
      }
      if (((this.screenManager.mode == 3) || (this.screenManager.mode == 4) || 
        (this.screenManager.mode == 5)) && 
        (action == 2)) {
        this.mapView.infoPanel.scrollDown();
        return;
      }
      // Mode 3 is listed and then excluded, so only modes 4 and 5 reach this branch. If the
      // focus unit is not among the ready units, selectedIndex stays 0.
      if (((this.screenManager.mode == 3) || (this.screenManager.mode == 4) || 
        (this.screenManager.mode == 5)) && 
        (this.screenManager.mode != 3) && ((action == 14) || (action == 11))) {
        this.screenManager.selectedIndex = 0;
        for (int i = 0; i < this.screenManager.board.readyUnits.size(); i++) {
          if (this.screenManager.board.focusUnit.id == 
            ((Unit)this.screenManager.board.readyUnits.elementAt(i)).id) {
            this.screenManager.selectedIndex = i;
            break;
          }
        }
        Main.playSound(274, 1, false);
        this.screenManager.setMode(3);
        if (Main.optionFlags[Main.HINTS_OPTION]) {
          this.screenManager.board.showMessage(Main.readStringArray(219), null, false);
        }
        this.mapView.infoPanel.reset();
        return;
      }
      switch (this.screenManager.mode)
      {
      // Mode 0 handles menu keys. Up and down move the list cursor on every screen except screen
      // 9.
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
          // Screens below 21 go to handleSoftKey with select true. From screen 21 up, fire becomes
          // action 0 when centerSoftLabel is empty and action 2 otherwise.
          if (this.screenManager.screen < 21) {
            handleSoftKey(true, false);
          } else if ("".equals(this.screenManager.centerSoftLabel)) {
            handleMenuAction(0);
          } else {
            handleMenuAction(2);
          }
          return;
        }
        // The right soft key or pound is action 0 on screens from 21 up.
        if ((action == 14) || (action == 11)) {
          Main.playSound(274, 1, true);
          if (this.screenManager.screen < 21) {
            handleSoftKey(true, false);
          } else {
            handleMenuAction(0);
          }
          return;
        }
        // The left soft key or star also clears the cheat buffer. It is handled with select false
        // below screen 21 and as action 1 from screen 21 up.
        if ((action == 13) || (action == 10)) {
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
        // Pound saves the scroll position so restoreCursor can return to it later, and opens the
        // focus unit's inventory in mode 4.
        case 14:
          Main.playSound(274, 1, false);
          saveCursor();
          this.screenManager.unit = this.screenManager.board.focusUnit;
          this.screenManager.setMode(4);
          if (Main.optionFlags[Main.HINTS_OPTION]) {
            this.screenManager.board.showMessage(new String[] { Main.readString(111), Main.readString(112), Main.readString(113) }, 
              null, false);
          }
          this.mapView.clearBuffer();
          this.mapView.infoPanel.reset();
          return;
        case 12:
          Main.playSound(274, 1, false);
          endTurn();
          return;
        // Fire acts on the cursor tile through selectAt, unless viewLocked is set.
        case 9:
          if (!viewLocked) {
            selectAt(this.screenManager.mode == 2);
          }
          return;
        case 11:
          // Find the focus unit's index, then step to the next one and wrap to 0 after
          // the last. If it is not found, the previous selectedIndex is used.
          for (int i = 0; i < this.screenManager.board.readyUnits.size(); i++) {
            if (((Unit)this.screenManager.board.readyUnits.elementAt(i)).id == 
              this.screenManager.board.focusUnit.id) {
              this.screenManager.selectedIndex = i;
              break;
            }
          }
          // With three ready units and the focus unit at index 2, selectedIndex wraps to 0; at
          // index 0 it becomes 1.
          if (this.screenManager.selectedIndex < this.screenManager.board.readyUnits.size() - 1) {
            this.screenManager.selectedIndex += 1;
          } else {
            this.screenManager.selectedIndex = 0;
          }
          this.screenManager.unit = 
            ((Unit)this.screenManager.board.readyUnits.elementAt(this.screenManager.selectedIndex));
          // After the selection, the route is refreshed and centerOn starts the scroll animation,
          // which keeps busy set until it ends.
          this.screenManager.board.selectUnit(this.screenManager.unit);
          ensureSelectionValid();
          this.screenManager.board.refreshRoute();
          centerOn(this.screenManager.board.focusUnit.position);
          if ((Main.optionFlags[Main.HINTS_OPTION]) && 
            (!MenuList.hintShown[1])) {
            this.screenManager.showHint((byte)1);
          }
          return;
        // Any other action, including -1, goes to moveCursor, which ignores actions outside 1 to
        // 8.
        default:
          moveCursor(mapKeyCode(keyCode));
          return;
        }
      case 3:
        // Returns false only when there are no ready units. It also pulls selectedIndex back onto the
        // last entry.
        if (!ensureSelectionValid()) {
          return;
        }
        switch (mapKeyCode(keyCode)) {
        // Left steps back one unit and stops at index 0. It reselects that unit even when the
        // index did not change.
        case 3:
          if (this.screenManager.selectedIndex > 0) {
            this.screenManager.selectedIndex -= 1;
            Main.playSound(273, 1, false);
          }
          this.screenManager.unit = 
            ((Unit)this.screenManager.board.readyUnits.elementAt(this.screenManager.selectedIndex));
          this.screenManager.board.selectUnit(this.screenManager.unit);
          this.mapView.infoPanel.reset();
          this.screenManager.setMode(3);
          return;
        // Right stops at the last ready unit, and the selection is then checked once more before
        // the panel is reset.
        case 4:
          if (this.screenManager.selectedIndex < this.screenManager.board.readyUnits.size() - 1) {
            this.screenManager.selectedIndex += 1;
            Main.playSound(273, 1, false);
            this.screenManager.unit = 
              ((Unit)this.screenManager.board.readyUnits.elementAt(this.screenManager.selectedIndex));
            this.screenManager.board.selectUnit(this.screenManager.unit);
          }
          ensureSelectionValid();
          this.mapView.infoPanel.reset();
          this.screenManager.setMode(3);
          return;
        case 5:
          // Advancing and levelling are allowed only while upgradeCount is below the maximum. In
          // game mode 1 the same action goes to the session, and the last flag tells the two
          // actions apart.
          if (this.screenManager.unit.upgradeCount < this.screenManager.unit.getRank()) {
            this.screenManager.unit.upgradeSpeed();
            if (MenuList.gameMode == 1) {
              this.session.sendSelection(3, this.screenManager.unit.id, 0, false);
            }
            Main.playSound(274, 1, false);
          }
          this.mapView.infoPanel.reset();
          return;
        case 6:
          if (this.screenManager.unit.upgradeCount < this.screenManager.unit.getRank()) {
            this.screenManager.unit.levelUp();
            if (MenuList.gameMode == 1) {
              this.session.sendSelection(3, this.screenManager.unit.id, 0, true);
            }
            Main.playSound(274, 1, false);
          }
          this.mapView.infoPanel.reset();
          return;
        // Fire and the left keys leave mode 3 by centring on the focus unit. The right keys
        // instead return to the scroll saved before mode 4. Both reload sprites and refresh the
        // route before going back to mode 1.
        case 9:
        case 10:
        case 13:
          Main.playSound(274, 1, false);
          centerOn(this.screenManager.board.focusUnit.position);
          this.mapView.loadSprites();
          this.screenManager.board.refreshRoute();
          updateTargetHighlight();
          this.screenManager.setMode(1);
          return;
        case 11:
        case 14:
          Main.playSound(274, 1, false);
          restoreCursor();
          this.mapView.loadSprites();
          this.screenManager.board.refreshRoute();
          updateTargetHighlight();
          this.screenManager.setMode(1);
          return;
        default:
          return;
        }
      // Mode 4 browses the focus unit's inventory through currentIndex, and mode 5 browses the
      // objects at its position through pickupIndex. Key 1 (action 6) switches between the two.
      case 4:
      case 5:
        if ((action == 9) && (this.screenManager.mode == 4)) {
          // The item is read from screenManager.unit, so this relies on that unit being the focus
          // unit, which is set whenever mode 4 is entered from the map.
          if (this.screenManager.board.focusUnit.inventory.size() > 0) {
            Main.playSound(274, 1, false);
            MapObject item = 
              (MapObject)this.screenManager.unit.inventory.elementAt(this.screenManager.unit.currentIndex);
            // What fire does depends on the item at currentIndex. Type 2 level 1 spends its hp,
            // type 2 level 2 removes it from the inventory, and any other item switches to mode 2 to
            // pick a target.
            if ((item.type == 2) && (item.level == 1)) {
              this.screenManager.unit.heal(item.hp);
              if (MenuList.gameMode == 1) {
                this.session.sendSelection(5, this.screenManager.unit.id, item.hp, false);
              }
              this.mapView.infoPanel.reset();
            } else if ((item.type == 2) && (item.level == 2)) {
              if (this.screenManager.board.focusUnit.inventory.size() > 0) {
                if (MenuList.gameMode == 1) {
                  this.session.sendSelection(4, this.screenManager.board.focusUnit.id, 
                    this.screenManager.board.focusUnit.currentIndex, true);
                }
                this.screenManager.board.focusUnit.dropCurrent(this.screenManager.board);
              }
              this.mapView.infoPanel.reset();
            } else {
              // Any other item restores the scroll saved on entering mode 4, and mode 2 then lets
              // the cursor pick a target for it.
              restoreCursor();
              this.mapView.loadSprites();
              this.screenManager.setMode(2);
              if ((Main.optionFlags[Main.HINTS_OPTION]) && 
                (!MenuList.hintShown[4])) {
                this.screenManager.showHint((byte)4);
              }
            }
          }
        } else if (((action == 10) || (action == 13) || (action == 9)) && 
          (this.screenManager.mode == 5)) {
          Main.playSound(274, 1, false);
          if (this.screenManager.selectedObject != null) {
            if (MenuList.gameMode == 1) {
              this.session.sendSelection(4, this.screenManager.board.focusUnit.id, 
                this.screenManager.selectedObject.serial, false);
            }
            this.screenManager.board.focusUnit.pickUp(this.screenManager.board, 
              this.screenManager.selectedObject);
            // After picking up, rebuild the option list and restart at index 0. An empty list
            // leaves nothing selected, so a second confirm picks up nothing.
            this.screenManager.board.collectObjects(this.screenManager.pickupList, 
              this.screenManager.board.focusUnit.position, true, true);
            this.screenManager.pickupIndex = 0;
            if (this.screenManager.pickupList.size() == 0) {
              this.screenManager.selectedObject = null;
            } else {
              this.screenManager.selectedObject = 
                ((MapObject)this.screenManager.pickupList.elementAt(this.screenManager.pickupIndex));
            }
          }
          this.screenManager.setMode(5);
          this.mapView.infoPanel.reset();
        } else if (action == 6) {
          Main.playSound(274, 1, false);
          if (this.screenManager.mode == 4) {
            this.screenManager.board.collectObjects(this.screenManager.pickupList, 
              this.screenManager.board.focusUnit.position, true, true);
            this.screenManager.pickupIndex = 0;
            if (this.screenManager.pickupList.size() == 0) {
              this.screenManager.selectedObject = null;
            } else {
              this.screenManager.selectedObject = 
                ((MapObject)this.screenManager.pickupList.elementAt(this.screenManager.pickupIndex));
            }
            this.screenManager.setMode(5);
            if (Main.optionFlags[Main.HINTS_OPTION]) {
              this.screenManager.board.showMessage(new String[] { Main.readString(114), Main.readString(115) }, 
                null, false);
            }
          } else {
            this.screenManager.setMode(4);
            if (Main.optionFlags[Main.HINTS_OPTION]) {
              this.screenManager.board.showMessage(new String[] { Main.readString(111), Main.readString(112), Main.readString(113) }, 
                null, false);
            }
          }
          this.mapView.infoPanel.reset();
        } else if (action == 3) {
          if (this.screenManager.mode == 4) {
            if (this.screenManager.board.focusUnit.currentIndex > 0) {
              this.screenManager.board.focusUnit.currentIndex -= 1;
              Main.playSound(273, 1, false);
              this.mapView.infoPanel.reset();
            }
          }
          else
          {
            if (this.screenManager.pickupIndex > 0) {
              this.screenManager.pickupIndex -= 1;
              this.screenManager.selectedObject = 
                ((MapObject)this.screenManager.pickupList.elementAt(this.screenManager.pickupIndex));
              Main.playSound(273, 1, false);
              this.mapView.infoPanel.reset();
            }
          }
        } else if (action == 4) {
          if (this.screenManager.mode == 4) {
            if (this.screenManager.board.focusUnit.currentIndex < 
              this.screenManager.board.focusUnit.inventory.size() - 1) {
              this.screenManager.board.focusUnit.currentIndex += 1;
              Main.playSound(273, 1, false);
              this.mapView.infoPanel.reset();
            }
          }
          else
          {
            if (this.screenManager.pickupIndex < this.screenManager.pickupList.size() - 1) {
              this.screenManager.pickupIndex += 1;
              this.screenManager.selectedObject = 
                ((MapObject)this.screenManager.pickupList.elementAt(this.screenManager.pickupIndex));
              Main.playSound(273, 1, false);
              this.mapView.infoPanel.reset();
            }
          }
        } else if (((this.screenManager.mode == 4) && ((action == 10) || (action == 13) || (action == 12))))
        {
          Main.playSound(274, 1, false);
          if (this.screenManager.board.focusUnit.inventory.size() > 0) {
            if (MenuList.gameMode == 1) {
              this.session.sendSelection(4, this.screenManager.board.focusUnit.id, 
                this.screenManager.board.focusUnit.currentIndex, true);
            }
            this.screenManager.board.focusUnit.dropCurrent(this.screenManager.board);
          }
          this.screenManager.setMode(4);
          this.mapView.infoPanel.reset();
        }
        return;
      // Mode 6 is the other side's turn. Key 0 does nothing in any game mode. The right soft key
      // or pound stops the AI turn from being shown step by step in single player.
      case 6:
        switch (mapKeyCode(keyCode))
        {
        case 12:
          if (MenuList.gameMode == 0) {
            return;
          }
          if (MenuList.gameMode == 1) {
            return;
          }
          return;
        case 11:
        case 14:
          if (MenuList.gameMode == 0) {
            this.watchAiTurn = false;
          }
          return;
        default:
          return;
        }
      default:
        return;
      }
    } catch (IOException e) {
      return;
    }
  }

  /**
   * Any release ends the hold, whichever key it was.
   */
  public void keyReleased(int keyCode) {
    if (!this.initialized) {
      return;
    }
    this.keyHeld = false;
  }

  /**
   * Moves the board cursor two half-tile units per press. Actions 1 to 4 move on both axes at
   * once, and 5 to 8 move on one axis. If the step puts the cursor on or past a screen edge, the
   * map scrolls 4 and the cursor steps another 2 the same way, so cursor minus scroll ends where
   * it was before the press.
   */
  private void moveCursor(int action) {
    int oldX = this.screenManager.board.scrollX;
    int oldY = this.screenManager.board.scrollY;
    int dx = 2, dy = 2;
    if (action == 1) {
      stepCursor(-dx, -dx);
      if (isOutOfBounds()) {
        this.screenManager.board.scrollX -= 4;
        this.screenManager.board.scrollY -= 4;
        stepCursor(-(4 - dy), -(4 - dy));
      }
    } else if (action == 3) {
      stepCursor(-dx, dx);
      if (isOutOfBounds()) {
        this.screenManager.board.scrollX -= 4;
        this.screenManager.board.scrollY += 4;
        stepCursor(-(4 - dy), 4 - dy);
      }
    } else if (action == 4) {
      stepCursor(dx, -dx);
      if (isOutOfBounds()) {
        this.screenManager.board.scrollX += 4;
        this.screenManager.board.scrollY -= 4;
        stepCursor(4 - dy, -(4 - dy));
      }
    } else if (action == 2) {
      stepCursor(dx, dx);
      if (isOutOfBounds()) {
        this.screenManager.board.scrollY += 4;
        this.screenManager.board.scrollX += 4;
        stepCursor(4 - dy, 4 - dy);
      }
    } else if (action == 5) {
      stepCursor(0, -dx);
      if (isOutOfBounds()) {
        this.screenManager.board.scrollY -= 4;
        stepCursor(0, -2);
      }
    } else if (action == 6) {
      stepCursor(-dx, 0);
      if (isOutOfBounds()) {
        this.screenManager.board.scrollX -= 4;
        stepCursor(-2, 0);
      }
    } else if (action == 7) {
      stepCursor(dx, 0);
      if (isOutOfBounds()) {
        this.screenManager.board.scrollX += 4;
        stepCursor(2, 0);
      }
    } else if (action == 8) {
      stepCursor(0, dx);
      if (isOutOfBounds()) {
        this.screenManager.board.scrollY += 4;
        stepCursor(0, 2);
      }
    }
    // The redraw flags are set only when the view scrolled. updateTargetHighlight runs on every
    // press.
    if ((oldX != this.screenManager.board.scrollX) || (oldY != this.screenManager.board.scrollY)) {
      this.screenManager.board.mapDirty = true;
      this.screenManager.board.viewDirty = true;
    }
    updateTargetHighlight();
  }
  /**
   * Tests the cursor's screen position, not the map bounds. It converts cursor minus scroll with
   * tileToScreen and reports true on or beyond any edge; for example, an x of 0 or an x equal to
   * screenWidth both count.
   */
  private boolean isOutOfBounds() {
    int minX = 0;
    int minY = 0;

    int maxX = MapView.screenWidth;
    int maxY = MapView.screenHeight;
    Point tile = new Point(this.screenManager.board.cursorX - this.screenManager.board.scrollX, 
      this.screenManager.board.cursorY - this.screenManager.board.scrollY);
    Point cursor = new Point();

    MapView.tileToScreen(tile, cursor);

    return (cursor.x <= minX) || (cursor.y <= minY) || (cursor
      .x >= maxX) || (cursor.y >= maxY);
  }

  /**
   * Writes the cursor's screen point into the board's existing cursorScreenPos object rather than
   * replacing it.
   */
  private void updateCursorScreenPos() {
    MapView.tileToScreen(
      new Point(this.screenManager.board.cursorX - this.screenManager.board.scrollX, 
      this.screenManager.board.cursorY - this.screenManager.board.scrollY), 
      this.screenManager.board.cursorScreenPos);
  }

  /**
   * Recomputes the target marker and the damage range for the tile under the cursor.
   */
  public void updateTargetHighlight() {
    int cursorX = this.screenManager.board.cursorX;
    int cursorY = this.screenManager.board.cursorY;
    this.targetVisible = 0;
    this.minDamage = -1;
    this.maxDamage = -1;
    // the cursor moves in half tiles; only even positions lie on a tile
    if (((cursorX | cursorY) & 0x1) != 0) {
      return;
    }
    // Shifting right by one halves the cursor coordinates; cursor (6, 4) is tile (3, 2).
    int tileX = cursorX >> 1;
    int tileY = cursorY >> 1;
    Point tile = new Point(tileX, tileY);
    // Nothing is highlighted unless the focus unit holds an item and canFireAt accepts the tile.
    // The item used is the one at currentIndex.
    if ((this.screenManager.board.focusUnit.inventory.size() > 0) && 
      (this.screenManager.board.focusUnit.canFireAt(tile))) {
      MapObject item = 
        (MapObject)this.screenManager.board.focusUnit.inventory.elementAt(
        this.screenManager.board.focusUnit.currentIndex);
      Unit target = this.screenManager.board.getUnitAt(tile);
      // A level-0 item highlights an empty tile or one whose unit has no health left and is not
      // ready.
      if ((item.level == 0) && 
        ((target == null) || ((target.health <= 0) && (!target.ready)))) {
        this.targetVisible = 1;
      }
      // Damage is shown for a unit whose unitType is not 0, when the line from the focus unit is
      // clear or the item is level 0.
      if ((target != null) && (target.unitType != 0) && 
        ((this.screenManager.board.hasClearLine(this.screenManager.board.focusUnit.position.x, 
        this.screenManager.board.focusUnit.position.y, tile.x, tile.y)) || (item.level == 0)))
      {
        int distance = Point.isqrt(tile
          .distanceSquared(this.screenManager.board.focusUnit.position));
        this.maxDamage = item.maxDamage(distance);
        // The shown value is capped by maxDamage at the current distance. night is passed as 1
        // or 0.
        this.minDamage = Math.min(this.maxDamage, 
          item.computeDamage(this.screenManager.board.focusUnit.speed, target.speed, 
          this.screenManager.board.night ? 1 : 0));
        this.targetVisible = 1;
      }
    }
    updateCursorScreenPos();
  }

  /**
   * Adds (dx, dy) to the cursor in half-tile units, clamped to the map.
   */
  private void stepCursor(int dx, int dy) {
    Point next = new Point(this.screenManager.board.cursorX + dx, this.screenManager.board.cursorY + dy);
    int signX = dx < 0 ? -1 : dx == 0 ? 0 : 1;
    int signY = dy < 0 ? -1 : dy == 0 ? 0 : 1;
    // The cursor is clamped to 0..rows*2-2, the half-tile coordinate of the last tile. Only
    // one axis is clamped per call, in the order of the checks below.
    int maxX = this.screenManager.board.rows * 2 - 2;
    int maxY = this.screenManager.board.cols * 2 - 2;
    int minX = 0;
    int minY = 0;

    // When X overflows, the same amount is taken back from Y against the sign of dy, so a step
    // into an edge does not slide along it. With maxX 18, cursor (18, 6) and step (2, -2), X stays
    // 18 and Y goes to 4 and then back to 6.
    if (next.x > maxX) {
      this.screenManager.board.cursorX = maxX;
      this.screenManager.board.cursorY += dy;
      this.screenManager.board.cursorY -= (next.x - maxX) * signY;
    } else if (next.y > maxY) {
      this.screenManager.board.cursorX += dx;
      this.screenManager.board.cursorX -= (next.y - maxY) * signX;
      this.screenManager.board.cursorY = maxY;
    } else if (next.x < minX) {
      this.screenManager.board.cursorX = minX;
      this.screenManager.board.cursorY += dy;
      this.screenManager.board.cursorY -= (minX - next.x) * signY;
    } else if (next.y < minY) {
      this.screenManager.board.cursorX += dx;
      this.screenManager.board.cursorX -= (minY - next.y) * signX;
      this.screenManager.board.cursorY = minX;
    } else {
      this.screenManager.board.cursorX = next.x;
      this.screenManager.board.cursorY = next.y;
    }
  }

  /**
   * Handles confirm (select true) and back (select false) on menu screens below 21, switching on
   * screenManager.screen. Each showScreen id is another case of this switch or of
   * handleMenuAction.
   */
  private void handleSoftKey(boolean select, boolean fromMenu)
  {
    switch (this.screenManager.screen) {
    // Item 0 goes to screen 18. Item 1 opens a session only when none exists, shows screen 21 and
    // sets locked, which makes handleMenuAction ignore keys until locked is cleared. If creating
    // or starting the session throws, the error is dropped and the screen does not change.
    case 0:
      if (select) {
        if (this.screenManager.cursor == 0) {
          this.screenManager.showScreen(18, null);
        } else if (this.screenManager.cursor == 1) {
          if (this.session == null) {
            try {
              this.session = new PacketWriter(this);
              this.session.start();
              this.screenManager.showScreen(21, null);
              this.screenManager.locked = true;
            }
            catch (Exception e) {}
          }
        }
      } else {
        this.screenManager.showScreen(-1, null);
      }
      break;
    // The chosen item is matched, ignoring case, against strings 133 to 135 for difficulty 0 to 2.
    // An item that matches none keeps the old difficulty but still starts the game.
    case 18:
    {
      String selected = this.screenManager.items[this.screenManager.cursor].toLowerCase();
      if (select) {
        if (selected.equals(Main.readString(133).toLowerCase())) {
          MenuList.difficulty = 0;
        }
        else if (selected.equals(Main.readString(134).toLowerCase())) {
          MenuList.difficulty = 1;
        }
        else if (selected.equals(Main.readString(135).toLowerCase())) {
          MenuList.difficulty = 2;
        }
        resetGameState();
        this.screenManager.showScreen(15, null);
      } else {
        this.screenManager.showScreen(0, null);
      }
      break;
    }
    // These three screens return to previousScreen with a string passed along, and both keys do
    // the same.
    case 1:
      this.screenManager.showScreen(this.screenManager.previousScreen, Main.readString(16));
      break;
    case 14:
      this.screenManager.showScreen(this.screenManager.previousScreen, Main.readString(20));
      break;
    case 3:
      this.screenManager.showScreen(this.screenManager.previousScreen, Main.readString(22));
      break;
    case 16:
      resetGameStateAll();
      this.screenManager.showScreen(-1, null);
      break;
    case 15:
      // In game mode 1 the next mode depends on isHost. In single player, a finished level
      // goes to mode 8.
      this.screenManager.board.shownTextId = this.screenManager.board.briefingId;
      if (MenuList.gameMode == 1) {
        if (this.screenManager.isHost) {
          this.screenManager.setMode(1);
        }
        else {
          this.screenManager.setMode(6);
        }
      } else if (!this.screenManager.board.loaded) {
        this.screenManager.setMode(8);
      } else {
        this.screenManager.setMode(1);
      }
      break;
    case 17:
      // The left soft key turns hints off for good and saves the option.
      if (!select) {
        Main.optionFlags[Main.HINTS_OPTION] = false;
        Main.saveOptions();
      }
      // Both keys return to the mode that was active before the hint. The info panel is reset only
      // outside the map modes.
      this.screenManager.setMode(this.screenManager.modeBeforeHint);
      if ((this.screenManager.mode != 1) && (this.screenManager.mode != 2)) {
        this.mapView.infoPanel.reset();
      }
      break;
    // Entries are found by comparing the item text with strings, so the list may be in any order.
    // An item that matches none of them does nothing.
    case -1:
    {
      String selected = this.screenManager.items[this.screenManager.cursor];
      if (select) {
        if (selected.equals(Main.readString(12))) {
          if (this.screenManager.canBack) {
            this.screenManager.showConfirmation(0, this.screenManager.screen, Main.readStringArray(184));
          } else {
            resetGameStateAll();
            this.screenManager.showScreen(0, null);
          }
        } else if (selected.equals(Main.readString(21))) {
          this.screenManager.showScreen(12, null);
        } else if (selected.equals(Main.readString(18))) {
          this.screenManager.showScreen(11, null);
        } else if (selected.equals(Main.readString(17))) {
          this.screenManager.showScreen(2, null);
        } else if (selected.equals(Main.readString(19))) {
          this.screenManager.showScreen(13, null);
        } else if (selected.equals(Main.readString(7))) {
          loadState(0);
        } else if (selected.equals(Main.readString(13))) {
          this.screenManager.showConfirmation(10, this.screenManager.screen, Main.readStringArray(185));
        }
      } else if (this.screenManager.canBack) {
        Main.stopMusic(280);
        if ((this.screenManager.previousMode == 1) || 
          (this.screenManager.previousMode == 2)) {
          this.mapView.loadSprites();
        }
        this.screenManager.setMode(this.screenManager.previousMode);
      }
      break;
    }
    // The cursor row is used directly as the index into Main.optionFlags, so the rows must follow
    // that array's order.
    case 2:
      if (select)
      {
        Main.optionFlags[this.screenManager.cursor] = (!Main.optionFlags[this.screenManager.cursor]);
        if (this.screenManager.cursor == Main.MUSIC_OPTION) {
          if (Main.optionFlags[Main.MUSIC_OPTION]) {
            Main.playMusic(280);
          } else {
            Main.stopMusic(280);
          }
        }
        // Turning hints on clears every hintShown flag, so each hint can appear again.
        if ((this.screenManager.cursor == Main.HINTS_OPTION) && 
          (Main.optionFlags[Main.HINTS_OPTION])) {
          for (int i = 0; i < MenuList.hintShown.length; i++) {
            MenuList.hintShown[i] = false;
          }
        }
        Main.saveOptions();
      } else {
        this.screenManager.showScreen(-1, null);
      }

      break;
    // Screen 12 loads and screen 11 saves; slotIds maps the cursor row to a slot id. Loading skips
    // empty slots. Saving needs a loaded level, stores a timestamp as the slot name and updates
    // the row's label.
    case 12:
    case 11:
      if (select) {
        if (this.screenManager.screen == 12) {
          if (!MenuList.slotEmpty[this.screenManager.cursor]) {
            loadState(MenuList.slotIds[this.screenManager.cursor]);
          }
        }
        else if (this.screenManager.board.loaded) {
          MenuList.slotNames[MenuList.slotIds[this.screenManager.cursor]] = 
            Main.getTimestamp();
          MenuList.slotEmptyFlags[MenuList.slotIds[this.screenManager.cursor]] = 0;
          saveState(MenuList.slotIds[this.screenManager.cursor]);
          this.screenManager.items[this.screenManager.cursor] = 
            MenuList.slotNames[MenuList.slotIds[this.screenManager.cursor]];
        }
      } else {
        this.screenManager.showScreen(-1, null);
      }

      break;
    // Cursor rows 0, 1 and 2 open screens 3, 1 and 14.
    case 13:
      if (select) {
        if (this.screenManager.cursor == 1) {
          this.screenManager.showScreen(1, null);
        } else if (this.screenManager.cursor == 0) {
          this.screenManager.showScreen(3, null);
        } else if (this.screenManager.cursor == 2) {
          this.screenManager.showScreen(14, null);
        }
      } else
        this.screenManager.showScreen(-1, null);
      break;
    case 9:
      if (select) {
        // confirmAction 10 ends the MIDlet. 0 resets all game state before going to the title screen.
        if (this.screenManager.confirmAction != 10) {
          if (this.screenManager.confirmAction == 0) {
            resetGameStateAll();
          }
          this.screenManager.showScreen(this.screenManager.confirmAction, null);
        } else {
          this.midlet.notifyDestroyed();
        }
      } else {
        this.screenManager.showScreen(this.screenManager.returnScreen, null);
      }
      break;
    default:
      break;
    }
  }

  /**
   * Handles keys on screens from 21 up, which talk to the session. Action 0 comes from the right
   * soft key or pound, or from fire when centerSoftLabel is empty; 1 comes from the left soft key
   * or star; 2 comes from fire when a centre label is shown. Any exception, including one from a
   * null session, is caught and the key is ignored.
   */
  private void handleMenuAction(int action) {
    if (this.screenManager.locked) return;
    try
    {
      switch (this.screenManager.screen) {
      // Row 0 sends command 1. Row 1 loads the stored user id and sends command 2 with it, or asks
      // for a name when userId is -1. Row 2 always asks for a name, and row 3 drops the session
      // and returns to screen -1.
      case 21:
        if (action == 0) {
          if (this.screenManager.cursor == 0) {
            this.session.sendCommand(1, 0, null, false, true);
          } else if (this.screenManager.cursor == 1) {
            Main.loadUserInfo();
            if (MenuList.userId == -1) {
              Main.display.setCurrent(new NameInputBox(this));
            } else {
              this.session.sendCommand(2, MenuList.userId, null, false, true);
            }
          } else if (this.screenManager.cursor == 2) {
            Main.display.setCurrent(new NameInputBox(this));
          } else if (this.screenManager.cursor == 3) {
            resetGameStateAll();
            this.screenManager.showScreen(-1, null);
          }
        }
        break;
      case 22:
        if (action == 0) {
          this.screenManager.showScreen(21, null);
        }
        break;
      case 31:
        if (action != 1) {
          Main.display.setCurrent(new NameInputBox(this));
        }
        break;
      // Only action 1 does anything here: commands 9 and then 12 are sent, and lobbyRequested and
      // withdrawn are set.
      case 30:
        if ((action == 0) || 
          (action == 2)) {
          return;
        }
        if (action == 1) {
          this.session.sendCommand(9, 0, null, false, true);
          this.session.sendCommand(12, 0, null, false, true);
          this.lobbyRequested = true;
          this.withdrawn = true;
        }
        break;
      // Action 0 sends command 6 with the map id of the chosen row and makes this side the host;
      // it does nothing when the list is empty. Action 1 sends command 12.
      case 28:
        if (action == 0) {
          if (this.screenManager.itemCount > 0) {
            this.screenManager.mapId = this.screenManager.itemMapIds[this.screenManager.cursor];
            this.session.sendCommand(6, this.screenManager.mapId, null, false, true);
            this.screenManager.isHost = true;
          }
        } else if (action == 2) {
          return;
        }
        else if (action == 1) {
          this.session.sendCommand(12, 0, null, false, true);
          this.lobbyRequested = true;
        }
        break;
      // Screen 32 is shown after a session timeout in run. Any key except action 1 returns to
      // screen -1.
      case 32:
        if (action == 1) return;
        this.screenManager.showScreen(-1, null);
        break;
      // Action 2 joins the game id of the chosen row as a guest, action 0 sends command 5, and
      // action 1 leaves online play. The first two also clear both lobby flags.
      case 25:
        if (action == 2)
        {
          if (this.screenManager.itemCount > 0) {
            this.lobbyRequested = false;
            this.inLobby = false;
            this.session.sendCommand(4, 
              this.screenManager.itemGameIds[this.screenManager.cursor], null, false, true);
            this.screenManager.isHost = false;
          }
        } else if (action == 0) {
          this.lobbyRequested = false;
          this.inLobby = false;
          this.session.sendCommand(5, 0, null, false, true);
        } else if (action == 1) {
          resetGameStateAll();
          this.screenManager.showScreen(-1, null);
        }
        break;
      // Action 0 sends command 8 and shows screen 30, for a guest only. Action 1 sends commands 7
      // and 5 as host, or command 12 as a guest. Action 2 does nothing.
      case 26:
        if (action == 0) {
          if (this.screenManager.isHost) {
            return;
          }
          this.session.sendCommand(8, this.screenManager.gameId, null, false, false);
          this.screenManager.showScreen(30, null);
        }
        else if (action == 2) return;
        if (action != 1) break;
        if (this.screenManager.isHost) {
          this.session.sendCommand(7, 0, null, false, true);
          this.session.sendCommand(5, 0, null, false, true);
        } else {
          this.session.sendCommand(12, 0, null, false, true);
          this.lobbyRequested = true;
        }
        break;
      // Action 0 sends command 10 with requesterId and then command 13 with mapId. Action 1 sends
      // command 11 and returns to screen 26.
      case 29:
        if (action == 0) {
          this.session.sendCommand(10, 
            this.screenManager.requesterId, 
            null, 
            false, true);
          this.session.sendCommand(13, this.screenManager.mapId, null, false, true);
        } else if (action == 1) {
          this.session.sendCommand(11, 0, null, false, false);
          this.screenManager.showScreen(26, null);
        }
        break;
      default:
        break;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Paints one frame and also advances game state. The splash, startGame, AI or remote turn steps,
   * the animation, hints, map painting and level rules all run from here, most of them under
   * MenuList.stateLock.
   */
  public void paint(Graphics g) {
    // startGame runs on the first paint after splashDone is set, before anything is drawn in that
    // call.
    if ((this.splashDone) && (!this.initialized)) {
      startGame();
    }
    // Splash sequence: phase 0 shows iconImage until 2 s after construction. Phase 1 draws
    // backgroundImage once, releases both images and restarts the 2 s timer. After that the menu is
    // shown.
    if ((!this.splashDone) && (MapView.backgroundImage != null)) {
      g.setColor(16777215);
      g.fillRect(0, 0, MapView.screenWidth, MapView.screenHeight);
      if (this.splashPhase == 0) {
        // Drawn from the top left, (screen - image) >> 1 centres the image. Subtraction binds
        // tighter than the shift: a 240-pixel screen and a 200-pixel image give 20.
        g.drawImage(MapView.iconImage, MapView.screenWidth - MapView.iconImage.getWidth() >> 1, 
          MapView.screenHeight - MapView.iconImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        this.splashVisible = true;
      } else {
        g.setColor(0);
        g.fillRect(0, 0, MapView.screenWidth, MapView.screenHeight);
        g.drawImage(MapView.backgroundImage, 
          MapView.screenWidth - MapView.backgroundImage.getWidth() >> 1, 
          MapView.screenHeight - MapView.backgroundImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        this.splashStartTime = System.currentTimeMillis();
        this.splashVisible = true;
        MapView.backgroundImage = null;
        MapView.iconImage = null;
        this.splashDone = true;
      }
    }
    // The paint after splashDone has already called startGame, so by the time the second phase
    // ends, screenManager is normally set for open(false).
    if ((this.splashVisible) && (this.splashStartTime + 2000L < System.currentTimeMillis())) {
      if (this.splashPhase == 0) {
        this.splashPhase += 1;
      } else {
        this.splashVisible = false;
        if (this.screenManager != null) this.screenManager.open(false);
      }
    }
    if (this.screenManager != null) {
      synchronized (MenuList.stateLock) {
        if (this.screenManager.mode == 6) {
          if (MenuList.gameMode == 0) {
            // frameCount is reset by endTurn, so auto-moves wait until at least two frames
            // have painted.
            if ((!viewLocked) && (this.frameCount > 1)) {
              autoMove();
            }
          }
          else if ((this.remoteUnit != null) && (stepPath(this.remoteUnit, this.remoteTarget, this.remoteAction))) {
            this.session.wakeWriter();
          }
        }

        // tick runs every frame in every mode once the menu list exists.
        this.screenManager.tick();
        // In the map modes, the centring animation advances one 20% step per frame and the target
        // marker follows the cursor.
        if ((this.screenManager.mode == 1) || (this.screenManager.mode == 2)) {
          if (this.animating) stepAnimation();
          updateTargetHighlight();
        }
        // Each frame tries at most one of hints 5, 3 and 8. Hint 5 is shown when it is unshown and
        // movePoints is under 2; otherwise hint 3 is checked while unshown, and otherwise hint 8
        // while unshown.
        if ((!busy) && (this.screenManager.board.loaded) && 
          (Main.optionFlags[Main.HINTS_OPTION]) && (this.screenManager.mode != 0)) {
          if ((!MenuList.hintShown[5]) && 
            (this.screenManager.board.focusUnit.movePoints < 2)) {
            this.screenManager.showHint((byte)5);
          } else if (!MenuList.hintShown[3]) {
            // The vision test compares squared values: a visionRange of 4 allows a squared
            // distance of up to 16. Only living units with unitType 1 count.
            int range = this.screenManager.board.focusUnit.visionRange * 
              this.screenManager.board.focusUnit.visionRange;
            boolean spotted = false;
            for (int i = 0; i < this.screenManager.board.units.length; i++) {
              Unit checkUnit = this.screenManager.board.units[i];
              if ((checkUnit.unitType == 1) && 
                (this.screenManager.board.focusUnit.position
                .distanceSquared(checkUnit.position) <= range) && 
                (checkUnit.health > 0)) {
                spotted = true;
                break;
              }
            }
            if (spotted) this.screenManager.showHint((byte)3);
          } else if (!MenuList.hintShown[8]) {
            // Hint 8 looks for a dead unit with unitType 1 on the same tile as the focus unit.
            for (int i = 0; i < this.screenManager.board.units.length; i++) {
              Unit checkUnit = this.screenManager.board.units[i];
              if ((checkUnit.unitType == 1) && (checkUnit.health <= 0) && 
                (this.screenManager.board.focusUnit.position
                .equals(checkUnit.position))) {
                this.screenManager.showHint((byte)8);
                break;
              }
            }
          }
        }
      }
    }
    if ((!this.splashVisible) && (this.mapView != null)) {
      synchronized (MenuList.stateLock) {
        this.mapView.paintScreen(g);
        this.frameCount += 1;
        if (((this.screenManager.mode == 1) || (this.screenManager.mode == 2) || (this.screenManager.mode == 6)) && 
          (!viewLocked)) {
          // Level rules are checked after every painted frame in modes 1, 2 and 6.
          checkEvents();
        }
        if ((this.screenManager.mode == 6) && 
          (MenuList.gameMode == 0) && (!this.watchAiTurn)) {
          this.mapView.drawCursor(g);
        }
      }
    }
    // Counts frames for key repeat in run; holdStartTick keeps the count from before this frame.
    if (this.keyHeld) {
      this.holdStartTick = this.holdTicks;
      this.holdTicks += 1;
    }
    // viewLocked is released 3000 ms after lockTime. For example, a lockTime of 10000 unlocks on
    // the first paint after 13000.
    if ((viewLocked) && (lockTime + 3000L < System.currentTimeMillis()))
      viewLocked = false;
  }

  /**
   * Advances the single-player AI turn. With pathState 3 the board is asked for the next AI
   * action; otherwise the current action of board.currentUnit is stepped through stepPath.
   * plan[0][planStep] holds the item index to use, and a value equal to weaponCount marks a move
   * instead of an attack; plan[1][planStep] indexes nearestTargets.
   */
  private void autoMove()
  {
    boolean changed = false;
    if (this.pathState == 3) {
      // A true result from updateAi ends the AI turn in the else branch below; false means
      // board.currentUnit may hold the next action.
      if (!this.screenManager.board.updateAi()) {
        if (this.screenManager.board.currentUnit != null) {
          // A watched action on an unfogged tile is shown: the board centres on the unit and
          // pathState 5 starts the timed sequence in stepPath. Otherwise the scroll is restored
          // and changed is set, so the action is applied at once and autoMove runs again within
          // this call.
          if ((this.watchAiTurn) && 
            (!Board.isFogged(this.screenManager.board.tiles[this.screenManager.board.currentUnit.position.x][this.screenManager.board.currentUnit.position.y]))) {
            this.screenManager.board.centerOn(
              this.screenManager.board.currentUnit.position, false);
          }
          if ((this.watchAiTurn) && 
            (!Board.isFogged(this.screenManager.board.tiles[this.screenManager.board.currentUnit.position.x][this.screenManager.board.currentUnit.position.y])))
          {
            if (this.watchAiTurn) {
              this.pathState = 5;
              this.phaseStartTime = System.currentTimeMillis();
            }
          } else {
            this.screenManager.board.refreshRoute();
            restoreCursor();
            changed = true;
          }

          // advancePath applies the action at once only when it is not watched or the tile is
          // fogged, the same test as above. For a move it calls takeStep in both cases.
          advancePath(false);
        }
      } else {
        this.screenManager.setMode(1);
        this.screenManager.board.refreshRoute();
        restoreCursor();
        updateTargetHighlight();
        busy = false;
      }
    }
    else if (this.screenManager.board.currentUnit != null) {
      if (this.screenManager.board.currentUnit.plan[0][this.screenManager.board.currentUnit.planStep] == 
        this.screenManager.board.currentUnit.weaponCount) {
        if ((stepPath(this.screenManager.board.currentUnit, null, 
          this.screenManager.board.currentUnit.plan[0][this.screenManager.board.currentUnit.planStep])) && 
          (MenuList.gameMode == 0)) {
          // planStep moves on only in game mode 0 and only when the step has finished.
          this.screenManager.board.currentUnit.planStep += 1;
        }
      } else {
        if (this.screenManager.board.currentUnit.nearestTargets[this.screenManager.board.currentUnit.plan[1][this.screenManager.board.currentUnit.planStep]] != null) {
          if ((stepPath(this.screenManager.board.currentUnit, 
            this.screenManager.board.currentUnit.nearestTargets[this.screenManager.board.currentUnit.plan[1][this.screenManager.board.currentUnit.planStep]].position, 
            this.screenManager.board.currentUnit.plan[0][this.screenManager.board.currentUnit.planStep])) && 
            (MenuList.gameMode == 0)) {
            this.screenManager.board.currentUnit.planStep += 1;
          }
        }
        else {
          // A plan step without a target hands control back to the player, just as the end of the
          // AI turn does.
          this.screenManager.setMode(1);
          this.screenManager.board.refreshRoute();
          restoreCursor();
          updateTargetHighlight();
          busy = false;
        }
      }
    }
    if (!viewLocked) {
      checkEvents();
      // After an instant action, autoMove calls itself to take the next one in the same frame.
      // This needs the level to be loaded, mode 6 to hold and more than 2 frames painted since
      // endTurn.
      if ((changed) && (this.screenManager.board.loaded) && 
        (this.screenManager.mode == 6) && (this.frameCount > 2)) {
        autoMove();
      }
    }
  }

  /**
   * Path state machine. 0 becomes 3 once the board has nothing pending. 2 waits pathTimeout, then
   * moves; it becomes 3 when the move fails and 0 when it succeeds. 5 either finishes at weaponCount
   * (becoming 1) or retargets after 500 ms (becoming 2). 1 ticks the unit. Returning true means
   * this step is over.
   */
  public boolean stepPath(Unit unit, Point target, int action) {
    if ((this.pathState == 0) && (!this.screenManager.board.tickImpact())) {
      this.pathState = 3;
      return true;
    }
    // Stage 2 waits pathTimeout, 500 ms by default, after phaseStartTime, then keeps waiting while
    // tickBlast returns true. The planned item is chosen through currentIndex before attackTarget.
    // A false result ends the step; a true one moves on to stage 0 with a fresh timestamp.
    if ((this.pathState == 2) && (this.phaseStartTime + this.pathTimeout < 
      System.currentTimeMillis())) {
      if (!this.screenManager.board.tickBlast()) {
        unit.currentIndex = action;
        if (!unit.attackTarget(target, this.screenManager.board)) {
          this.pathState = 3;
          return true;
        }
        this.pathState = 0;
        this.phaseStartTime = System.currentTimeMillis();
      }
    } else if (this.pathState == 5) {
      // A move goes to stage 1 after one tickUnit call, with walkingUnit cleared first in game
      // mode 1. An attack waits 500 ms, turns the unit toward the target and moves on to stage 2.
      if (action == unit.weaponCount) {
        if (MenuList.gameMode == 1) {
          this.screenManager.board.walkingUnit = null;
        }
        this.screenManager.board.tickUnit(unit);
        this.pathState = 1;
      } else if (this.phaseStartTime + 500L < System.currentTimeMillis()) {
        unit.faceToward(target);
        this.phaseStartTime = System.currentTimeMillis();
        this.pathState = 2;
      }
    } else if (this.pathState == 1)
    {
      // In game mode 0 the unit advances one tick per frame until tickUnit returns false.
      if (MenuList.gameMode == 0) {
        if (!this.screenManager.board.tickUnit(unit)) {
          this.pathState = 3;
          return true;
        }
      }
      // In game mode 1 the whole route is computed and stepped to the end in one call. busy and
      // remoteUnit are cleared afterwards.
      if (MenuList.gameMode == 1)
      {
        this.screenManager.board.floodDistances(unit.position.x, unit.position.y, -1, 
          target.x, target.y);
        this.screenManager.board.buildRoute(unit, target, 0);
        // Each step that takeStep accepts is applied with moveUnit, which is told whether the
        // unit's new tile is unfogged, and fog is recomputed after every step.
        while (unit.takeStep(0, true, false)) {
          this.screenManager.board.moveUnit(unit, 
            !Board.isFogged(this.screenManager.board.tiles[unit.position.x][unit.position.y]));
          this.screenManager.board.clearFog(true);
        }
        this.screenManager.board.markRoute();
        busy = false;
        this.remoteUnit = null;
        return true;
      }
    }
    return false;
  }
  /**
   * Applies the current plan step of board.currentUnit at once, without stepPath's staged timing,
   * and moves planStep on. When the unit is watched on an unfogged tile, a move step only runs
   * takeStep, an attack step does nothing, and planStep stays put so stepPath can carry the
   * action.
   */
  private void advancePath(boolean flag) {
    // Any exception, such as a missing unit or a planStep past the end of the path, is swallowed
    // and leaves pathState unchanged.
    try {
      if (this.screenManager.board.currentUnit.plan[0][this.screenManager.board.currentUnit.planStep] == 
        this.screenManager.board.currentUnit.weaponCount) {
        this.screenManager.board.currentUnit.takeStep(
          this.screenManager.board.currentUnit.planRoute, true, false);
        if ((!this.watchAiTurn) || 
          (Board.isFogged(this.screenManager.board.tiles[this.screenManager.board.currentUnit.position.x][this.screenManager.board.currentUnit.position.y])))
        {
          this.screenManager.board.moveUnit(
            this.screenManager.board.currentUnit, false);
          this.pathState = 3;
          this.screenManager.board.currentUnit.planStep += 1;
        }
      } else if ((!this.watchAiTurn) || 
        (Board.isFogged(this.screenManager.board.tiles[this.screenManager.board.currentUnit.position.x][this.screenManager.board.currentUnit.position.y]))) {
        this.screenManager.board.currentUnit.currentIndex = 
          this.screenManager.board.currentUnit.plan[0][this.screenManager.board.currentUnit.planStep];
        this.screenManager.board.currentUnit.attackTarget(
          this.screenManager.board.currentUnit.nearestTargets[this.screenManager.board.currentUnit.plan[1][this.screenManager.board.currentUnit.planStep]].position, 
          this.screenManager.board);
        this.pathState = 3;
        this.screenManager.board.currentUnit.planStep += 1;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Stores only the scroll position, not cursorX and cursorY. restoreCursor writes it back and
   * marks the map and view for redraw.
   */
  public void saveCursor() {
    this.screenManager.board.savedScrollX = this.screenManager.board.scrollX;
    this.screenManager.board.savedScrollY = this.screenManager.board.scrollY;
  }
  public void restoreCursor() {
    this.screenManager.board.scrollX = this.screenManager.board.savedScrollX;
    this.screenManager.board.scrollY = this.screenManager.board.savedScrollY;
    this.screenManager.board.mapDirty = true;
    this.screenManager.board.viewDirty = true;
  }

  /**
   * Acts on the cursor tile when fire is pressed in modes 1 and 2. The click sound plays first,
   * even when the cursor sits between tiles and nothing else happens.
   */
  public void selectAt(boolean extraAction) {
    Main.playSound(274, 1, false);
    int cursorX = this.screenManager.board.cursorX;
    int cursorY = this.screenManager.board.cursorY;
    if (((cursorX | cursorY) & 0x1) != 0) {
      return;
    }
    int tileX = cursorX >> 1;
    int tileY = cursorY >> 1;
    Point tile = new Point(tileX, tileY);
    Unit unit = this.screenManager.board.getUnitAt(tile);
    MapObject weapon = null;
    // Only an item of type 4 counts as a weapon here; any other current item leaves weapon null.
    if (this.screenManager.board.focusUnit.inventory.size() > 0) {
      weapon = (MapObject)this.screenManager.board.focusUnit.inventory
        .elementAt(this.screenManager.board.focusUnit.currentIndex);
      if (weapon.type != 4) {
        weapon = null;
      }
    }
    // A level-0 weapon fires at an empty tile, a dead unit, or a unit that is not ready.
    if ((weapon != null) && (weapon.level == 0) && (
      (unit == null) || (unit.health <= 0) || (!unit.ready))) {
      fireAt(this.screenManager.board.focusUnit, tile);
      return;
    }
    // A living unit that is ready gets selected. If it is already the focus unit, its inventory
    // opens in mode 4 with the scroll saved.
    if ((unit != null) && (unit.health > 0))
    {
      if ((unit.ready) && (unit.health > 0)) {
        if (unit == this.screenManager.board.focusUnit) {
          saveCursor();
          this.screenManager.unit = this.screenManager.board.focusUnit;
          this.screenManager.setMode(4);
          if (Main.optionFlags[Main.HINTS_OPTION]) {
            this.screenManager.board.showMessage(
              new String[] { Main.readString(111), Main.readString(112), Main.readString(113) }, 
              null, false);
          }
          this.mapView.clearBuffer();
          this.mapView.infoPanel.reset();
        } else {
          this.screenManager.board.selectUnit(unit);
          if ((Main.optionFlags[Main.HINTS_OPTION]) && 
            (!MenuList.hintShown[1]))
            this.screenManager.showHint((byte)1);
        }
        return;
      }
      // A living unit that is not ready and whose unitType is not 0 is attacked with a type-4
      // item, but only along a clear line. Without one, message 116 is shown at the unit's
      // position.
      if ((unit.unitType != 0) && (this.screenManager.board.focusUnit.inventory.size() > 0) && 
        (((MapObject)this.screenManager.board.focusUnit.inventory
        .elementAt(this.screenManager.board.focusUnit.currentIndex)).type == 
        4))
      {
        if (!this.screenManager.board
          .hasClearLine(this.screenManager.board.focusUnit.position.x, 
          this.screenManager.board.focusUnit.position.y, tile.x, tile.y)) {
          this.screenManager.board.showMessage(Main.readStringArray(116), 
            unit.position, true);
          return;
        }
        fireAt(this.screenManager.board.focusUnit, tile);
      }
    } else {
      // indexOnRoute gives the tile's position along the current route. That many leading steps are
      // dropped and the unit starts moving. -1 means the tile is not on the route, so a new route
      // is planned; if no route is found, the old route is cleared.
      int dist = this.screenManager.board.focusUnit.indexOnRoute(tile);
      // A first press on a free tile plans a route to it and marks it. Pressing a tile of that
      // route then starts the walk, which fire can cancel through cancelRequested.
      if (dist != -1)
      {
        for (int i = 0; i < dist; i++) {
          this.screenManager.board.focusUnit.routes[0].removeElementAt(0);
        }
        this.screenManager.board.markRoute();
        this.screenManager.board.focusUnit.takeStep(0, false, true);
        this.screenManager.board.walkingUnit = this.screenManager.board.focusUnit;
        this.screenManager.board.cancelRequested = false;
        return;
      }
      this.screenManager.board.floodDistances(this.screenManager.board.focusUnit.position.x, 
        this.screenManager.board.focusUnit.position.y, 
        -1, tile.x, tile.y);
      if (!this.screenManager.board.buildRoute(this.screenManager.board.focusUnit, tile, 
        0)) {
        this.screenManager.board.focusUnit.routes[0].removeAllElements();
      }
      this.screenManager.board.markRoute();
      if ((Main.optionFlags[Main.HINTS_OPTION]) && 
        (!MenuList.hintShown[2]))
        this.screenManager.showHint((byte)2);
    }
  }
  /**
   * Attacks target with unit's current item. The focus unit is the one turned toward the target;
   * both calls in this class pass the focus unit as unit.
   */
  public void fireAt(Unit unit, Point target) {
    this.screenManager.board.focusUnit.faceToward(target);
    // In game mode 1 the shot is sent before it is applied locally. A send failure is ignored and
    // the local shot still happens.
    if (MenuList.gameMode == 1) {
      try {
        this.session.sendUnitAction(2, unit, target, unit.currentIndex);
      }
      catch (IOException e) {
      }
    }
    unit.attackTarget(target, this.screenManager.board);
    // Hint 7 appears when any unit with unitType 1 has exactly 0 health after the shot, not only
    // the unit that was hit.
    if ((Main.optionFlags[Main.HINTS_OPTION]) && 
      (!MenuList.hintShown[7])) {
      for (int i = 0; i < this.screenManager.board.units.length; i++) {
        Unit checkUnit = this.screenManager.board.units[i];
        if ((checkUnit.unitType == 1) && (checkUnit.health == 0)) {
          this.screenManager.showHint((byte)7);
          return;
        }
      }
    }
  }
  /**
   * Counts turns and switches between day and night; endTurn calls it in both game modes.
   */
  public void tickTimer() {
    this.screenManager.board.turnCount += 1;
    // night toggles every 15 ticks in game mode 0 and every 30 in game mode 1. For example, tick
    // 30 toggles it in both.
    int interval = MenuList.gameMode == 0 ? 15 : 30;
    if (this.screenManager.board.turnCount % interval == 0) {
      this.screenManager.board.night = (!this.screenManager.board.night);

      // After the switch, message 222 is shown when night begins and 221 when it ends.
      if (this.screenManager.board.night) {
        this.screenManager.board.showMessage(Main.readStringArray(222), null, 
          false);
      } else
        this.screenManager.board.showMessage(Main.readStringArray(221), null, 
          false);
    }
  }

  /**
   * Hands the turn to the other side by entering mode 6.
   */
  private void endTurn()
  {
    this.screenManager.board.walkingUnit = null;
    this.screenManager.setMode(6);
    // Single player first autosaves to slot 0, clears that slot's empty flag and sets
    // showContinue. It then prepares the AI: pathState 3 so autoMove asks updateAi, the scroll is
    // saved for restoreCursor, the AI turn is watched, units are reset and frameCount restarts at
    // 0.
    if (MenuList.gameMode == 0) {
      MenuList.slotEmptyFlags[0] = 0;
      saveState(0);
      this.screenManager.showContinue = true;
      tickTimer();
      this.phaseStartTime = System.currentTimeMillis();
      this.pathState = 3;
      saveCursor();
      this.watchAiTurn = true;
      this.screenManager.board.resetUnits();
      this.frameCount = 0;
      if ((Main.optionFlags[Main.HINTS_OPTION]) && 
        (!MenuList.hintShown[6])) {
        this.screenManager.showHint((byte)6);
      }
    } else if (MenuList.gameMode == 1) {
      tickTimer();
      saveCursor();
      this.screenManager.board.resetUnitWaits();
      try {
        this.session.sendSelection(1, 0, 0, false);
      } catch (IOException e) {
      }
    }
  }
  /**
   * This clamps only an index past the end. It returns whether any ready unit exists.
   */
  private boolean ensureSelectionValid() {
    // With 3 ready units and selectedIndex 5, the index becomes 2 and that unit is selected; an
    // index already in range is left as it is.
    if ((this.screenManager.board.readyUnits.size() > 0) && 
      (this.screenManager.selectedIndex > this.screenManager.board.readyUnits.size() - 1)) {
      this.screenManager.selectedIndex = (this.screenManager.board.readyUnits.size() - 1);
      this.screenManager.unit = 
        ((Unit)this.screenManager.board.readyUnits.elementAt(this.screenManager.selectedIndex));
      this.screenManager.board.selectUnit(this.screenManager.unit);
      return true;
    }
    return this.screenManager.board.readyUnits.size() > 0;
  }

  private void loadCheatDigit(int digit) {
    // Digits are taken only while a level is active and not in game mode 1. After any code matches,
    // the buffer is cleared, so its digits cannot start the next code.
    if ((this.screenManager.board.loaded) && 
      (MenuList.gameMode != 1)) {
      int index = 1;
      int value = 0;
      // shift the buffer left and append the new digit
      for (int i = 0; i < this.cheatBuffer.length - 1; i++) {
        value = value * 10 + this.cheatBuffer[(i + 1)];
        this.cheatBuffer[i] = this.cheatBuffer[(i + 1)];
      }
      this.cheatBuffer[(this.cheatBuffer.length - 1)] = digit;
      index = value * 10 + this.cheatBuffer[(this.cheatBuffer.length - 1)];
      // Codes 1317, 1971, 1973, 1977 and 9177 each flip a MapView flag. 1719 and 1311 set move
      // points, 1331 calls Main.deleteSaveGame and rebuilds the save slots, 9133 sets experience,
      // and 9137 drops level-2 items.
      if (index == 1317) {
        clearCheatBuffer();
        MapView.fogEnabled = (!MapView.fogEnabled);
      }
      else if (index == 1719) {
        try {
          clearCheatBuffer();
          // Every ready unit gets 200 for both maxMoves and movePoints.
          for (int i = 0; i < this.screenManager.board.readyUnits.size(); i++) {
            Unit f = 
              (Unit)this.screenManager.board.readyUnits.elementAt(i);
            f.maxMoves = (200);
            f.movePoints = (200);
          }
        }
        catch (Exception e) {
        }
      } else if (index == 1311) {
        try {
          clearCheatBuffer();
          this.screenManager.board.focusUnit.maxMoves = 6;
          this.screenManager.board.focusUnit.movePoints = 6;
        } catch (Exception e) {
        }
      } else if (index == 1331) {
        try {
          clearCheatBuffer();
          Main.deleteSaveGame();
          MenuList.initSaveSlots();
        } catch (Exception e) {
        }
      }
      else if (index == 1971) {
        clearCheatBuffer();
        MapView.debugOutline = (!MapView.debugOutline);
      } else if (index == 1973) {
        clearCheatBuffer();
        MapView.fastDraw = (!MapView.fastDraw);
      } else if (index == 1977) {
        clearCheatBuffer();
        MapView.offscreenEnabled = (!MapView.offscreenEnabled);
        // Turning the offscreen flag on creates a new screen-sized image and its Graphics; turning
        // it off leaves the old image in place.
        if (MapView.offscreenEnabled) {
          this.mapView.offscreenImage = 
            Image.createImage(MapView.screenWidth, MapView.screenHeight);
          this.mapView.offscreenGraphics = this.mapView.offscreenImage.getGraphics();
        }
      }
      else if (index == 9177) {
        clearCheatBuffer();
        MapView.showDebugInfo = (!MapView.showDebugInfo);
      } else if (index == 3111) {
        // For the level codes, the last two digits pick the level in rising order: 11, 13, 17, 19,
        // 31, 33, 37, 39, 71, 73, 77, 79 and 91 give levels 0 to 12.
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
        for (int i = 0; i < this.screenManager.board.readyUnits.size(); i++) {
          ((Unit)this.screenManager.board.readyUnits.elementAt(i)).experience = 50000;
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

  /**
   * Restores a save slot. An empty slot, for which readSaveSlot returns null, does nothing. The
   * board is read before the menu state, the same order saveState writes them, and play resumes in
   * mode 1 with music stopped and busy cleared.
   */
  public void loadState(int slot)
  {
    byte[] data = Main.readSaveSlot(slot);
    if (data != null) {
      DataReader stream = new DataReader(new ByteArrayInputStream(data));
      this.screenManager.board.loadState(stream);
      this.screenManager.readState(stream);

      this.screenManager.setMode(1);
      Main.stopMusic(280);
      busy = false;
    }
  }

  /**
   * Serializes the board and then the menu state into memory and hands the bytes to Main.saveGame
   * for the slot. endTurn also writes slot 0 at the end of each single-player turn.
   */
  public void saveState(int slot) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataWriter out = new DataWriter(bos);
    this.screenManager.board.save(out);
    this.screenManager.writeState(out);
    Main.saveGame(slot, bos.toByteArray());
  }

  public void checkEvents() {
    boolean mustEnd = false;
    // With gold at 0 in game mode 0, no rule is checked; only shownTextId is set to 217.
    if ((this.screenManager.board.gold > 0) || 
      (MenuList.gameMode != 0)) {
      // Only the first reached rule with a message sets shownTextId. Category 2 ends the level only in
      // game mode 0, with outcome 2.
      for (int i = 0; i < this.screenManager.board.triggers.length; i++) {
        if ((this.screenManager.board.triggers[i].messageId != -1) && 
          (this.screenManager.board.fireTrigger(
          this.screenManager.board.triggers[i].id, false))) {
          this.screenManager.board.shownTextId = 
            this.screenManager.board.triggers[i].messageId;
          if (this.screenManager.board.triggers[i].category == 2)
            mustEnd = true;
          else {
            // A message rule of any category other than 2 shows screen 15 at once, and the second
            // pass below still runs.
            this.screenManager.showScreen(15, null);
          }
          break;
        }
      }
      if ((mustEnd) && (MenuList.gameMode == 0)) {
        this.screenManager.showScreen(15, null);
        this.screenManager.board.loaded = false;
        this.screenManager.outcome = 2;
        return;
      }
      // Every reached category-1 rule is acted on. Argument -1 does nothing, 127 ends the level with
      // outcome 1, and any other value loads that level.
      for (int i = 0; i < this.screenManager.board.triggers.length; i++) {
        if ((this.screenManager.board.triggers[i].category == 1) && 
          (this.screenManager.board.fireTrigger(
          this.screenManager.board.triggers[i].id, false))) {
          if ((this.screenManager.board.triggers[i].nextLevel != -1) && 
            (this.screenManager.board.triggers[i].nextLevel != 127)) {
            loadLevel(this.screenManager.board.triggers[i].nextLevel);
            this.screenManager.board.walkingUnit = null;
          } else if (this.screenManager.board.triggers[i].nextLevel == 127) {
            this.screenManager.board.loaded = false;
            this.screenManager.outcome = 1;
            // Game mode 1 reports the end with command 15 and assigns mode 8 directly rather than
            // through setMode.
            if (MenuList.gameMode == 1) {
              try {
                this.session.sendCommand(15, 1, null, false, false);
              }
              catch (IOException e) {
              }
              this.screenManager.mode = 8;
            } else {
              this.screenManager.board.shownTextId = 186;
              this.screenManager.showScreen(15, null);
            }
          }
        }
      }
    } else {
      this.screenManager.board.shownTextId = 217;
      mustEnd = true;
    }
  }
  public void resetGameStateAll() {
    // Always returns to game mode 0. The session is closed and dropped, so a later screen can
    // create a new one.
    this.screenManager.board.loaded = false;
    this.screenManager.canBack = false;
    this.lobbyRequested = false;
    this.inLobby = false;
    MenuList.gameMode = 0;
    if (this.session != null) {
      this.session.stop();
      this.session = null;
      Runtime.getRuntime().gc();
    }
  }

  /**
   * Switches to another level, from a level rule or a cheat code, while keeping the progress of
   * units with unitType 0.
   */
  public void loadLevel(int newLevel) {
    Vector saved = new Vector();
    // Team-0 units carry their progress into the new level, matched by id. Units with no match
    // keep the new level's values. The inventory Vector is assigned, so the same object is reused.
    for (int i = 0; i < this.screenManager.board.units.length; i++) {
      if (this.screenManager.board.units[i].unitType == 0) {
        saved.addElement(this.screenManager.board.units[i]);
      }
    }
    this.screenManager.board.loadMap(this.screenManager.board.loadLevel(newLevel), false, 
      null);
    for (int i = 0; i < this.screenManager.board.units.length; i++) {
      if (this.screenManager.board.units[i].unitType == 0) {
        for (int j = 0; j < saved.size(); j++) {
          Unit f = (Unit)saved.elementAt(j);
          if (f.id == this.screenManager.board.units[i].id) {
            this.screenManager.board.units[i].experience = f.experience;
            this.screenManager.board.units[i].upgradeCount = f.upgradeCount;
            this.screenManager.board.units[i].inventory = f.inventory;
            this.screenManager.board.units[i].unitLevel = f.unitLevel;
            this.screenManager.board.units[i].speed = f.speed;
            // Stats are recalculated from the copied values, then points are reset for the new
            // level.
            this.screenManager.board.units[i].recalcStats();
            this.screenManager.board.units[i].resetPoints();
          }
        }
      }
    }
    // After the copy the ready list is rebuilt, screen 15 is shown, busy is cleared, level-2 items
    // are dropped, and the view is centred on the first ready unit when there is one.
    this.screenManager.board.updateReadyUnits();
    this.screenManager.showScreen(15, null);
    busy = false;
    clearStoredPaths();
    if (this.screenManager.board.readyUnits.size() > 0) {
      this.screenManager.board.centerOn(
        ((Unit)this.screenManager.board.readyUnits.firstElement()).position, true);
    }
  }

  /**
   * Called on every level change and by cheat code 9137. Each matching unit gets a new Vector
   * holding only the items that are kept.
   */
  private void clearStoredPaths() {
    for (int i = 0; i < this.screenManager.board.units.length; i++) {
      Unit check = this.screenManager.board.units[i];
      // Level-2 entries are dropped only from the inventories of ids 0, 1 and 2, and currentIndex returns
      // to 0.
      if ((check.id == 0) || (check.id == 1) || (check.id == 2)) {
        Vector keep = new Vector();
        for (int j = 0; j < check.inventory.size(); j++) {
          MapObject m = (MapObject)check.inventory.elementAt(j);
          if (m.level != 2) {
            keep.addElement(m);
          }
        }
        check.inventory = keep;
        check.currentIndex = 0;
      }
    }
  }

  /**
   * Starts a scroll animation that brings tile under the screen centre and moves the cursor onto
   * it. The target scroll is tile * 2 minus twice the offset that screenToTile leaves for the
   * centre point. busy stays set until stepAnimation finishes.
   */
  private void centerOn(Point tile) {
    Point offset = new Point(
      tile.x * 2 - this.screenManager.board.scrollX, 
      tile.y * 2 - this.screenManager.board.scrollY);
    Point center = new Point();
    center.setXY(MapView.screenWidth / 2, MapView.screenHeight / 2);
    MapView.screenToTile(center, offset);
    this.animStartScroll = new Point(this.screenManager.board.scrollX, this.screenManager.board.scrollY);
    // animScrollDelta and animCursorDelta are offsets from the start values, not end positions.
    this.animScrollDelta = new Point((tile.x << 1) - offset.x * 2 - this.animStartScroll.x, 
      (tile.y << 1) - offset.y * 2 - this.animStartScroll.y);
    this.animStartCursor = new Point(this.screenManager.board.cursorX, 
      this.screenManager.board.cursorY);
    // For tile (5, 3) and cursor (4, 4), animCursorDelta is (6, 2), which brings the cursor to
    // (10, 6).
    this.animCursorDelta = new Point(tile.x * 2 - this.animStartCursor.x, 
      tile.y * 2 - this.animStartCursor.y);

    this.animating = true;
    busy = true;
    this.animStep = 0;
    this.screenManager.board.viewDirty = true;
    this.screenManager.board.mapDirty = true;
  }

  private void stepAnimation() {
    // The animation takes five frames of 20% each, interpolated linearly. A start of 10 with a
    // delta of 20 at step 40 gives 18. At 100 the board snaps to the focus unit.
    this.animStep += 20;
    if (this.animStep >= 100) {
      this.animStep = 100;
      this.animating = false;
      busy = false;
      // busy is cleared here, so keys that were blocked since centerOn are accepted again.
      this.screenManager.board.centerOn(this.screenManager.board.focusUnit.position, 
        true);
    } else {
      this.screenManager.board.scrollX = (this.animStartScroll.x + this.animScrollDelta.x * 
        this.animStep / 100);
      this.screenManager.board.scrollY = (this.animStartScroll.y + this.animScrollDelta.y * 
        this.animStep / 100);
      this.screenManager.board.cursorX = (this.animStartCursor.x + this.animCursorDelta.x * 
        this.animStep / 100);
      this.screenManager.board.cursorY = (this.animStartCursor.y + this.animCursorDelta.y * 
        this.animStep / 100);
    }
    this.screenManager.board.viewDirty = true;
    this.screenManager.board.mapDirty = true;
  }
}
