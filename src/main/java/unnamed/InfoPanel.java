/*
 * Builds and draws a scrollable info screen for the map view. reset() reads the game state's mode
 * and fills the shared entries table with label/value rows: a unit's stats in mode 3, the selected
 * inventory item in mode 4, or a pickup item in mode 5. It then sizes the page and scroll flags.
 * scrollUp and scrollDown move scrollOffset by one row and recompute the visible window through
 * updateScrollState. paint draws the centered panel image, a portrait, the title, the rows from
 * scrollOffset to visibleEnd, arrow sprites, the bottom bar and a timed message, so reset must run
 * before paint and scrolling.
 */
package unnamed;

import Main.Main;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class InfoPanel {

    private MapView view;

    /**
     * Rows that fit in one page, contentArea / lineHeight.
     */
    public int pageSize;
    public int scrollOffset;    // element in the list, shown at top
    /**
     * Exclusive end of the drawn rows; it never exceeds count or scrollOffset + pageSize.
     */
    public int visibleEnd;
    /**
     * Pixel height available for rows, set in reset.
     */
    public int contentArea;

    /**
     * Static, so every InfoPanel shares one table. Each show method replaces it with an array one
     * row longer than the lines it adds, because addLine stops at length - 1. A mode other than 3,
     * 4 or 5 keeps the previous array with count 0.
     */
    public static String[][] entries = new String[10][2];
    /**
     * Number of filled rows in entries; reset sets it to 0 before any rows are added.
     */
    public int count;
    /**
     * Row pitch, the small plain font height minus 2, set in reset.
     */
    public int lineHeight;

    public String title;
    public String subtitle;

    private Font titleFont;
    private Font boldFont;
    private Font textFont;

    /**
     * Set true whenever reset or scrolling changes what should be drawn; nothing here clears it.
     */
    public boolean dirty;
    public boolean hasPrevious;
    public boolean hasNext;
    private boolean canGoBack;
    private boolean canGoForward;
    /**
     * True when the shown unit's upgradeCount is below its rank; paint then draws markers beside
     * the first rows.
     */
    private boolean canUpgrade;

    /**
     * Sprite drawn at the top of the panel for an item, using frame detailIndex; reset sets it
     * back to null.
     */
    public Sprite detail;
    public int detailIndex;
    /**
     * Top-left of the centered panel image; all drawing is offset by it.
     */
    private int originX;
    private int originY;

    public InfoPanel(MapView mapView) {
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        view = mapView;
    }

    /**
     * The order matters here: lineHeight must be set before pageSize, and count must be filled
     * before the scroll state is derived.
     */
    public void reset() {
        scrollOffset = 0;
        detail = null;

        hasPrevious = false;
        hasNext = false;
        canGoBack = false;
        canGoForward = false;

        originX = 0;
        originY = 0;

        count = 0;
        lineHeight = textFont.getHeight() - 2;
        canUpgrade = false;
        title = null;
        subtitle = null; 

        if (view.panelImage != null) {
            // Centers the panel image. For example, screen 240 and panel image 176 give (240 - 176) >> 1 = 32;
            // without a panel image both stay 0.
            originX = (view.screenWidth - view.panelImage.getWidth()) >> 1;
            originY = (view.screenHeight - view.panelImage.getHeight()) >> 1;
        }

        // prepare data

        switch (view.gameState.mode) {
            // With no ready units, each show method gets null and adds a single placeholder row.
            case 3: {
                if (view.gameState.board.readyUnits.size() > 0) {
                    showUnit(view.gameState.unit);
                } else {
                    showUnit(null);
                }
                break;
            }

            case 4: {
                if (view.gameState.board.readyUnits.size() > 0) {
                    showInventory(view.gameState.unit);
                } else {
                    showInventory(null);
                }
                break;
            }
            
            case 5: {
                showPickup(view.gameState);
                break;
            }
        }

        // Space for rows is the panel image (or the screen) minus 25 at the top and 68 at the bottom. For
        // example, a panel image 208 high gives 115, and with lineHeight 14 pageSize is 115 / 14 = 8.
        contentArea = view.panelImage != null ? view.panelImage.getHeight() - 25 - 68 : view.screenHeight - 25 - 68;
        // Starts at count; updateScrollState then caps it at one page.
        visibleEnd = count;
        pageSize = contentArea / lineHeight;
        dirty = true;

        updateScrollState();
    }

    /**
     * Add a string with a description.
     */
    public void addLine(String textLeft, String textRight) {
        // Only length - 1 rows are filled, so the last row of each array stays empty and extra
        // calls are dropped silently. For example, a 7-row array takes 6 lines.
        if (count < entries.length - 1) {
            entries[count][0] = textLeft;
            entries[count][1] = textRight;
            count++;
        }
    }

    /**
     * Calculates the height for the elements that are currently displayed.
     */
    public int contentHeight() {
        // Counts every row from scrollOffset to the end, not only the visible ones, so a result
        // above contentArea means more rows lie below. For example, 6 rows at offset 2 with
        // lineHeight 14 give 56.
        return lineHeight * (count - scrollOffset);
    }

    // ------------------------------------------------------------------------
    // Scrolling

    public void scrollUp() {
        if (scrollOffset > 0) {
            scrollOffset --;
            Main.playSound(273, 1, false);
        }
        updateScrollState();
        dirty = true;
    }

    public void scrollDown() {
        // Advances only while the remaining rows overflow contentArea and the offset stays below
        // entries.length - 1; the sound plays only on an actual move.
        if (scrollOffset < entries.length - 1) {
            if (contentHeight() > contentArea) {
                scrollOffset ++;
                Main.playSound(273, 1, false);
            }
        }
        updateScrollState();
        dirty = true;
    }

    public void updateScrollState() {
        if (scrollOffset == 0) {
            hasPrevious = false;
        } else {
            hasPrevious = true;
        }

        if (contentHeight() > contentArea) {
            hasNext = true;
        } else {
            hasNext = false;
        }

        // For example, count 6 and pageSize 4 give visibleEnd 5 at offset 1, and at offset 3 the
        // sum 7 is capped to 6.
        if (scrollOffset + pageSize > count) {
            visibleEnd = count;
        } else {
            visibleEnd = scrollOffset + pageSize;
        }
    }

    // ========================================================================
    // Drawing

    public void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, view.screenWidth, view.screenHeight);
        g.drawImage(view.panelImage, originX, originY, Graphics.TOP | Graphics.LEFT);

        // The focus unit's rank picks the rank sprite frame, and ranks above 3 show frame 1.
        // Otherwise an item's detail sprite is drawn if one was set.
        if (view.gameState.board.readyUnits.size() > 0 && view.gameState.mode == 3) {
            // draw a cursor (with a current unit state)
            view.rankSprite.drawAt(g, view.gameState.board.focusUnit.getRank() > 3 ? 1 : view.gameState.board.focusUnit.getRank(), (view.screenWidth / 2), 25 + originY, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(view.portraitFrame, (view.screenWidth / 2), 25 + originY, Graphics.HCENTER | Graphics.VCENTER);
        } else if (detail != null) {
            detail.drawAt(g, detailIndex, view.screenWidth >> 1, originY + 25, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(view.portraitFrame, (view.screenWidth >> 1), originY + 25, Graphics.HCENTER | Graphics.VCENTER);
        }

        int pad = 68;

        if (title != null) {
            // draw the title, when available
            g.setColor(0xCCCCCC);
            // Titles of up to 14 characters use the medium bold font; longer ones use the small
            // bold font.
            if (title.length() < 15) {
                g.setFont(titleFont);
            } else {
                g.setFont(boldFont);
            }
            g.drawString(title, view.screenWidth >> 1, originY + 55, Graphics.TOP | Graphics.HCENTER);
        }

        g.setFont(textFont);
        // Centers the visible rows in contentArea below a 68-pixel top pad. For example,
        // contentArea 115 with 6 rows of 14 leaves (115 - 84) / 2 = 15, so the first row starts at
        // originY + 83.
        int yPos = pad + (originY + ((contentArea - ((visibleEnd - scrollOffset) * lineHeight)) / 2));

        for (int i = scrollOffset; i < visibleEnd; i ++) {
            if (entries[i][0] != null) {
                g.setColor(0xFFFF00);
                g.drawString(entries[i][0], originX + 20, yPos, Graphics.TOP | Graphics.LEFT);
            }

            if (entries[i][1] != null) {
                g.setColor(0xFFFFFF);
                g.drawString(entries[i][1], view.screenWidth - 20 - originX, yPos, Graphics.TOP | Graphics.RIGHT);
            }

            yPos += lineHeight;
        }

        if (canUpgrade) {
            g.setColor(0xFF3300);
            // Uses the same centering offset as the rows, so the markers sit beside the first two
            // rows at offset 0. At offset 1 only the second row's marker remains, and past offset
            // 1 none is drawn.
            int upgradesOffset = (contentArea - ((visibleEnd - scrollOffset) * lineHeight)) / 2;
            if (scrollOffset == 0) {
                view.scrollArrowSprite.drawAt(g, 4, view.screenWidth - 17 - originX, originY + pad + 5 + upgradesOffset, Graphics.HCENTER | Graphics.VCENTER);
                g.drawString("1", view.screenWidth - 13 - originX, originY + pad + upgradesOffset, Graphics.TOP | Graphics.LEFT);

                view.scrollArrowSprite.drawAt(g, 4, view.screenWidth - 17 - originX, originY + pad + 5 + lineHeight + upgradesOffset, Graphics.HCENTER | Graphics.VCENTER);
                g.drawString("3", view.screenWidth - 13 - originX, originY + pad + lineHeight + upgradesOffset, Graphics.TOP | Graphics.LEFT);
            } else if (scrollOffset == 1) {
                view.scrollArrowSprite.drawAt(g, 4, view.screenWidth - 20 - originX, originY + pad + 5 + upgradesOffset, Graphics.HCENTER | Graphics.VCENTER);
                g.drawString("3", view.screenWidth - 13 - originX, originY + pad + upgradesOffset, Graphics.TOP | Graphics.LEFT);
            }
        }

        // draw next/previous arrows
        if (scrollOffset > 0) {
            view.scrollArrowSprite.drawAt(g, 4, originX + 13, 73 + originY, Graphics.HCENTER | Graphics.VCENTER);
        }

        // The down arrow tests the page window (visibleEnd < count) rather than hasNext.
        if (visibleEnd < count) {
            view.scrollArrowSprite.drawAt(g, 5, originX + 13, view.screenHeight - 25 - 5 - originY, Graphics.HCENTER | Graphics.VCENTER);
        }

        // draw arrows for navigation
        view.scrollArrowSprite.drawAt(g, canGoBack ? 0 : 2, originX + 17, 25 + originY, Graphics.HCENTER | Graphics.VCENTER);
        view.scrollArrowSprite.drawAt(g, canGoForward ? 1 : 3, view.screenWidth - 18 - originX, 25 + originY, Graphics.HCENTER | Graphics.VCENTER);

        view.drawBottomBar(g, false, 15 + originX, 8 + originY, 12 + originX);

        if (Board.messageVisible) {
            // The message shows for 5000 ms after Board.messageStartTime, and the first paint
            // after that clears the shared flag.
            if (Board.messageStartTime + 5000L > System.currentTimeMillis()) {
                view.drawMessagePanel(g);
            } else {
                Board.messageVisible = false;
            }
        }
    }

    private void showUnit(Unit unit) {

        // This default title stays only in the null case, because a unit replaces it with its own
        // name.
        title = Main.readString(93);
        
        if (unit == null) {
            // Two rows, so the length - 1 limit in addLine admits exactly one placeholder line.
            entries = new String[2][2];
            addLine(Main.readString(94), "");
            return;
        }

        title = Main.readString(unit.nameId);
        canUpgrade = unit.upgradeCount < unit.getRank();

        entries = new String[7][2];
        addLine(Main.readString(95), "" + unit.unitLevel);
        addLine(Main.readString(96), "" + unit.speed);
        addLine(Main.readString(97), "" + unit.health + "/" + unit.maxHealth);
        addLine(Main.readString(98), "" + unit.movePoints + "/" + unit.maxMoves);
        addLine(Main.readString(99), "" + unit.experience);
        addLine(Main.readString(100), "" + unit.visionRange);

        // Enabled by the selected index's place in readyUnits; for example, index 0 of 3 allows
        // only forward.
        canGoBack = view.gameState.selectedIndex > 0;
        canGoForward = view.gameState.selectedIndex < view.gameState.board.readyUnits.size() - 1;
    }

    private void showInventory(Unit unit) {

        title = Main.readString(101);
        if (unit != null && unit.inventory.size() > 0) {
            // A 1-based position, for example currentIndex 1 of 3 gives " (2/3)". showMapObject
            // appends it to the title.
            subtitle = " (" + (unit.currentIndex+1) + "/" + unit.inventory.size() + ")";
        }

        if (unit == null || unit.inventory.size() == 0) {
            entries = new String[2][2];
            addLine(Main.readString(94), "");
        } else {
            MapObject mapObject = (MapObject) unit.inventory.elementAt(unit.currentIndex);
            showMapObject(mapObject);
            // These bounds come from the board's focusUnit rather than the unit passed in.
            canGoBack = view.gameState.board.focusUnit.currentIndex > 0;
            canGoForward = view.gameState.board.focusUnit.currentIndex < view.gameState.board.focusUnit.inventory.size() - 1;
        }

    }

    private void showPickup(MenuList menu) {

        title = Main.readString(102);
        if (menu.selectedObject == null) {
            entries = new String[2][2];
            addLine(Main.readString(94), "");
            return;
        }

        if (menu.pickupList.size() > 0) {
            subtitle = " (" + (menu.pickupIndex+1) + "/" + menu.pickupList.size() + ")";
        }

        // The route bounds below set canGoBack and canGoForward; showMapObject leaves them alone.
        showMapObject(menu.selectedObject);
        canGoBack = menu.pickupIndex > 0;
        canGoForward = menu.pickupIndex < menu.pickupList.size() - 1;
    }

    private void showMapObject(MapObject mapObject) {
        title = Main.readString(mapObject.nameId);
        // Type 2 lists each string of its text array as a label row. Types other than 2 and 4 only
        // get a title and keep count at 0.
        if (mapObject.type == 2) {
            detail = view.itemSprites[0];
            detailIndex = mapObject.id;

            String[] strings = Main.readStringArray((mapObject.textId));

            // One extra row so all strings fit. The heal text is appended to entries[strings.length -
            // 1], which needs at least one string.
            entries = new String[strings.length + 1][2];
            for (int i=0; i<strings.length; i++) {
                addLine(strings[i], "");
            }

            if (mapObject.level == 1) {
                // Scales hp by difficulty: 100% at 0, 175% at 1, and 300% otherwise. For example,
                // hp 20 at difficulty 1 gives 20 * 175 / 100 = 35, so " 35hp" is added to both the
                // title and the last text row.
                String healText = " " + (mapObject.hp * (MenuList.difficulty == 0 ? 100 : MenuList.difficulty == 1 ? 175 : 300)) / 100 + "hp";
                title += healText;
                entries[ strings.length-1 ][0] += healText;
            }

        } else if (mapObject.type == 4) {
            detail = view.itemSprites[2];
            // Frames are taken from id minus 1, so id 1 draws frame 0 of the third item sprite.
            detailIndex = mapObject.id - 1;

            // Replaces the name-based title set above with the textId string.
            title = "" + Main.readString( mapObject.textId);

            entries = new String[5][2];
            addLine(Main.readString(105), "" + mapObject.attack + "%");
            addLine(Main.readString(106), "" + mapObject.range);
            addLine(Main.readString(107), "" + mapObject.moveCost);
            addLine(Main.readString(108), "" + mapObject.hp);
        }
        // Appended last, after any heal text, and only when showInventory or showPickup set it.
        if (subtitle != null) {
            title += subtitle;
        }
    }

}
