/*
 * Holds the menu and in-game interface state: the current screen id, its title, item strings and
 * soft-key labels, a cursor and scroll window over those items, shot, impact and blast effect
 * flags, and the save-slot tables. showScreen builds the items for a screen id, sizes the window
 * from the screen and line heights, and can preselect an entry by replaying scrollDown. scrollUp
 * and scrollDown either step a cursor or page text three lines at a time. setMode changes the
 * in-game mode and, with hints on, diverts once per hint to showHint. tick advances a shared
 * animation counter and, outside mode 0, the board's effects.
 */
package unnamed;

import Main.Main;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public class MenuList
{
    public int screen;
    /**
     * -10 means no screen has been pushed yet; open starts the music only after this value
     * changes.
     */
    public int previousScreen = -10;
    public int mode;
    public int previousMode;
    public int selectedIndex;
    public boolean canBack = false;
    public boolean showContinue = false;
    /**
     * 5/4 is applied after the multiply, so only the last fraction is lost: a 20px font gives 25,
     * and an 18px font gives 22.
     */
    public int titleHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight() * 5/4;
    /**
     * Each item row is one small-font line; pageSize is menuHeight divided by this.
     */
    public int lineHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
    public static String stateLock = "";

    /**
     * Index into items, not into the visible window.
     */
    public int cursor = 0;
    /**
     * The main menu's cursor, saved when showScreen leaves screen -1 so the main menu can reselect
     * that entry later.
     */
    public int lastCursor = 0;
    /**
     * True moves a cursor item by item. False scrolls text in three-line steps and leaves cursor
     * where it is.
     */
    public boolean stepwise = true;

    public Vector pickupList = new Vector(20);
    public int itemCount;

    /**
     * Index of the first visible item.
     */
    public int scrollOffset;
    /**
     * One past the last visible item, not a row count; scrolling moves it together with
     * scrollOffset, so visibleCount - scrollOffset stays the number of shown rows.
     */
    public int visibleCount;
    public int menuHeight;
    /**
     * Rows that fit under the title and header; recomputed by showScreen, showConfirmation and
     * setItemCount.
     */
    public int pageSize;

    public int topMargin = 0;

    public static final int headerPad = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() * 5/4;

    public boolean locked = false;
    public boolean isHost = false;

    /**
     * animTick and animDir are static, so every instance shares one bouncing counter.
     */
    public static int animTick = 0;
    public static int animDir = 1;

    public int[] itemGameIds = new int[20];
    public int[] itemMapIds = new int[20];
    public int[] itemCounts = new int[20];
    public short[] itemAmounts = new short[20];

    public Unit unit;

    public int gameId;
    public int requesterId;

    public String requesterName;
    public int requesterStat;

    public String[] itemLabels = new String[20];
    public String[] itemSubtitles = new String[20];
    public short[] itemWidths = new short[20];
    public short[] itemHeights = new short[20];
    public short[] itemLimits = new short[20];

    public Board board;

    public MapObject selectedObject;

    public int pickupIndex;
    public int mapId;

    public boolean impact;
    public int impactFrames;
    public Point impactOffset = new Point();
    public Point impactPoint = new Point();

    public boolean muzzleFlash;
    public Point muzzlePoint = new Point();
    public int muzzleFrames;

    public int blastFrames;
    public Point muzzleOffset = new Point();

    public int outcome;

    public boolean blast;
    public Point blastPoint = new Point();

    public static int userId = -1;
    public static int gameMode;
    public static int userFirstStat = -1;

    public static String userName = null;
    public String playerName;
    public int playerLevel;
    public String playerTitle;
    public int playerScore;
    /**
     * Starts at 2 and is recomputed by initSaveSlots.
     */
    public static int maxSlots = 2;
    /**
     * When false, the load screen (12) leaves out slot 0; the save screen (11) never lists it.
     */
    public static boolean firstSlotUsed = false;
    public static int difficulty = 0;
    public static String[] slotNames;
    /**
     * A value of 1 marks that slot empty.
     */
    public static byte[] slotEmptyFlags;
    public static byte[] slotOrder;
    /**
     * Built per screen 11 or 12 so that its index lines up with items and cursor.
     */
    public static boolean[] slotEmpty;
    public int playerGold;
    public static int userSecondStat = -1;

    /**
     * The slotOrder entry for each listed item, filled alongside slotEmpty.
     */
    public static byte[] slotIds;

    public int slotCount;

    public String[] items;

    /**
     * Set by the constructor, so it refers to the most recently built MenuList.
     */
    public static MenuList instance;
    public String rightSoftLabel = "";
    public String centerSoftLabel = "";
    public String leftSoftLabel = "";

    /**
     * Saved by showHint because showScreen resets mode to 0.
     */
    public int modeBeforeHint;

    public String title;

    /**
     * These tables are read once, when the class initialises.
     */
    public static final String[] onlineItems = {Main.readString(8), Main.readString(9), Main.readString(10), Main.readString(11)};
    public static final String[] gameTypeItems = {Main.readString(34), Main.readString(35)};
    public static final String[] optionItems = {Main.readString(36), Main.readString(37), Main.readString(39), Main.readString(4)};
    public static final String[] helpItems = {Main.readString(40), Main.readString(41), Main.readString(42)};
    public static final String[] controlsText = Main.readStringArray(43);
    public static final String[] rulesText = Main.readStringArray(33);
    /**
     * returnScreen and confirmAction are only stored by showConfirmation, for whatever code reads
     * the answer.
     */
    public int returnScreen;

    public int confirmAction;

    /**
     * Indexed by hint id; showHint handles ids 0 to 12.
     */
    public static boolean[] hintShown = new boolean[14];

    public MenuList(GameCanvas c)
    {
        instance = this;
        board = new Board(c);
    }

    public void tick()
    {
        // With animDir flipping at either end, animTick runs 1, 2, 1, 0, 1, 2 and so on.
        animTick += animDir;

        if(animTick >= 2 || animTick <= 0)
            animDir = -animDir;

        // showScreen and showHint set mode 0, so board effects and unit walking pause while a menu
        // screen is up.
        if(mode != 0)
        {
            board.updateEffects();
            board.tickImpact();
            board.tickMuzzleFlash();
            board.tickBlast();

            if(board.walkingUnit != null)
                board.advanceWalkingUnit();
        }
    }

    public void showConfirmation(int arg, int index, String[] labelArray)
    {
        // The caller's arg and index are kept in confirmAction and returnScreen, and labelArray is
        // shown as the screen's text.
        returnScreen = index;
        confirmAction = arg;
        items = labelArray;
        // screen is assigned directly, so previousScreen keeps its earlier value.
        screen = 9;
        // This is the space left for rows after the header, title and top margin. Example:
        // screenHeight 320, headerPad 20, titleHeight 25 and margin 0 give 275; with lineHeight
        // 15, pageSize is 18.
        menuHeight = MapView.screenHeight - headerPad - topMargin - titleHeight;
        scrollOffset = 0;
        // The labels page as text rather than taking a cursor.
        stepwise = false;
        itemCount = items.length;
        pageSize = menuHeight / lineHeight;
        visibleCount = itemCount >= pageSize ? pageSize : itemCount;
        setSoftLabels(Main.readString(44), "", Main.readString(45));
    }

    public void showScreen(int argId, String name)
    {
        // Every entry to a menu screen leaves in-game mode 0 and unlocks scrolling.
        mode = 0;
        locked = false;

        // The cursor is saved only when leaving the main menu; it then resets to 0 for the new
        // screen.
        if(screen == -1)
            lastCursor = cursor;

        cursor = 0;
        int index = 0;

        // Cases 16, 22, 25, 26, 28, 29, 30, 31 and 32 assign screen directly and leave
        // previousScreen alone. Cases 16, 17, 22, 25 and 28 keep the items array from before, and
        // showHint depends on this by setting items before it asks for screen 17. An argId with no
        // case changes neither screen nor items, but the sizing below still runs.
        switch(argId)
        {
        case 0:
            // The main menu shows a left soft label only while canBack is true, so it stays empty
            // after this until open sets canBack again.
            canBack = false;
            pushScreen(0);
            stepwise = true;
            title = Main.readString(15);
            items = gameTypeItems;
            setSoftLabels(Main.readString(47), "", Main.readString(45));
            break;

        case 1:
            pushScreen(1);
            items = rulesText;
            title = Main.readString(16);
            stepwise = false;
            setSoftLabels("", "", Main.readString(45));
            break;

        case 2:
            pushScreen(2);
            items = optionItems;
            title = Main.readString(17);
            stepwise = true;
            setSoftLabels(Main.readString(47), "", Main.readString(45));
            break;

        case 18:
            pushScreen(18);
            title = Main.readString(132);
            items = new String[3];
            items[index++] = Main.readString(133);
            items[index++] = Main.readString(134);
            items[index++] = Main.readString(135);
            stepwise = true;
            setSoftLabels(Main.readString(47), "", Main.readString(45));
            break;

        case -1:
            pushScreen(-1);
            // There are four fixed entries plus the optional ones. Example: game mode 0 with a
            // loaded board and showContinue gives 4 + 1 + 2 = 7.
            items = new String[4 + (showContinue ? 1 : 0) + (gameMode == 0 ? (board.loaded ? 2 : 1) : 0)];
            items[index++] = Main.readString(1);

            if(gameMode == 0)
            {
                items[index++] = Main.readString(2);
                if(board.loaded)
                    items[index++] = Main.readString(3);
            }

            if(showContinue)
                items[index++] = Main.readString(7);

            items[index++] = Main.readString(4);
            items[index++] = Main.readString(5);
            items[index++] = Main.readString(0);
            title = Main.readString(14);
            stepwise = true;
            setSoftLabels(canBack ? Main.readString(46) : "", "", Main.readString(45));
            // The entry is reselected by its text rather than its index, because the optional
            // entries shift positions. A lastCursor past a shorter new array reselects nothing.
            if(lastCursor < items.length)
                name = items[lastCursor];
            break;

        case 3:
            pushScreen(3);
            items = controlsText;
            title = Main.readString(22);
            stepwise = false;
            setSoftLabels("", "", Main.readString(45));
            break;

        case 11:
            pushScreen(11);
            title = Main.readString(18);
            // Narrowed through byte, so only counts from -128 to 127 survive unchanged.
            slotCount = (byte)Main.getSaveSlotCount();
            // The save screen lists slots 1 to maxSlots - 1. Example: maxSlots 4 gives three items
            // from slotNames[1] to slotNames[3].
            items = new String[maxSlots - 1];
            slotEmpty = new boolean[maxSlots - 1];
            slotIds = new byte[maxSlots - 1];

            for(int i = 0; i < maxSlots - 1; ++i)
            {
                items[i] = slotNames[i + 1];
                slotEmpty[i] = slotEmptyFlags[i + 1] == 1;
                slotIds[i] = slotOrder[i + 1];
            }

            stepwise = true;
            setSoftLabels(Main.readString(47), "", Main.readString(69));
            break;

        case 12:
            pushScreen(12);
            title = Main.readString(21);
            slotCount = (byte)Main.getSaveSlotCount();

            // Slot 0 is listed only when firstSlotUsed is true. Example: maxSlots 3 with
            // firstSlotUsed false gives slots 1 and 2.
            int skip = firstSlotUsed ? 0 : 1;
            items = new String[maxSlots - skip];
            slotEmpty = new boolean[maxSlots - skip];
            slotIds = new byte[maxSlots - skip];

            for(int i = 0; i < maxSlots - skip; ++i)
            {
                items[i] = slotNames[i + skip];
                slotEmpty[i] = slotEmptyFlags[i + skip] == 1;
                slotIds[i] = slotOrder[i + skip];
            }

            stepwise = true;
            setSoftLabels(Main.readString(47), "", "");
            break;

        case 21:
            pushScreen(21);
            items = onlineItems;
            title = Main.readString(23);
            stepwise = true;
            setSoftLabels("", "", Main.readString(45));
            break;

        case 13:
            pushScreen(13);
            // The third help entry is offered only while a board is loaded.
            itemCount = board.loaded ? 3 : 2;
            items = new String[itemCount];

            for(int i = 0; i < itemCount; ++i)
                items[i] = helpItems[i];

            title = Main.readString(19);
            stepwise = true;
            setSoftLabels(Main.readString(47), "", Main.readString(45));
            break;

        case 17:
            pushScreen(17);
            title = Main.readString(117);
            stepwise = false;
            setSoftLabels(Main.readString(118), "", Main.readString(45));
            break;

        case 14:
        case 15:
            // Stops the menu music, then plays sound 275 while showing the string array chosen by
            // board.shownTextId.
            Main.stopMusic(280);
            pushScreen(argId);
            items = Main.readStringArray(board.shownTextId);
            title = Main.readString(20);
            stepwise = false;
            setSoftLabels("", "", Main.readString(45));
            Main.playSound(275, 6, true);
            break;

        case 16:
            title = Main.readString(32);
            screen = 16;
            stepwise = false;
            setSoftLabels("", "", Main.readString(45));
            break;

        case 22:
            title = Main.readString(31);
            screen = 22;
            setSoftLabels("", "", Main.readString(53));
            stepwise = false;
            break;

        case 25:
            title = Main.readString(26);
            screen = 25;
            setSoftLabels(Main.readString(51), Main.readString(50), Main.readString(49));
            stepwise = true;
            break;

        case 26:
            items = new String[5];
            items[index++] = Main.readString(54)+playerName;
            items[index++] = Main.readString(55)+playerLevel;
            items[index++] = Main.readString(56)+playerTitle;
            items[index++] = Main.readString(57)+playerScore;
            items[index++] = Main.readString(58)+playerGold;
            title = Main.readString(27);
            screen = 26;
            // The host gets no right soft key on this screen and, below, one row fewer.
            setSoftLabels(Main.readString(44), "", isHost ? "" : Main.readString(52));
            stepwise = false;
            break;

        case 28:
            title = Main.readString(28);
            screen = 28;
            setSoftLabels(Main.readString(44), "", Main.readString(48));
            stepwise = true;
            break;

        case 30:
            title = Main.readString(30);
            screen = 30;
            items = new String[]{Main.readString(60), Main.readString(61), Main.readString(62)};
            stepwise = false;
            setSoftLabels(Main.readString(44), "", "");
            break;

        case 29:
            items = new String[2];
            items[index++] = Main.readString(63)+requesterName;
            items[index++] = Main.readString(64)+requesterStat;
            title = Main.readString(29);
            screen = 29;
            stepwise = false;
            setSoftLabels(Main.readString(66), "", Main.readString(67));
            break;

        case 31:
            title = "";
            screen = 31;
            items = Main.readStringArray(288);
            setSoftLabels("", "", Main.readString(45));
            stepwise = false;
            break;

        case 32:
            title = "";
            screen = 32;
            items = Main.readStringArray(223);
            setSoftLabels("", "", Main.readString(45));
            stepwise = false;
            break;
        }

        // Narrowed through byte, so itemCount matches items.length only for arrays of up to 127
        // entries.
        itemCount = (byte)items.length;
        menuHeight = MapView.screenHeight - headerPad - topMargin - titleHeight;
        scrollOffset = 0;
        pageSize = menuHeight / lineHeight;
        // Example: a pageSize of 18 becomes 17 for the host on screen 26.
        pageSize -= isHost && screen == 26 ? 1 : 0;
        visibleCount = itemCount >= pageSize ? pageSize : itemCount;

        // Preselects the first item equal to name, ignoring case, by calling scrollDown i times.
        // cursor, scrollOffset and visibleCount therefore move exactly as if the key had been
        // pressed, and each call plays the scroll sound. locked was cleared above, so none of
        // these calls is ignored. On non-stepwise screens each call pages the text instead.
        if(name != null)
        {
            for(int i = 0; i < itemCount; ++i)
            {
                if(items[i].toLowerCase().equals(name.toLowerCase()))
                {
                    for(int j = 0; j < i; ++j)
                        scrollDown();

                    break;
                }
            }
        }

        // Load menu: right soft key depends on the selected slot
        if(argId == 12)
            setSoftLabels(Main.readString(47), "", !slotEmpty[cursor] ? Main.readString(68) : "");
    }

    public void scrollUp()
    {
        // While locked is set, no scrolling happens; showScreen clears it.
        if(locked)
            return;

        // Stepwise screens move the cursor. Otherwise the text pages, and text shorter than three
        // lines never moves.
        if(stepwise)
        {
            // Inside the window only the cursor moves; at the top edge the window shifts with it.
            // Example: offset 2, visibleCount 12 and cursor 2 give cursor 1, offset 1 and
            // visibleCount 11.
            if(cursor > scrollOffset)
            {
                --cursor;
                Main.playSound(273, 1, true);
            }
            else if(cursor > 0)
            {
                --cursor;
                --visibleCount;
                --scrollOffset;
                Main.playSound(273, 1, true);
            }
        }
        else if(itemCount < 3)
            return;
        else
        {
            // Steps back three lines while offset is above 2; otherwise the window snaps to the
            // start without a sound. Example: offset 5 and visibleCount 23 give offset 2 and 20.
            if(scrollOffset > 2)
            {
                Main.playSound(273, 1, true);
                visibleCount -= 3;
                scrollOffset -= 3;
            }
            else
            {
                visibleCount = pageSize < itemCount ? pageSize : itemCount;
                scrollOffset = 0;
            }
        }

        // Load menu: right soft key depends on the selected slot
        if(screen == 12)
            setSoftLabels(Main.readString(47), "", !slotEmpty[cursor] ? Main.readString(68) : "");
    }

    public void scrollDown()
    {
        if(locked)
            return;

        // Mirrors scrollUp: stepwise moves the cursor, otherwise the text pages.
        if(stepwise)
        {
            // Example: visibleCount 10, cursor 9 and itemCount 15 give cursor 10, offset 1 and
            // visibleCount 11.
            if(cursor < visibleCount - 1)
            {
                ++cursor;
                Main.playSound(273, 1, true);
            }
            else if(cursor < itemCount - 1)
            {
                ++cursor;
                ++visibleCount;
                ++scrollOffset;
                Main.playSound(273, 1, true);
            }
        }
        else if(itemCount < 3)
            return;
        else
        {
            // Advances three lines while visibleCount is below itemCount - 2; otherwise the window
            // pins to the end. Example: itemCount 30, pageSize 18 and visibleCount 28 fail the
            // test, giving visibleCount 30 and scrollOffset 12.
            if(visibleCount < itemCount - 2)
            {
                visibleCount += 3;
                scrollOffset += 3;
                Main.playSound(273, 1, true);
            }
            else
            {
                visibleCount = itemCount;
                scrollOffset = pageSize < itemCount ? visibleCount - pageSize : 0;
            }
        }

        // Load menu: right soft key depends on the selected slot
        if(screen == 12)
            setSoftLabels(Main.readString(47), "", !slotEmpty[cursor] ? Main.readString(68) : "");
    }

    public void open(boolean resumable)
    {
        // Remembers the in-game mode being left. canBack decides whether the main menu shows a
        // back label.
        previousMode = mode;
        canBack = resumable;

        // previousScreen stays -10 until the first pushScreen, so the first opening starts no
        // music and later openings do.
        if(previousScreen != -10)
            Main.playMusic(280);

        showScreen(-1, null);
    }

    private void pushScreen(int screen)
    {
        // Only one level is kept; each push overwrites the earlier previousScreen.
        previousScreen = this.screen;
        this.screen = screen;
    }

    public void setSoftLabels(String left, String center, String right)
    {
        rightSoftLabel = right;
        centerSoftLabel = center;
        leftSoftLabel = left;
    }

    public void setItemCount(int count)
    {
        // Resets the cursor and window for count entries, using the same sizing as showScreen, and
        // leaves items and title unchanged.
        menuHeight = MapView.screenHeight - headerPad - topMargin - titleHeight;
        cursor = 0;
        itemCount = count;
        scrollOffset = 0;
        pageSize = menuHeight / lineHeight;
        visibleCount = itemCount >= pageSize ? pageSize : itemCount;
    }

    /**
     * Mode 0 starts the muzzle flash at the unit, offset by heading: dx -10 for heading 0 and +10
     * for 1, with dy 5 for headings 2 and 3. Other headings get no offset. Mode 1 starts the impact
     * effect and sets GameCanvas.busy.
     */
    public void showShotEffect(Unit unit, int mode)
    {
        int dx = 0;
        int dy = 0;

        if(mode == 0)
        {
            muzzleFrames = 0;
            muzzlePoint.copyFrom(unit.position);

            if(unit.heading == 0)
                dx = -10;
            else if(unit.heading == 1)
                dx = 10;
            else if(unit.heading == 2)
            {
                dx = 10;
                dy = 5;
            }
            else if(unit.heading == 3)
            {
                dx = -10;
                dy = 5;
            }

            muzzleOffset.setXY(dx, dy);
            muzzleFlash = true;
        }
        else if(mode == 1)
        {
            impactFrames = 0;
            GameCanvas.busy = true;
            impactPoint.copyFrom(unit.position);
            impactOffset.setXY(0, 5);
            impact = true;
        }
    }

    public void showBlast(Point point)
    {
        // Keeps a reference to the caller's Point, so later changes to that Point move the blast.
        blastPoint = point;
        blastFrames = 0;
        blast = true;
    }

    /**
     * Sets the in-game mode and its soft keys. With the HINTS_OPTION flag on, the first entry into
     * a mode shows its hint screen instead. showHint marks that hint shown, so it appears only
     * once.
     */
    public void setMode(int newMode)
    {
        mode = newMode;
        // Every mode change marks both the view and the map dirty, including a change that ends in
        // a hint screen.
        board.viewDirty = true;
        board.mapDirty = true;

        if(newMode == 1 || newMode == 2)
        {
            if(Main.optionFlags[Main.HINTS_OPTION] && !hintShown[0])
                showHint((byte)0);
            else
                setSoftLabels(Main.readString(70), "", Main.readString(71));
        }
        else if(newMode == 5)
        {
            if(Main.optionFlags[Main.HINTS_OPTION] && !hintShown[10])
                showHint((byte)10);
            else
                setSoftLabels(selectedObject != null ? Main.readString(76) : "", "", Main.readString(74));
        }
        else if(newMode == 4)
        {
            if(Main.optionFlags[Main.HINTS_OPTION] && !hintShown[9])
                showHint((byte)9);
            else
                setSoftLabels(board.readyUnits.size() > 0 && unit.inventory.size() > 0 ? Main.readString(75) : "", "", Main.readString(74));
        }
        else if(newMode == 3)
        {
            // Hint 12 takes precedence over hint 11. Hint 11 also needs upgradeCount below the unit's
            // rank.
            if(Main.optionFlags[Main.HINTS_OPTION] && !hintShown[12])
                showHint((byte)12);
            else if(Main.optionFlags[Main.HINTS_OPTION] && !hintShown[11] && unit.upgradeCount < unit.getRank())
                showHint((byte)11);
            else
                setSoftLabels(board.readyUnits.size() > 0 ? Main.readString(72) : "", "", Main.readString(73));
        }
        else if(newMode == 6)
        {
            // Mode 6 gets a right label only in game mode 0.
            if(gameMode == 0)
                setSoftLabels("", "", Main.readString(187));
            else
                setSoftLabels("", "", "");
        }
    }

    public void writeState(DataWriter w)
    {
        // Writes difficulty, mode and selectedIndex as bytes, then the focus unit's id as a short,
        // in the order readState reads them back. Any exception is caught and ignored.
        try
        {
            w.writeByte(difficulty);
            w.writeByte(mode);
            w.writeByte(selectedIndex);
            w.writeShort(board.focusUnit.id);
        }
        catch(Exception ex)
        {
        }
    }

    public void readState(DataReader r)
    {
        try
        {
            difficulty = r.readByte();
            mode = r.readByte();
            selectedIndex = r.readByte();
            short unitId = r.readShort();
            // unit comes from readyUnits by selectedIndex, while the board's selection comes from
            // the stored id. If selectedIndex is out of range, elementAt throws, the catch absorbs
            // it and selectUnit is skipped.
            unit = (Unit)board.readyUnits.elementAt(selectedIndex);
            board.selectUnit(board.getUnitById(unitId));
        }
        catch(Exception ex)
        {
        }
    }

    public static void initSaveSlots()
    {
        firstSlotUsed = false;
        int slots = Main.getSaveSlotCount();

        final int MAX_POSSIBLE = 10;

        // A negative count means there is no save store yet, so slots are sized from free storage.
        // Example: freeSpace 50000 gives 7, 90000 gives 12 capped at 10, and 10000 gives 1 raised
        // to 2.
        if(slots < 0)
        {
            // One slot per 7000 bytes of free storage
            int bySpace = Main.freeSpace / 7000;

            if(bySpace > MAX_POSSIBLE)
                maxSlots = MAX_POSSIBLE;
            else
                maxSlots = bySpace;

            if(maxSlots < 2)
                maxSlots = 2;
        }
        else
            maxSlots = slots;

        // A store that exists keeps the slot tables getSaveSlotCount loaded; only a new one gets defaults.
        if(slots >= 0)
            return;

        // Slot 0 gets string 77 and the others string 78. All slots start flagged empty, and each
        // slot's order entry is its own index.
        slotNames = new String[maxSlots];
        slotEmptyFlags = new byte[maxSlots];
        slotOrder = new byte[maxSlots];
        slotNames[0] = Main.readString(77);
        slotEmptyFlags[0] = 1;
        slotOrder[0] = 0;

        for(int i = 1; i < maxSlots; ++i)
        {
            slotNames[i] = Main.readString(78);
            slotEmptyFlags[i] = 1;
            slotOrder[i] = (byte)i;
        }

        if(slots < 0)
        {
            // Writes the string "1" as each slot's initial record.
            for(int i = 0; i < maxSlots; ++i)
                Main.saveGame(i, "1".getBytes());
        }
    }

    /**
     * Shows hint text id as screen 17. modeBeforeHint keeps the earlier mode because showScreen resets
     * mode to 0. hintShown[id] stops the hint from repeating. An id without a case keeps the
     * current items.
     */
    public void showHint(byte id)
    {
        // Cases cover ids 0 to 12, while hintShown has 14 entries, so id 13 is accepted without a
        // case and keeps the current items.
        switch(id)
        {
        case 9:
            items = Main.readStringArray(120);
            break;

        case 10:
            items = Main.readStringArray(121);
            break;

        case 12:
            items = Main.readStringArray(122);
            break;

        case 11:
            items = Main.readStringArray(123);
            break;

        case 1:
            items = Main.readStringArray(124);
            break;

        case 2:
            items = Main.readStringArray(125);
            break;

        case 3:
            items = Main.readStringArray(131);
            break;

        case 4:
            items = Main.readStringArray(126);
            break;

        case 5:
            items = Main.readStringArray(127);
            break;

        case 6:
            items = Main.readStringArray(128);
            break;

        case 7:
            items = Main.readStringArray(129);
            break;

        case 8:
            items = Main.readStringArray(130);
            break;

        case 0:
            items = Main.readStringArray(119);
            break;
        }

        // mode is set to 0 again after showScreen, so the hint screen runs with the board paused
        // until the saved mode is restored.
        modeBeforeHint = mode;
        showScreen(17, null);
        hintShown[id] = true;
        mode = 0;
    }
}
