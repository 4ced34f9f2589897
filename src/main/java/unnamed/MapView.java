/*
 * Renders the game on MIDP lcdui graphics: the isometric map with terrain, objects, units, fog and
 * HUD, plus the menu lists, the info panel and the end screen, picked in paintScreen by
 * gameState.mode. The static screenWidth and screenHeight have to be set before construction, and
 * loadAssets, which calls loadSprites first, then fills the sprite fields the draw methods use. On
 * the map, drawTerrain repaints the background only when the board sets mapDirty, into an
 * offscreen image when offscreenEnabled is set. Each frame copies that image, then drawUnits and
 * drawFog draw over it and the HUD goes on top. All three passes walk one shared list of visible
 * grid cells, built once by drawTerrain or drawFog, whichever runs first.
 */
package unnamed;

import Main.Main;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapView {
    /**
     * Position and size of the panel that drawMessagePanel fills and frames. lineHeight below is
     * that panel's line spacing and is separate from the menu's gameState.lineHeight.
     */
    public static int panelX = 20;
    public static int panelY = 100;
    public static int panelWidth = 50;
    public static int panelHeight = 50;
    public static int lineHeight = 10;
    /**
     * Set before the constructor runs: it derives tileColumns and tileRows from them, and
     * loadSprites sizes the offscreen image by them. tileToScreen and screenToTile also centre on
     * them.
     */
    public static int screenWidth, screenHeight;
    /**
     * Gates the fog image in drawTileSprite layer 6 and in drawFog, and decides whether drawUnits
     * skips fogged cells on row 0 or column 0.
     */
    public static boolean fogEnabled = true;
    public static boolean debugOutline = false;
    public static boolean fastDraw = true;
    /**
     * When set, loadSprites creates offscreenImage and drawTerrain paints into it, so paintScreen
     * copies a cached background instead of repainting the terrain each frame.
     */
    public static boolean offscreenEnabled = true;
    public static boolean showDebugInfo = false;
    /**
     * Chooses between the animated pointer sprite and the drawn red diamond in drawCursor.
     */
    public static boolean showMarker = true;
    /**
     * Read by loadAssets: only when this is set does it load titleBanner and move
     * gameState.topMargin below it.
     */
    public static boolean showTitleBanner = false;
    /**
     * Makes drawEndScreen show a full-screen image instead of text lines.
     */
    public static boolean showEndImages = false;
    /**
     * Six-slot sets picked by a tile's direction in drawTileSprite. Slot 0 is the base frame, slot
     * 1 + terrain type the height stack, and slot 5 the owner overlay. loadSprites makes the
     * highlight and alternate sets reuse slots 1 to 5 of this one.
     */
    public Sprite[] terrainSprites;
    public Sprite[] altTerrainSprites;
    public Sprite[] highlightSprites;
    /**
     * Four slots used for direction 3 cells: the base frame, the target stack, the plain stack
     * (the same object as terrainSprites[5]) and the owner overlay.
     */
    public Sprite[] indoorSprites;
    /**
     * Slot 0 draws type 2 objects and the multi-object marker, slot 1 type 3 ids below 10, and
     * slot 2 type 4 objects.
     */
    public Sprite[] itemSprites;
    public Sprite headSprite;
    public Sprite bodySprite;
    public Sprite shotSprite;
    public Sprite blastSprite;
    public Sprite attackSprite;
    public Sprite dayNightSprite;
    public Sprite summonSprite;

    public Image fogImage;
    public Image tilePattern;
    public static Image backgroundImage;
    public static Image iconImage;
    public Sprite scrollArrowSprite;
    public Sprite markerSprite;
    public Sprite levelSprite;
    public Image panelImage;
    public Image portraitFrame;
    public Sprite rankSprite;
    public Image titleBanner;
    public Sprite selectionSprite;
    public Sprite pointerSprite;
    /**
     * Grid search half-extents derived in the constructor. drawTerrain and drawFog scan twice
     * these values each way from the centre offset.
     */
    public static int tileColumns;
    public static int tileRows;
    /**
     * Captured from gameState.board once, in the constructor. drawCursor and the map passes read
     * it while other code reads gameState.board, so if the board object is later replaced this
     * field still holds the old one.
     */
    private Board currentMap;
    public MenuList gameState;
    public GameCanvas game;
    public InfoPanel infoPanel;
    /**
     * Reused buffer that collectObjects fills for each occupied cell in drawUnits, so no list is
     * allocated per cell.
     */
    private Vector cachedObjects;
    /**
     * Cached terrain background. drawTerrain writes into it through offscreenGraphics, and
     * paintScreen copies it whenever it is not null.
     */
    public Image offscreenImage;
    public Graphics offscreenGraphics;
    /**
     * Scratch points for drawCursor and the grid build, kept as fields so these steps allocate no
     * Point.
     */
    private Point cursorScreen;
    private Point cursorTile;
    private Point tileOffset;
    public static int charWidth;
    public static int charsPerLine;
    /**
     * Parallel arrays: entry i holds a grid offset relative to the scroll position and the screen
     * centre pixel it projects to. Only the first gridCount entries are filled.
     */
    private Point[] gridOffsets;
    private Point[] gridScreenPositions;
    /**
     * Set false once the list is built, and the list then serves every later frame.
     */
    private boolean gridNeedsBuild;
    private int gridCount;

    /**
     * Drops the offscreen image. paintScreen then skips the background copy until loadSprites
     * creates a new one.
     */
    public void clearBuffer() {
        offscreenImage = null;
    }

    /**
     * Loads the map tile, unit and effect sprites and, when enabled, the offscreen buffer,
     * requesting garbage collection before and after.
     */
    public void loadSprites() {
        Runtime.getRuntime().gc();
        // An exception at any step ends the loading there and is dropped, so the sprites not yet
        // reached stay null.
        try {
            // Each call makes a new image sized to the current screen, replacing any earlier one.
            if (offscreenEnabled) {
                offscreenImage = Image.createImage(screenWidth, screenHeight);
                offscreenGraphics = offscreenImage.getGraphics();
            }
            // Slots are filled only when empty, so a second call keeps the sprites already loaded.
            if (terrainSprites[0] == null) {
                terrainSprites[0] = new Sprite(228, 0, 2);
            }
            if (terrainSprites[1] == null) {
                terrainSprites[1] = new Sprite(231, 0, 10);
            }
            if (terrainSprites[2] == null) {
                terrainSprites[2] = new Sprite(227, 0, 10);
            }
            if (terrainSprites[3] == null) {
                terrainSprites[3] = new Sprite(232, 0, 10);
            }
            if (terrainSprites[4] == null) {
                terrainSprites[4] = new Sprite(230, 6, 0);
            }
            if (terrainSprites[5] == null) {
                terrainSprites[5] = new Sprite(226, 0, 7);
            }
            // This set and altTerrainSprites are reallocated on every call, so slot 0 gets a new
            // Sprite each time. Slots 1 to 5 hold the same objects as terrainSprites[1] to [5].
            highlightSprites = new Sprite[6];
            if (highlightSprites[0] == null) {
                highlightSprites[0] = new Sprite(225, 0, 2);
            }
            if (highlightSprites[1] == null) {
                highlightSprites[1] = terrainSprites[1];
            }
            if (highlightSprites[2] == null) {
                highlightSprites[2] = terrainSprites[2];
            }
            if (highlightSprites[3] == null) {
                highlightSprites[3] = terrainSprites[3];
            }
            if (highlightSprites[4] == null) {
                highlightSprites[4] = terrainSprites[4];
            }
            if (highlightSprites[5] == null) {
                highlightSprites[5] = terrainSprites[5];
            }
            altTerrainSprites = new Sprite[6];
            if (altTerrainSprites[0] == null) {
                altTerrainSprites[0] = new Sprite(235, 0, 2);
            }
            if (altTerrainSprites[1] == null) {
                altTerrainSprites[1] = terrainSprites[1];
            }
            if (altTerrainSprites[2] == null) {
                altTerrainSprites[2] = terrainSprites[2];
            }
            if (altTerrainSprites[3] == null) {
                altTerrainSprites[3] = terrainSprites[3];
            }
            if (altTerrainSprites[4] == null) {
                altTerrainSprites[4] = terrainSprites[4];
            }
            if (altTerrainSprites[5] == null) {
                altTerrainSprites[5] = terrainSprites[5];
            }
            if (indoorSprites[0] == null) {
                indoorSprites[0] = new Sprite(234, 1, 0);
            }
            if (indoorSprites[1] == null) {
                indoorSprites[1] = new Sprite(248, 6, 0);
            }
            // Set without a null check, as the same sprite as terrainSprites[5], so it has to come
            // after that slot is loaded above.
            indoorSprites[2] = terrainSprites[5];
            if (indoorSprites[3] == null) {
                indoorSprites[3] = new Sprite(244, 0, 2);
            }
            if (headSprite == null) {
                headSprite = new Sprite(247, 4, 5);
            }
            if (bodySprite == null) {
                bodySprite = new Sprite(246, 4, 8);
            }
            if (shotSprite == null) {
                shotSprite = new Sprite(245, 4, 0);
            }
            if (blastSprite == null) {
                blastSprite = new Sprite(250, 3, 0);
            }
        } catch (Exception exc) {
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Builds the view for the given canvas, taking its screenManager as gameState and that state's
     * board as currentMap. The sprite fields stay empty until loadAssets runs.
     */
    public MapView(GameCanvas target) {
        titleBanner = null;
        infoPanel = null;
        cachedObjects = new Vector(20);
        cursorScreen = new Point(0, 0);
        cursorTile = new Point(0, 0);
        tileOffset = new Point(0, 0);
        // Fixed capacity for the on-screen cell list built in drawTerrain or drawFog; the
        // screen size has to keep the visible cells within 400.
        gridOffsets = new Point[400];
        gridScreenPositions = new Point[400];
        gridNeedsBuild = true;
        game = target;
        // Example: a 176x208 screen gives 352 / 32 + 1 = 12 columns and 208 / 16 + 1 = 14 rows, so
        // the grid search covers x from -24 to 23 and y from -28 to 27.
        tileColumns = screenWidth * 2 / 32 + 1;
        tileRows = screenHeight / 16 + 1;
        gameState = game.screenManager;
        currentMap = gameState.board;
        // Only the arrays are made here. loadSprites and loadAssets fill their slots, and
        // loadSprites replaces the highlight and alternate arrays again.
        itemSprites = new Sprite[3];
        highlightSprites = new Sprite[6];
        terrainSprites = new Sprite[6];
        indoorSprites = new Sprite[4];
        altTerrainSprites = new Sprite[6];
    }

    /**
     * Runs loadSprites, then loads the item, effect, cursor, HUD and panel sprites and images, and
     * finally creates infoPanel. An IOException ends the sequence at that point, leaving later
     * fields null and infoPanel unset; paintScreen creates infoPanel itself in modes 3 to 5 when
     * it is missing.
     */
    public void loadAssets() {
        try {
            loadSprites();
            if (itemSprites[0] == null) {
                itemSprites[0] = new Sprite(240, 3, 0);
            }
            if (itemSprites[1] == null) {
                itemSprites[1] = new Sprite(218, 10, 0);
            }
            if (itemSprites[2] == null) {
                itemSprites[2] = new Sprite(233, 6, 0);
            }
            // The banner's height plus 5 px becomes the menu's topMargin, where drawMenu places
            // the title. Without the banner, topMargin keeps whatever gameState set.
            if (showTitleBanner && titleBanner == null) {
                titleBanner = Main.loadImage(257);
                gameState.topMargin = titleBanner.getHeight() + 5;
            }
            if (attackSprite == null) {
                attackSprite = new Sprite(256, 4, 0);
            }
            if (dayNightSprite == null) {
                dayNightSprite = new Sprite(258, 2, 0);
            }
            if (summonSprite == null) {
                summonSprite = new Sprite(236, 0, 6);
            }
            if (selectionSprite == null) {
                selectionSprite = new Sprite(243, 2, 0);
            }
            if (pointerSprite == null) {
                pointerSprite = new Sprite(224, 0, 3);
            }
            if (fogImage == null) {
                fogImage = Main.loadImage(238);
            }
            if (tilePattern == null) {
                tilePattern = Main.loadImage(229);
            }
            if (markerSprite == null) {
                markerSprite = new Sprite(241, 0, 5);
            }
            if (levelSprite == null) {
                levelSprite = new Sprite(249, 2, 0);
            }
            if (scrollArrowSprite == null) {
                scrollArrowSprite = new Sprite(237, 6, 0);
            }
            if (panelImage == null) {
                panelImage = Main.loadImage(251);
            }
            if (portraitFrame == null) {
                portraitFrame = Main.loadImage(252);
            }
            if (rankSprite == null) {
                rankSprite = new Sprite(253, 3, 0);
            }
            // Each call creates a new panel, replacing any earlier one.
            infoPanel = new InfoPanel(this);
        } catch (IOException ioex) {
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Draws the cursor at the board's cursor cell, either as the pointer sprite at frame animTick
     * or as a red diamond whose size grows with animTick.
     */
    public void drawCursor(Graphics g) {
        // Unlike the grid passes, the scroll is subtracted whole here, and the result is projected
        // as tile units rather than as doubled grid offsets.
        cursorTile.setXY(currentMap.cursorX - currentMap.scrollX, currentMap.cursorY - currentMap.scrollY);
        tileToScreen(cursorTile, cursorScreen);
        if (showMarker) {
            pointerSprite.drawAt(g, MenuList.animTick, cursorScreen.x, cursorScreen.y, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            // Outlined diamond around the cursor tile, drawn twice for a thicker line
            g.setColor(0xff0000);
            // Example: animTick 0 gives half sizes of 16 by 8, a 32x16 outline the size of one
            // cell. animTick 2 gives 18 by 10, then 19 by 11 on the second pass.
            int halfW = 16 + MenuList.animTick;
            int halfH = 8 + MenuList.animTick;
            g.drawLine(cursorScreen.x - halfW, cursorScreen.y, cursorScreen.x, cursorScreen.y - halfH);
            g.drawLine(cursorScreen.x, cursorScreen.y - halfH, cursorScreen.x + halfW, cursorScreen.y);
            g.drawLine(cursorScreen.x - halfW, cursorScreen.y, cursorScreen.x, cursorScreen.y + halfH);
            g.drawLine(cursorScreen.x, cursorScreen.y + halfH, cursorScreen.x + halfW, cursorScreen.y);
            halfW++;
            halfH++;
            g.drawLine(cursorScreen.x - halfW, cursorScreen.y, cursorScreen.x, cursorScreen.y - halfH);
            g.drawLine(cursorScreen.x, cursorScreen.y - halfH, cursorScreen.x + halfW, cursorScreen.y);
            g.drawLine(cursorScreen.x - halfW, cursorScreen.y, cursorScreen.x, cursorScreen.y + halfH);
            g.drawLine(cursorScreen.x, cursorScreen.y + halfH, cursorScreen.x + halfW, cursorScreen.y);
        }
    }

    /**
     * Draws the cursor, then the target marker and damage range when the canvas reports a visible
     * target.
     */
    private void drawCursorInfo(Graphics g) {
        drawCursor(g);
        // The value 1 both enables this branch and is passed as the frame, so frame 1 of
        // selectionSprite is drawn. It is placed at the board's cursorScreenPos rather than at the
        // projected cursorScreen.
        if (game.targetVisible == 1) {
            selectionSprite.drawAt(g, game.targetVisible, currentMap.cursorScreenPos.x, currentMap.cursorScreenPos.y, Graphics.HCENTER | Graphics.VCENTER);
            // Shown only when both bounds are positive. A 24x24 black box starts 4 px right of the
            // marker's right edge and 10 px above its top. Both numbers are centred 12 px into the
            // box: the minimum 1 px below the box top, the maximum 11 px below that.
            if (game.minDamage > 0 && game.maxDamage > 0) {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(0);
                g.fillRect(currentMap.cursorScreenPos.x + (selectionSprite.frameWidth / 2) + 4, (currentMap.cursorScreenPos.y - (selectionSprite.frameHeight / 2)) - 10, 24, 24);
                g.setColor(0xff2020);
                g.drawString("" + game.minDamage, currentMap.cursorScreenPos.x + (selectionSprite.frameWidth / 2) + 16, 1 + (currentMap.cursorScreenPos.y - (selectionSprite.frameHeight / 2) - 10), Graphics.TOP | Graphics.HCENTER);
                g.drawString("" + game.maxDamage, currentMap.cursorScreenPos.x + (selectionSprite.frameWidth / 2) + 16, 1 + (currentMap.cursorScreenPos.y - (selectionSprite.frameHeight / 2) + 11 - 10), Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    // Isometric projection from tile coordinates to screen pixels
    public static void tileToScreen(Point src, Point dst) {
        // One tile unit moves a point 8 px across and 4 px down per axis; the grid passes double
        // their offsets, so one grid step is 16 by 8. Example on a 176x208 screen: src (2,0) gives
        // (16 + 88, 8 - 52) = (104, -44).
        dst.x = (src.x - src.y) * 32 / 4 + screenWidth / 2;
        dst.y = (src.x + src.y) * 16 / 4 - screenHeight / 4;
    }

    // Inverse of tileToScreen, in 8-bit fixed point with rounding
    public static void screenToTile(Point src, Point dst) {
        // The sum is shifted up 8 bits and divided by 2048, then 128 is added before shifting
        // back, which rounds to the nearest whole. Example on 176x208: screen (104, -44) gives an
        // x sum of 6656 + 6656 - 5632 - 5632 = 2048, so x = (256 + 128) >> 8 = 1. The y sum is 0,
        // so the result is (1, 0): the grid offset whose doubled form (2, 0) gave that point in
        // tileToScreen.
        dst.y = (-64 * src.x + 32 * screenHeight + 128 * src.y + 32 * screenWidth << 8) / 2048 + 128 >> 8;
        dst.x = (64 * src.x + 32 * screenHeight + 128 * src.y - 32 * screenWidth << 8) / 2048 + 128 >> 8;
    }

    /**
     * Draws one layer of a packed tile value at a cell centre, reading the tile's fields through
     * Board's static getters. Any exception is caught and that layer is dropped, so one tile
     * cannot stop the pass.
     */
    private void drawTileSprite(Graphics g, int screenX, int screenY, int tile, int layerType) {
        try {
            int owner = Board.getOwner(tile);
            // Layer 1 is the base frame, 2 the height stack, 3 the owner overlay, 5 the owner
            // overlay raised by 15 px, and 6 the fog image shown only with fog on. A value of 0
            // in owner or height means nothing to draw, hence the frame - 1.
            if (layerType == 5) {
                if (owner != 0) {
                    indoorSprites[3].drawAt(g, owner - 1, screenX, (screenY - 16) + 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                return;
            } else if (layerType == 6) {
                if (fogEnabled) {
                    g.drawImage(fogImage, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
                }
                return;
            }
            // Read only for layers 1 to 3; layers 5 and 6 returned above using at most the owner.
            int direction = Board.getDirection(tile);
            int occupied = Board.getOccupied(tile);
            int terrainType = Board.getTerrainType(tile);
            int height = Board.getHeight(tile);
            Sprite[] spriteArray = null;
            // Direction picks the set: 0 terrainSprites, 1 altTerrainSprites, 2 highlightSprites,
            // while 3 takes its own path and returns. Any other value leaves spriteArray null, so
            // the draw below throws and the catch drops it.
            switch (direction) {
                case 0: {
                    spriteArray = terrainSprites;
                    break;
                }
                case 1: {
                    spriteArray = altTerrainSprites;
                    break;
                }
                case 2: {
                    spriteArray = highlightSprites;
                    break;
                }
                case 3: {
                    switch (layerType) {
                        case 1: {
                            indoorSprites[0].drawAt(g, occupied, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        case 2: {
                            if (height != 0) {
                                if (Board.isTarget(tile)) {
                                    // Target stacks above height 6 drop by 5: height 8 becomes 3
                                    // and draws frame 2. The frame is drawn twice, bottom-anchored
                                    // at the cell's lower tip and again 16 px higher.
                                    if (height > 6) {
                                        height -= 5;
                                    }
                                    indoorSprites[1].drawAt(g, height - 1, screenX, screenY + 8, Graphics.BOTTOM | Graphics.HCENTER);
                                    indoorSprites[1].drawAt(g, height - 1, screenX, screenY - 8, Graphics.BOTTOM | Graphics.HCENTER);
                                } else {
                                    indoorSprites[2].drawAt(g, height - 1, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            }
                            break;
                        }
                        case 3: {
                            if (owner != 0) {
                                indoorSprites[3].drawAt(g, owner - 1, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
                            }
                            break;
                        }
                    }
                    return;
                }
            }
            switch (layerType) {
                case 1: {
                    // Layer 1 uses the tile's occupied field as the base frame index.
                    spriteArray[0].drawAt(g, occupied, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                case 2: {
                    if (height != 0) {
                        // Example: terrain type 2 with height 3 draws frame 2 of spriteArray[3],
                        // bottom-anchored at the cell's lower tip 8 px below centre. Height 0
                        // draws nothing.
                        spriteArray[1 + terrainType].drawAt(g, height - 1, screenX, screenY + 8, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    break;
                }
                case 3: {
                    if (owner != 0) {
                        // Owner n draws frame n - 1 of slot 5; owner 0 draws nothing.
                        spriteArray[5].drawAt(g, owner - 1, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    break;
                }
            }
        } catch (Exception exc) {
        }
    }

    /**
     * Draws, for each visible cell in grid-list order, the layers above the background: the height
     * stacks drawTerrain left out, objects, the unit, the route marker and the shot, muzzle and
     * blast effects. This pass does not build the grid list, so it relies on drawTerrain or
     * drawFog having done so; with an empty list it draws nothing. drawExtra is passed on to
     * drawUnit.
     */
    private void drawUnits(Graphics g, Board map, boolean drawExtra) {
        Point tilePos = new Point();
        Point screenPos = new Point();
        for (int i = 0; i < gridCount; i++) {
            // The grid offset plus half the scroll gives the board index. For example, offset (-3,
            // 2) with scrollX 7 and scrollY 10 gives (0, 7).
            tilePos.setXY(gridOffsets[i].x + (map.scrollX >> 1), gridOffsets[i].y + (map.scrollY >> 1));
            // Offsets that land off the board are skipped, so cells past the edges draw nothing
            // here.
            if (tilePos.isInside(map.rows, map.cols)) {
                short tile = gameState.board.tiles[tilePos.x][tilePos.y];
                screenPos.copyFrom(gridScreenPositions[i]);
                // With fog on, marked tiles on row 0 or column 0 are skipped here; drawFog
                // covers them and their outer neighbours with the fog image.
                if (!fogEnabled || !Board.isFogged(tile) || (tilePos.x != 0 && tilePos.y != 0)) {
                    // Roofed direction 3 cells with an owner show only the raised owner overlay.
                    // Their stack, objects and unit are left out, though the route marker and
                    // effects below still draw.
                    if (Board.getDirection(tile) == 3 && Board.isRoofed(tile) && Board.getOwner(tile) != 0) {
                        drawTileSprite(g, screenPos.x, screenPos.y, tile, 5);
                    } else {
                        int tileType = Board.getTerrainType(tile);
                        // drawTerrain paints the stacks of terrain types 0 and 2 into the
                        // background. Every other type is drawn here, in the same pass as units,
                        // so its order relative to them follows the grid list.
                        if (tileType != 0 && tileType != 2) {
                            drawTileSprite(g, screenPos.x, screenPos.y, tile, 2);
                        }
                        if (Board.hasOccupant(tile)) {
                            // The cell's objects are gathered into cachedObjects; count is what
                            // collectObjects returns, and the loop below reads that many entries.
                            int count = gameState.board.collectObjects(cachedObjects, tilePos, true, false);
                            if (count > 0) {
                                // With several objects, type 3 markers are drawn first and item
                                // frame 2 goes on top. A single object is drawn by its own type.
                                if (cachedObjects.size() > 1) {
                                    for (int j = 0; j < count; j++) {
                                        MapObject item = (MapObject) cachedObjects.elementAt(j);
                                        if (item.type == 3) {
                                            drawObject(g, screenPos.x, screenPos.y, item);
                                        }
                                    }
                                    itemSprites[0].drawAt(g, 2, screenPos.x, screenPos.y, Graphics.HCENTER | Graphics.VCENTER);
                                } else {
                                    drawObject(g, screenPos.x, screenPos.y, (MapObject) cachedObjects.firstElement());
                                }
                            }
                            // Any unit is drawn after the objects, so it sits on top of them.
                            Unit unitAtTile = gameState.board.getUnitAt(tilePos);
                            if (unitAtTile != null) {
                                drawUnit(g, screenPos.x, screenPos.y, unitAtTile, drawExtra, true);
                            }
                        }
                    }
                    // Route markers show in any mode when gameMode is 0, and otherwise in every
                    // mode except 6.
                    if ((MenuList.gameMode == 0 || gameState.mode != 6) && Board.isOnRoute(tile)) {
                        // Steps left on the route from this tile, minus one while the unit
                        // is between tiles, cost 2 move points each. Example: 5 queued, this tile
                        // at index 2, not moving gives 3 steps, which is 6 points. With movePoints
                        // 6 it draws frame 2; with 5 it draws frame 3. A route tile requires
                        // focusUnit to be set.
                        int mask = ((gameState.board.focusUnit.routes[0].size() - gameState.board.focusUnit.indexOnRoute(tilePos)) - (!gameState.board.focusUnit.position.equals(gameState.board.focusUnit.nextCell) ? 1 : 0)) * 2 <= gameState.board.focusUnit.movePoints ? 2 : 3;
                        markerSprite.drawAt(g, mask, screenPos.x, screenPos.y, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    if (gameState.impact && gameState.impactPoint.equals(tilePos)) {
                        // The impact alternates frames 2 and 3 every 50 impactFrames: 120 gives
                        // 120 / 50 % 2 = 0, so frame 2, and 160 gives 1, so frame 3. It is raised
                        // 20 px and shifted by impactOffset. The muzzle flash below uses frames 0
                        // and 1 the same way.
                        int frame = (gameState.impactFrames / 50) % 2;
                        shotSprite.drawAligned(g, 2 + frame, 0, screenPos.x + gameState.impactOffset.x, (screenPos.y - 20) + gameState.impactOffset.y, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    if (gameState.muzzleFlash && gameState.muzzlePoint.equals(tilePos)) {
                        int frame = (gameState.muzzleFrames / 50) % 2;
                        shotSprite.drawAligned(g, frame, 0, screenPos.x + gameState.muzzleOffset.x, (screenPos.y - 20) + gameState.muzzleOffset.y, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    if (gameState.blast && gameState.blastPoint.equals(tilePos)) {
                        // Blast frames cycle through 0 to 2 every 33 blastFrames: 70 gives frame
                        // 2, and 100 gives 3 % 3 = 0.
                        int frame = (gameState.blastFrames / 33) % 3;
                        blastSprite.drawAligned(g, frame, 0, screenPos.x, screenPos.y, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
        }
    }

    /**
     * Repaints the whole background. It clears to black, then for each visible cell draws the base
     * frame and, except for direction 3, the height stack of terrain types 0 and 2 and the owner
     * overlay. paintScreen calls it only when mapDirty is set, into the offscreen image when that
     * is enabled.
     */
    private void drawTerrain(Graphics g, Board map) {
        Point screenPos = new Point();
        Point tilePos = new Point();
        // Build once the list of grid offsets whose tiles fall on screen
        if (gridNeedsBuild) {
            // Every offset in the search range is projected in doubled tile units and kept only if
            // its cell box reaches the screen. Offsets are stored x-major, then by y, which sets
            // the draw order of every pass that walks the list.
            for (int x = -tileColumns * 2; x < tileColumns * 2; x++) {
                for (int y = -tileRows * 2; y < tileRows * 2; y++) {
                    Point offset = new Point(x, y);
                    tileOffset.setXY(x * 2, y * 2);
                    tileToScreen(tileOffset, screenPos);
                    if (!isOffScreen(screenPos)) {
                        gridOffsets[gridCount] = offset;
                        gridScreenPositions[gridCount] = new Point(screenPos);
                        gridCount++;
                    }
                }
            }
            gridNeedsBuild = false;
        }
        synchronized (g) {
            g.setColor(0x000000);
            // The fill leaves off-board areas black, since cells outside the board are skipped
            // below.
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0x000000);
            for (int i = 0; i < gridCount; i++) {
                tilePos.setXY(gridOffsets[i].x + (map.scrollX >> 1), gridOffsets[i].y + (map.scrollY >> 1));
                if (tilePos.isInside(map.rows, map.cols)) {
                    short tile = map.tiles[tilePos.x][tilePos.y];
                    screenPos.copyFrom(gridScreenPositions[i]);
                    drawTileSprite(g, screenPos.x, screenPos.y, tile, 1);
                    // Direction 3 cells get only their base frame in this pass.
                    if (Board.getDirection(tile) != 3) {
                        int terrain = Board.getTerrainType(tile);
                        if (terrain == 0 || terrain == 2) {
                            drawTileSprite(g, screenPos.x, screenPos.y, tile, 2);
                        }
                        drawTileSprite(g, screenPos.x, screenPos.y, tile, 3);
                    }
                }
            }
        }
    }

    /**
     * Draws the fog image over each visible fogged cell when fog is on. If drawTerrain has not
     * built the shared grid list yet, this method builds it the same way.
     */
    private void drawFog(Graphics g, Board map) {
        Point screenPos = new Point();
        Point tilePos = new Point();
        if (gridNeedsBuild) {
            for (int x = -tileColumns * 2; x < tileColumns * 2; x++) {
                for (int y = -tileRows * 2; y < tileRows * 2; y++) {
                    Point offset = new Point(x, y);
                    tileOffset.setXY(x * 2, y * 2);
                    tileToScreen(tileOffset, screenPos);
                    if (!isOffScreen(screenPos)) {
                        gridOffsets[gridCount] = offset;
                        gridScreenPositions[gridCount] = new Point(screenPos);
                        gridCount++;
                    }
                }
            }
            gridNeedsBuild = false;
        }
        synchronized (g) {
            for (int i = 0; i < gridCount; i++) {
                tilePos.setXY(gridOffsets[i].x + (map.scrollX >> 1), gridOffsets[i].y + (map.scrollY >> 1));
                if (tilePos.isInside(map.rows, map.cols)) {
                    short tile = map.tiles[tilePos.x][tilePos.y];
                    screenPos.copyFrom(gridScreenPositions[i]);
                    if (Board.isFogged(tile) && fogEnabled) {
                        drawTileSprite(g, screenPos.x, screenPos.y, tile, 6);
                        // Edge cells also fog their outside neighbour. On column x = 0 the image
                        // repeats one grid step toward negative x (16 px left, 8 up); on y = 0 it
                        // repeats one step toward negative y (16 px right, 8 up). The corner (0,
                        // 0) takes only the x branch.
                        if (tilePos.x == 0) {
                            drawTileSprite(g, screenPos.x - 16, screenPos.y - 8, tile, 6);
                        } else if (tilePos.y == 0) {
                            drawTileSprite(g, screenPos.x + 16, screenPos.y - 8, tile, 6);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws a unit on the map, with movement, ground marker, health and move bars and damage text.
     * When onMap is false it draws only the head at column 3 and the body at frame 0, row 0, with
     * no bars.
     */
    public void drawUnit(Graphics g, int screenX, int screenY, Unit unit, boolean drawExtra, boolean onMap) {
        int walkFrame = 0;
        // With drawExtra false, the board's focus unit is not drawn at all.
        if (!drawExtra && unit == gameState.board.focusUnit) {
            return;
        }
        if (onMap) {
            if (!unit.position.equals(unit.nextCell)) {
                // Interpolate the position while the unit moves to the next tile
                int deltaX = unit.nextCell.x - unit.position.x;
                int deltaY = unit.nextCell.y - unit.position.y;
                int moveOffsetX = (deltaX - deltaY) * 32 / 2;
                int moveOffsetY = (deltaX + deltaY) * 16 / 2;
                // stepProgress is the move progress in percent. A one-cell step spans 16 px
                // across and 8 px down. Example: dx 1, dy 0 at 50 gives an offset of +8, +4.
                screenX += moveOffsetX * unit.stepProgress / 100;
                screenY += moveOffsetY * unit.stepProgress / 100;
                // Example: stepProgress 60 with stepAmount 20 gives walk frame 3, and 80 gives 4 %
                // 4 = 0.
                walkFrame = (unit.stepProgress / Board.stepAmount) % 4;
            } else {
                // A standing unit gets a ground marker 2 px below centre: frame 0 for the focus
                // unit, 4 once turnDone is set, and 1 otherwise. Moving units get none.
                int overlay = unit == gameState.board.focusUnit ? 0 : unit.turnDone ? 4 : 1;
                markerSprite.drawAt(g, overlay, screenX, screenY + 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        if (unit.health > 0) {
            int offsetX = -3;
            // The head sits 3 px left of centre, or 3 px right on the map when heading is 1 or 2.
            if (onMap && (unit.heading == 1 || unit.heading == 2)) {
                offsetX = 3;
            }
            // The head column is the heading on the map and 3 elsewhere. The row is the unit id
            // for type 0 units in gameMode 0, 0 for type 0 in other modes, and unitType + 2 for
            // other types. The head is anchored at its bottom and the body at its top on the same
            // line, so they meet there.
            headSprite.drawAligned(g, onMap ? unit.heading : 3, unit.unitType == 0 ? ((MenuList.gameMode == 0) ? unit.id : 0) : unit.unitType + 2, screenX + offsetX, (screenY - bodySprite.frameHeight) + 4, Graphics.BOTTOM | Graphics.HCENTER);
            bodySprite.drawAligned(g, walkFrame, onMap ? unit.turnDirection : 0, screenX, (screenY - bodySprite.frameHeight) + 4, Graphics.TOP | Graphics.HCENTER);
        }
        if (!onMap) {
            return;
        }
        g.setColor(0xff0000);
        // Red health bar up to 20 px wide, its top at screenY minus half the head height minus 15.
        // Health 7 of 30 gives 140 / 30 = 4 px; health 1 of 30 gives 0, which is raised to 1 so a
        // living unit still shows a bar.
        int healthWidth = unit.health * 20 / unit.maxHealth;
        if (healthWidth == 0 && unit.health > 0) {
            healthWidth = 1;
        }
        g.fillRect(screenX - 10, (screenY - headSprite.frameHeight / 2) - 15, healthWidth, 2);
        if (unit.unitType == 0) {
            g.setColor(0xff);
            // Type 0 units also get a blue move bar 2 px higher, with movePoints scaled to 20 px
            // by maxMoves; for example, 3 of 6 gives 10 px.
            int moveWidth = unit.movePoints * 20 / unit.maxMoves;
            g.fillRect(screenX - 10, (screenY - headSprite.frameHeight / 2) - 17, moveWidth, 2);
        }
        if (unit.hit) {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.setColor(0xff0000);
            // The damage number is lifted by hitFrame * 30 / 100, so hitFrame 50 draws it 15 px
            // higher than hitFrame 0.
            g.drawString("" + unit.damage, screenX, (screenY - 10) - (unit.hitFrame * 30 / 100), Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Picks the sprite by object type: types 2 and 4 index itemSprites[0] and [2] by id and id -
     * 1, type 3 goes through the id ranges below, and other types draw nothing.
     */
    private void drawObject(Graphics g, int screenX, int screenY, MapObject object) {
        // The order of the id tests matters: 60 and up means summon, 50 to 59 attack (shifted a
        // half tile up-right), 41 a special terrain frame, below 10 an item frame, and the remaining
        // 30s and 40s a level frame at id - 31. Ids 10 to 29 draw nothing.
        if (object.type == 2) {
            itemSprites[0].drawAt(g, object.id, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
        } else if (object.type == 3) {
            // Examples: id 63 draws summon frame 3; id 57 attack frame 7, 16 px right and up; id 7
            // item frame 7; id 35 level frame 4, 8 px up.
            if (object.id >= 60) {
                summonSprite.drawAt(g, object.id - 60, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
            } else if (object.id >= 50) {
                attackSprite.drawAt(g, object.id - 50, screenX + 16, screenY - 16, Graphics.HCENTER | Graphics.VCENTER);
            } else if (object.id == 41) {
                terrainSprites[4].drawAt(g, 1, screenX, screenY + 8, Graphics.BOTTOM | Graphics.HCENTER);
            } else if (object.id < 10) {
                itemSprites[1].drawAt(g, object.id, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
            } else if (object.id >= 30) {
                levelSprite.drawAt(g, object.id - 31, screenX, screenY - 8, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (object.type == 4) {
            itemSprites[2].drawAt(g, object.id - 1, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Paints one frame for the current gameState.mode: 0 the menu, 1, 2 and 6 the map with its
     * HUD, 3 to 5 the info panel, and 8 the end screen. Other modes draw nothing here. The debug
     * overlay is drawn after any mode.
     */
    public void paintScreen(Graphics g) {
        switch (gameState.mode) {
            case 0: {
                drawMenu(g);
                break;
            }
            case 1:
            case 2:
            case 6: {
                // The background is repainted only when the board sets mapDirty, and the flag is
                // cleared here afterwards, so scrolling or tile changes have to set it for the
                // view to update.
                if (gameState.board.mapDirty) {
                    if (offscreenEnabled) {
                        drawTerrain(offscreenGraphics, currentMap);
                    } else {
                        drawTerrain(g, currentMap);
                    }
                    gameState.board.mapDirty = false;
                }
                // With the offscreen buffer, the cached background is copied every map frame; when
                // the image is null, this copy is skipped.
                if (offscreenImage != null) {
                    g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                // Units go before the fog so its markers cover them, and the HUD comes last.
                drawUnits(g, currentMap, true);
                drawFog(g, currentMap);
                // The day or night indicator is centred on the bottom edge, at frame 1 when night
                // is set.
                dayNightSprite.drawAt(g, currentMap.night ? 1 : 0, screenWidth / 2, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
                // The focus unit's status box goes at the top right. If the unit carries anything,
                // the item at currentIndex is previewed at the top left.
                if (gameState.board.focusUnit != null) {
                    drawUnitStatus(g, gameState.board.focusUnit, screenWidth, 0);
                    if (gameState.board.focusUnit.inventory.size() > 0) {
                        drawItemPreview(g, (MapObject) gameState.board.focusUnit.inventory.elementAt(gameState.board.focusUnit.currentIndex), 0, 0);
                    }
                }
                int statusWidth = 0;
                // Tiled boxes go under the left and right soft labels, each sized label width plus
                // 4 by font height plus 4 and anchored to the bottom corners. An empty label gets
                // no box, and the centre label gets none.
                int statusLeftWidth = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM).stringWidth(gameState.leftSoftLabel) + 4;
                int statusHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight() + 4;
                int statusY = screenHeight - statusHeight;
                if (!"".equals(gameState.leftSoftLabel)) {
                    fillTiledRect(g, statusWidth, statusY, statusLeftWidth, statusHeight);
                }
                int rightWidth = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM).stringWidth(gameState.rightSoftLabel) + 4;
                int statusRightX = screenWidth - rightWidth;
                if (!"".equals(gameState.rightSoftLabel)) {
                    fillTiledRect(g, statusRightX, statusY, rightWidth, statusHeight);
                }
                // Shown only when turnGoal is positive; turnCount 3 with turnGoal 10 draws "3/10"
                // centred at the top on a tiled box.
                if (gameState.board.turnGoal > 0) {
                    String turnText = "" + gameState.board.turnCount + "/" + gameState.board.turnGoal;
                    int labelWidth = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).stringWidth(turnText) + 4;
                    int labelHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight() + 4;
                    int labelX = (screenWidth - labelWidth) >> 1;
                    fillTiledRect(g, labelX, 0, labelWidth, labelHeight);
                    g.drawString(turnText, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
                }
                // The bar is drawn dim, with 2 px side insets and no lift off the bottom.
                drawBottomBar(g, true, 2, 0, 2);
                // Cleared on every map frame; only mapDirty controls the terrain repaint.
                gameState.board.viewDirty = false;
                // Modes 1 and 2 draw the cursor and target details; mode 6 replaces them with one
                // grey centred line.
                if (gameState.mode != 6) {
                    drawCursorInfo(g);
                } else {
                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.setColor(0xcccccc);
                    g.drawString(Main.readString(83), screenWidth >> 1, 10, Graphics.TOP | Graphics.HCENTER);
                }
                if (Board.messageVisible) {
                    // The message panel stays up for 5000 ms from messageStartTime, and the first
                    // frame after that clears messageVisible.
                    if (Board.messageStartTime + 5000L > System.currentTimeMillis()) {
                        drawMessagePanel(g);
                    } else {
                        Board.messageVisible = false;
                    }
                }
                break;
            }
            case 3:
            case 4:
            case 5: {
                // The first frame in these modes without a panel creates and resets it but paints
                // nothing; painting starts on the next frame.
                if (infoPanel == null) {
                    infoPanel = new InfoPanel(this);
                    infoPanel.reset();
                } else {
                    infoPanel.paint(g);
                }
                break;
            }
            case 8: {
                drawEndScreen(g);
                break;
            }
        }
        if (showDebugInfo) {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(0xff, 0, 0);
            g.drawString("" + Runtime.getRuntime().freeMemory(), screenWidth - 10, 10, Graphics.TOP | Graphics.RIGHT);
            g.setColor(0, 0, 0xff);
            g.drawString("" + Runtime.getRuntime().totalMemory(), screenWidth - 10, 20, Graphics.TOP | Graphics.RIGHT);
            g.setColor(0, 0, 0xff);
            g.drawString("" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()), screenWidth - 10, 30, Graphics.TOP | Graphics.RIGHT);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(0xff, 0, 0);
            g.drawString("" + Main.freeSpace, 10, 10, Graphics.TOP | Graphics.LEFT);
            g.setColor(0, 0, 0xff);
        }
    }

    /**
     * Clears to black, then shows either the outcome 1 result or the other result, as an image
     * when showEndImages is set or otherwise as large red text.
     */
    public void drawEndScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xff0000);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        if (gameState.outcome == 1) {
            if (showEndImages) {
                // The image is loaded on each call and not kept; a null result leaves only the
                // black screen.
                Image img = Main.loadImage(255);
                if (img != null) {
                    g.drawImage(img, (screenWidth - img.getWidth()) >> 1, (screenHeight - img.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // One line, placed one font height below the centred slot, where the second line
                // of the other result also goes.
                g.drawString("" + Main.readString(86), screenWidth >> 1, (screenHeight / 2) - (g.getFont().getHeight() / 2) + g.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
            }
            return;
        } else if (showEndImages) {
            Image img = Main.loadImage(254);
            if (img != null) {
                g.drawImage(img, (screenWidth - img.getWidth()) >> 1, (screenHeight - img.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
            }
            return;
        } else {
            g.drawString(Main.readString(85), screenWidth >> 1, (screenHeight / 2) - (g.getFont().getHeight() / 2), Graphics.TOP | Graphics.HCENTER);
            g.drawString("" + Main.readString(87), screenWidth >> 1, (screenHeight / 2) - (g.getFont().getHeight() / 2) + g.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws a menu list: black screen, optional banner, the title at topMargin, an optional notice
     * line, the rows from scrollOffset, up and down arrows when more rows exist, and the soft
     * labels in their own colours. When gameState.locked is set, only the locked text is shown.
     */
    public void drawMenu(Graphics g) {
        // Width of a 16-digit string in the small font. Screen 1 uses it to left-align its items
        // in a centred column of that width.
        int stringWidth = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("1234567890123456");
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (gameState.locked) {
            drawLockedText(g);
            return;
        }
        if (titleBanner != null) {
            g.drawImage(titleBanner, (screenWidth - titleBanner.getWidth()) >> 1, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.setColor(0xcccccc);
        g.drawString(gameState.title, screenWidth >> 1, gameState.topMargin, Graphics.TOP | Graphics.HCENTER);
        // i is the running top of the rows, starting just below the title.
        int i = gameState.topMargin + gameState.titleHeight;
        // The host on screen 26 gets one red line before the list, which pushes the rows down by
        // lineHeight.
        if (gameState.isHost && gameState.screen == 26) {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            g.setColor(0xff0000);
            g.drawString(Main.readString(88), screenWidth >> 1, i, Graphics.TOP | Graphics.HCENTER);
            i += gameState.lineHeight;
        }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xffffff);
        // Centres the listed rows in menuHeight. Example: 100 px with 5 rows of 12 adds 20.
        i += (gameState.menuHeight - (((gameState.visibleCount - gameState.scrollOffset) * gameState.lineHeight)) >> 1);
        // The up arrow sits 5 px above the first row when rows are scrolled off the top.
        if (gameState.scrollOffset > 0) {
            scrollArrowSprite.drawAt(g, 4, screenWidth >> 1, i - 5, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Rows run from scrollOffset to visibleCount - 1, so visibleCount is the end index, not a
        // count of the rows shown.
        for (int row = gameState.scrollOffset; row < gameState.visibleCount; row++) {
            // In stepwise menus the row at cursor is highlighted; on screen 9 every row is.
            if ((gameState.stepwise && row == gameState.cursor) || gameState.screen == 9) {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.setColor(0xffff33);
            } else {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(0xcccc33);
            }
            // Centres the current font in one row: a 14 px font in 12 px rows moves the text up 1
            // px.
            int textY = i - ((g.getFont().getHeight() - gameState.lineHeight) >> 1);
            // Screens 22, 28, 25 and 2 draw a label at the left and a value at the right, and
            // screen 25 adds a middle column at x 70. Screen 2 shows one of two strings according
            // to Main.optionFlags[row].
            if (gameState.screen == 22) {
                g.drawString(gameState.itemLabels[row], 3, textY, Graphics.TOP | Graphics.LEFT);
                g.drawString("" + gameState.itemAmounts[row] + "/" + gameState.itemLimits[row], screenWidth - 3, textY, Graphics.TOP | Graphics.RIGHT);
            } else if (gameState.screen == 28) {
                g.drawString(gameState.itemSubtitles[row], 3, textY, Graphics.TOP | Graphics.LEFT);
                g.drawString("" + gameState.itemWidths[row] + "x" + gameState.itemHeights[row], screenWidth - 3, textY, Graphics.TOP | Graphics.RIGHT);
            } else if (gameState.screen == 25) {
                g.drawString(gameState.itemLabels[row], 1, textY, Graphics.TOP | Graphics.LEFT);
                g.drawString("" + gameState.itemAmounts[row], 70, textY, Graphics.TOP | Graphics.LEFT);
                g.drawString(gameState.itemSubtitles[row], screenWidth, textY, Graphics.TOP | Graphics.RIGHT);
            } else if (gameState.screen == 2) {
                g.drawString(gameState.items[row], 20, textY, Graphics.TOP | Graphics.LEFT);
                g.drawString(Main.optionFlags[row] ? Main.readString(89) : Main.readString(90), screenWidth - 20, textY, Graphics.TOP | Graphics.RIGHT);
            } else if (gameState.screen == 1) {
                // Example: a 176 px screen with a 96 px reference width gives x = 40 for every
                // row.
                g.drawString(gameState.items[row], screenWidth - stringWidth >> 1, textY, Graphics.TOP | Graphics.LEFT);
            } else if (gameState.screen == 12 || gameState.screen == 11) {
                g.drawString(gameState.items[row], screenWidth >> 1, textY, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(gameState.items[row], screenWidth >> 1, textY, Graphics.TOP | Graphics.HCENTER);
            }
            i += gameState.lineHeight;
        }
        // The down arrow, 5 px below the last row, marks items beyond visibleCount.
        if (gameState.visibleCount < gameState.itemCount) {
            scrollArrowSprite.drawAt(g, 5, screenWidth >> 1, i + 5, Graphics.HCENTER | Graphics.VCENTER);
        }
        drawBottomBar(g, false, 2, 0, 2);
    }

    /**
     * Draws the three soft key labels at the bottom: the left one at leftPad, the middle one
     * centred, and the right one inset by rightPad. midPad lifts all three off the bottom edge.
     * When dim is false, each label gets its own colour.
     */
    public void drawBottomBar(Graphics g, boolean dim, int leftPad, int midPad, int rightPad) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        // Dim mode draws all three labels in one grey (0xDDDDDD), at the bottom left, centre and
        // right.
        g.setColor(dim ? 14540253 : 16737792);
        g.drawString(gameState.leftSoftLabel, leftPad, screenHeight - midPad, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(dim ? 14540253 : 16763955);
        g.drawString(gameState.centerSoftLabel, screenWidth >> 1, screenHeight - midPad, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(dim ? 14540253 : 13434675);
        g.drawString(gameState.rightSoftLabel, screenWidth - rightPad, screenHeight - midPad, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws the message panel: a black fill, a one-pixel frame just outside it (light on the top
     * and left, dark on the bottom and right), and each Board.messages entry on its own centred
     * line.
     */
    public void drawMessagePanel(Graphics g) {
        g.setColor(0);
        g.fillRect(panelX, panelY, panelWidth, panelHeight);
        int left = panelX - 1;
        int top = panelY - 1;
        int right = panelX + panelWidth;
        int bottom = panelY + panelHeight;
        g.setColor(0xffff33);
        g.drawLine(left, top, right, top);
        g.drawLine(left, top, left, bottom);
        g.setColor(0x666600);
        g.drawLine(left, bottom, right, bottom);
        g.drawLine(right, top, right, bottom);
        // Drawn from the top centre, the first line starts at 90% of lineHeight below the panel
        // top, e.g. 9 px for 10.
        int textY = panelY + lineHeight * 90 / 100;
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xffff33);
        for (int i = 0; i < Board.messages.length; i++) {
            g.drawString(Board.messages[i], panelX + (panelWidth >> 1), textY, Graphics.TOP | Graphics.HCENTER);
            // Lines step by lineHeight and are not clipped to the panel; with lineHeight 10 they
            // start at panelY + 9, + 19, + 29 and so on.
            textY += lineHeight;
        }
    }

    /**
     * Tests a cell centre against the screen, treating the cell as a 32 by 16 box.
     */
    private boolean isOffScreen(Point pt) {
        // The bottom limit is 16 px below the screen. Example with a height of 208: a centre at y
        // 230 is kept, since 222 < 224, and one at 233 is dropped.
        if (pt.x + 16 > 0 && pt.y + 8 > 0 && pt.x - 16 < screenWidth && pt.y - 8 < screenHeight + 16) {
            return false;
        }
        return true;
    }

    /**
     * Two large red lines: the first ends at the vertical centre and the second starts there.
     */
    public void drawLockedText(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        g.setColor(0xff0000);
        g.drawString(Main.readString(92), screenWidth >> 1, ((screenHeight >> 1) - g.getFont().getHeight()), Graphics.TOP | Graphics.HCENTER);
        g.drawString(Main.readString(91), screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws an item in a tiled box with its top-left at (x, y); types other than 2 and 4 get only
     * the box.
     */
    public void drawItemPreview(Graphics g, MapObject item, int x, int y) {
        int previewSize = 32;
        // The box is 34 by 18 and starts 2 px up and left, so a frame drawn at (x, y) has a 2 px
        // margin on those sides.
        fillTiledRect(g, x - 2, y - 2, previewSize + 2, previewSize / 2 + 2);
        if (item.type == 2) {
            itemSprites[0].drawAligned(g, item.id, 0, x, y, Graphics.TOP | Graphics.LEFT);
        } else if (item.type == 4) {
            itemSprites[2].drawAligned(g, item.id - 1, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a unit's head icon, plus rank minus upgradeCount when that is positive, in a tiled box
     * whose right edge is x.
     */
    public void drawUnitStatus(Graphics g, Unit unit, int x, int y) {
        int iconSize = 16;
        // The count shown is the rank minus upgradeCount, and only when positive.
        int upgrades = unit.getRank() - unit.upgradeCount;
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(0xffffff);
        // Example: x 176, 3 upgrades and a 6 px digit give labelX = 176 - 16 - 6 - 2 = 152 and a
        // width of 24, ending at 176. The icon centres at 161 and the digit starts at 170.
        int labelX = (x - iconSize) - ((upgrades > 0) ? g.getFont().stringWidth("" + upgrades) : 0) - 2;
        fillTiledRect(g, labelX, y, iconSize + (upgrades > 0 ? g.getFont().stringWidth("" + upgrades) : 0) + 2, iconSize);
        // Uses column 3 and the same row rule as drawUnit's head.
        headSprite.drawAligned(g, 3, unit.unitType == 0 ? (MenuList.gameMode == 0 ? unit.id : 0) : unit.unitType + 2, labelX + iconSize / 2 + 1, y, Graphics.TOP | Graphics.HCENTER);
        if (upgrades > 0) {
            g.drawString("" + upgrades, labelX + iconSize + 2, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Fills a rectangle by repeating tilePattern from its top-left; the clip cuts the last row and
     * column of tiles to the rectangle.
     */
    private void fillTiledRect(Graphics g, int x, int y, int width, int height) {
        int tileW = tilePattern.getWidth();
        int tileH = tilePattern.getHeight();
        g.setClip(x, y, width, height);
        // Example: width 34 with a 16 px tile draws at offsets 0, 16 and 32, and the last tile is
        // cut to 2 px.
        for (int i = 0; i < width; i += tileW) {
            for (int j = 0; j < height; j += tileH) {
                g.drawImage(tilePattern, x + i, y + j, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The clip is reset to the full screen rather than restored, so any clip a caller set
        // earlier is lost.
        g.setClip(0, 0, screenWidth, screenHeight);
    }
}
