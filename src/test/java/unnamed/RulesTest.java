/*
 * Calls methods and sets fields of the game's own classes inside one MIDlet, shared by all tests
 * and started once in @BeforeClass with a game begun and the main menu open. Before each test the
 * board is reloaded at level 0 on Easy, so a test may move units, change health or replace the
 * trigger list without affecting the next one. The record and fire helpers build trigger records
 * and install them on the board; sent and handle wrap the online session so that the exact bytes
 * one call writes, or the effect of one incoming packet, can be checked.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.FIRE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, run on the game's own classes inside one running MIDlet. */
public class RulesTest {
    static final String BOARD = "MenuList.instance.board";
    static Emulator game;
    static Class<?> main;
    Object board;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.wipe();
        game = Emulator.start();
        main = game.type("Main");
        // Hints are cleared before the four FIRE presses, as in GameJobsTest.newGame, and
        // SOFT_LEFT then leaves the menu open over the loaded board.
        game.set("Main.optionFlags[3]", false);
        game.press(FIRE, FIRE, FIRE, FIRE);
        game.waitFor("MenuList.instance.mode", 1);
        game.press(Emulator.SOFT_LEFT);
    }

    @AfterClass
    public static void stop() throws Exception {
        game.stop();
    }

    /** Each test starts from level 0 as loaded, on Easy, with the game held in its main menu. */
    @Before
    public void loadLevel() throws Exception {
        // The board is re-read for each test, since the field is an instance field and JUnit makes
        // a new test object each time.
        board = game.get(BOARD);
        game.set("MenuList.difficulty", 0);
        loadLevel(0);
    }

    void loadLevel(int level) throws Exception {
        // board.loadLevel returns what loadMap takes as its first argument; false and null are
        // passed for its other two.
        game.call(board, "loadMap", game.call(board, "loadLevel", level), false, null);
    }

    Object unit(int index) throws Exception {
        return game.get(board, "units[" + index + "]");
    }

    /**
     * The casts keep the low 16 bits of each id and value and the low 8 of the opcode, and every
     * record is placed at 1,1 unless a test moves it.
     */
    Object record(int id, int opcode, boolean requireAll, int... values) throws Exception {
        Object record = game.make("Record");
        game.set(record, "id", (short) id);
        game.set(record, "opcode", (byte) opcode);
        game.set(record, "requireAll", requireAll);
        short[] list = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            list[i] = (short) values[i];
        }
        game.set(record, "values", list);
        game.set(record, "position", game.make("Point", 1, 1));
        return record;
    }

    boolean fire(Object[] records, int id, boolean apply) throws Exception {
        // The records go into an array of the game's Record type, since the board's triggers field
        // can only hold that array type, not an Object array; the list is replaced on each call.
        Object array = java.lang.reflect.Array.newInstance(game.type("Record"), records.length);
        for (int i = 0; i < records.length; i++) {
            java.lang.reflect.Array.set(array, i, records[i]);
        }
        game.set(board, "triggers", array);
        return (Boolean) game.call(board, "fireTrigger", id, apply);
    }

    @Test
    public void resourcePackReaderFindsEveryKindOfEntry() throws Exception {
        // Entry 5 is only sought, and resourceLength then holds the length of "Options", 7.
        assertEquals("Load game", game.call(main, "readString", 2));
        game.call(main, "seekResource", 5);
        assertEquals("Options".length(), game.get("Main.resourceLength"));
        assertEquals(game.call(main, "readString", 1), game.call(main, "readString", 12));
        // assertSame shows that a second read of entry 7 returns the identical object, not an
        // equal copy.
        assertSame(game.call(main, "readString", 7), game.call(main, "readString", 7));
        assertEquals("", game.call(main, "readString", 6));
        assertArrayEquals(new String[] {"Day breaks."}, (String[]) game.call(main, "readStringArray", 221));
        assertEquals(9, ((String[]) game.call(main, "readStringArray", 33)).length);
        assertEquals("socket://localhost:5000", game.call(main, "readString", 285));
        // Entries from 289 up and array entry 400 give null instead of throwing.
        assertNull(game.call(main, "readString", 289));
        assertNull(game.call(main, "seekResource", 289));
        assertNull(game.call(main, "readStringArray", 400));
    }

    @Test
    public void everyCampaignLevelLoadsWithItsSoldiersBriefingAndExit() throws Exception {
        // Levels 0 to 12 each load two ready units and two objects and show text 160 plus the
        // level, e.g. 165 for level 5, whose exit trigger holds 6; level 12's holds 127.
        for (int level = 0; level <= 12; level++) {
            loadLevel(level);
            assertEquals(2, game.call(game.get(board, "readyUnits"), "size"));
            assertEquals(2, game.call(game.get(board, "objects"), "size"));
            assertEquals(160 + level, game.get(board, "shownTextId"));
            assertEquals((byte) (level == 12 ? 127 : level + 1), game.get(board, "triggers[2].nextLevel"));
            assertTrue(((String[]) game.call(main, "readStringArray", 160 + level)).length > 0);
        }
    }

    @Test
    public void damageHitRankAndHealMaths() throws Exception {
        // Object 1 of level 0 is the type-4 weapon, whose damage goes down from 225 at 3 to 150 at
        // 6 and roughly halves from 109 to 55 when the last argument is 1.
        Object rifle = game.call(game.get(board, "objects"), "elementAt", 1);
        assertEquals(4, game.get(rifle, "type"));
        assertEquals(225, game.call(rifle, "maxDamage", 3));
        assertEquals(150, game.call(rifle, "maxDamage", 6));
        assertEquals(109, game.call(rifle, "computeDamage", 6, 3, 0));
        assertEquals(55, game.call(rifle, "computeDamage", 6, 3, 1));
        // Negative hp gives 0 damage.
        game.set(rifle, "hp", -10);
        assertEquals(0, game.call(rifle, "computeDamage", 6, 3, 0));

        Object soldier = unit(0);
        game.set(soldier, "health", 11);
        // With health 11 the chance comes out as 2, still inside 0 to 100.
        assertEquals("a chance stays within 0 to 100", 2, game.call(soldier, "hitChance", 10, 50));
        // 1149 experience is rank 0 and 1150 rank 1, the threshold GameJobsTest uses to allow an
        // upgrade.
        game.set(soldier, "experience", 1149);
        assertEquals(0, game.call(soldier, "getRank"));
        game.set(soldier, "experience", 1150);
        assertEquals(1, game.call(soldier, "getRank"));

        Vector<?> inventory = (Vector<?>) game.get(soldier, "inventory");
        // On difficulty 1, a heal of 40 with object 0 carried takes health from 100 to 170 and
        // uses up the item; a second heal of 40 stops at 200, not 210.
        game.call(inventory, "addElement", game.call(game.get(board, "objects"), "elementAt", 0));
        game.set("MenuList.difficulty", 1);
        game.set(soldier, "health", 100);
        game.call(soldier, "heal", 40);
        assertEquals(170, game.get(soldier, "health"));
        assertEquals(0, inventory.size());
        game.call(soldier, "heal", 40);
        assertEquals(200, game.get(soldier, "health"));
    }

    @Test
    public void aFixtureWithAnEffectIdIsDrawn() throws Exception {
        // A type-3 object with id 5 is drawn into a 32 by 32 image; the test passes if drawObject
        // returns without throwing.
        Object fixture = game.make("MapObject", 3);
        game.set(fixture, "id", 5);
        game.call(game.get(game.get(game.midlet, "game"), "mapView"), "drawObject",
                Image.createImage(32, 32).getGraphics(), 16, 16, fixture);
    }

    @Test
    public void unitPanelTitleIsCentredOnANarrowLogo() throws Exception {
        Object view = game.get(game.get(game.midlet, "game"), "mapView");
        Object logo = game.get(view, "panelImage");
        // A 200 by 320 image stands in for the logo only while the panel is built and reset, so
        // the layout is computed from that width; the real logo is put back before painting.
        game.set(view, "panelImage", Image.createImage(200, 320));
        Object panel = game.make("InfoPanel", view);
        game.call(panel, "reset");
        game.set(view, "panelImage", logo);
        game.set(panel, "title", "Soldier");
        Image screen = Image.createImage(240, 320);
        game.call(panel, "paint", screen.getGraphics());
        int[] row = new int[240];
        int left = 240, right = 0;
        // Rows 55 to 79 are scanned for pixels of colour 0xcccccc with alpha masked off, keeping
        // the leftmost and rightmost hit; a title spanning 100 to 140 would give the required
        // midpoint of 120.
        for (int y = 55; y < 80; y++) {
            screen.getRGB(row, 0, 240, 0, y, 240, 1);
            for (int x = 0; x < 240; x++) {
                if ((row[x] & 0xffffff) == 0xcccccc) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        // A tolerance of 2 pixels allows for odd glyph widths.
        assertEquals(120, (left + right) / 2, 2);
    }

    @Test
    public void triggerOpcodesHoldOnlyWhenTheirConditionDoes() throws Exception {
        // Each record is given a distinct id, and fire runs only the one with that id against the
        // whole list, so one condition is checked at a time.
        Object guardDead = record(1, 2, true, 2);
        Object anyDown = record(2, 2, false, 0, 2);
        Object nearby = record(3, 1, false);
        Object standOn = record(4, 5, false, 1);
        Object carries = record(5, 4, false);
        game.set(carries, "carriedSerial", (short) 100);
        Object lies = record(6, 3, false, 200);
        game.call(game.get(lies, "position"), "setXY", 2, 1);
        Object gold = record(7, 9, false);
        game.set(gold, "subtype", (byte) 1);
        game.set(gold, "amount", (short) 5);
        Object paid = record(8, 2, true);
        game.set(paid, "prerequisiteId", (short) 7);
        Object[] all = {guardDead, anyDown, nearby, standOn, carries, lies, gold, paid};

        // Record 1 holds only once unit 2's health is -5, below zero counting as down as well as
        // zero.
        assertFalse(fire(all, 1, false));
        game.set(unit(2), "health", -5);
        assertTrue(fire(all, 1, false));
        // Record 2 lists units 0 and 2 with requireAll false, yet stays false with only unit 2
        // down; it holds once unit 0 is at 0 too, and unit 0's health is restored afterwards.
        assertFalse(fire(all, 2, false));
        game.set(unit(0), "health", 0);
        assertTrue(fire(all, 2, false));
        game.set(unit(0), "health", 100);

        // Record 3, moved to 2,2, holds, and stops holding once unit 1 is moved off to 4,4.
        game.call(game.get(nearby, "position"), "setXY", 2, 2);
        assertTrue(fire(all, 3, false));
        game.call(game.get(unit(1), "position"), "setXY", 4, 4);
        assertFalse(fire(all, 3, false));

        // Record 4 holds the first time unit 1 stands on the record's cell 1,1, and not on the
        // next call with nothing moved.
        game.call(game.get(unit(1), "position"), "setXY", 1, 1);
        game.call(game.get(unit(0), "position"), "setXY", 0, 0);
        assertTrue(fire(all, 4, false));
        assertFalse(fire(all, 4, false));

        // Record 5 holds only once unit 0 carries object 1.
        assertFalse(fire(all, 5, false));
        game.call(game.get(unit(0), "inventory"), "addElement", game.call(game.get(board, "objects"), "elementAt", 1));
        assertTrue(fire(all, 5, false));

        // Record 6, placed at 2,1, holds until object 0 is moved to 3,3.
        assertTrue(fire(all, 6, false));
        game.call(game.get(game.call(game.get(board, "objects"), "elementAt", 0), "position"), "setXY", 3, 3);
        assertFalse(fire(all, 6, false));

        // Record 7 returns false itself, while record 8, which needs record 7, holds once and then
        // not again, and gold grows by exactly 5; an id not in the list gives false.
        int before = (Integer) game.get(board, "gold");
        assertFalse(fire(all, 7, false));
        assertTrue(fire(all, 8, false));
        assertFalse(fire(all, 8, false));
        assertEquals(before + 5, game.get(board, "gold"));
        assertFalse(fire(all, 99, false));
    }

    @Test
    public void routesGoAroundWallsThatAlsoBlockTheLineOfFire() throws Exception {
        loadLevel(1);
        Object soldier = unit(0);
        Object target = game.make("Point", 8, 4);
        // The distances are flooded from 1,1 toward 8,4 before buildRoute, which reads them to
        // build the route.
        game.call(board, "floodDistances", 1, 1, -1, 8, 4);
        assertTrue((Boolean) game.call(board, "buildRoute", soldier, target, 0));
        Vector<?> route = (Vector<?>) game.get(soldier, "routes[0]");
        // The route starts at the target, so it is walked from its end, beginning at the soldier's
        // position.
        assertEquals(target, route.firstElement());
        short[][] tiles = (short[][]) game.get(board, "tiles");
        Object previous = game.get(soldier, "position");
        for (int i = route.size() - 1; i >= 0; i--) {
            Object step = route.elementAt(i);
            int x = (Integer) game.get(step, "x"), y = (Integer) game.get(step, "y");
            assertEquals("no step onto the wall", 0, game.call(game.type("Board"), "getTerrainType", (int) tiles[x][y]));
            // A squared distance of at most 2 allows one straight or one diagonal cell per step,
            // 1+1 for a diagonal.
            assertTrue("one cell a step", (Integer) game.call(step, "distanceSquared", previous) <= 2);
            previous = step;
        }
        assertTrue("single player walks diagonally too", route.size() < 10);
        assertFalse((Boolean) game.call(board, "hasClearLine", 4, 4, 6, 4));
        // The argument packs 4 in the low bits and 8 shifted left by 5, 260 in all.
        assertFalse("a wall of height 8 blocks the line too", (Boolean) game.call(game.type("Board"), "isPassable", 4 | 8 << 5));
        assertTrue((Boolean) game.call(board, "hasClearLine", 4, 1, 6, 1));
    }

    @Test
    public void aSavedGameLoadsBackAsItWas() throws Exception {
        Object soldier = unit(0);
        game.call(game.get(soldier, "position"), "setXY", 3, 4);
        game.set(soldier, "health", 77);
        game.set(soldier, "experience", 1234);
        // pickUp moves object 1 from the board into the soldier's inventory, so one board object
        // is expected after loading.
        game.call(soldier, "pickUp", board, game.call(game.get(board, "objects"), "elementAt", 1));
        game.call(board, "setFogged", game.make("Point", 7, 7), false);
        game.set(game.get(board, "triggers[1]"), "fired", true);
        game.set(board, "night", true);
        game.set(board, "gold", 4);
        game.set("MenuList.difficulty", 2);
        game.set("MenuList.instance.selectedIndex", 1);
        // Every value set here differs from what loadLevel(0) and the reset below give, so each
        // assertion after loading can only pass if the stream carried it.
        game.call(board, "selectUnit", unit(1));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Object out = game.make("DataWriter", bytes);
        // The board writes first and the menu state second, and the reads below take the same
        // order; swapping either pair would misread the stream.
        game.call(board, "save", out);
        game.call(game.get("MenuList.instance"), "writeState", out);
        loadLevel(0);
        game.set("MenuList.difficulty", 0);
        game.call(board, "selectUnit", unit(0));

        Object in = game.make("DataReader", new ByteArrayInputStream(bytes.toByteArray()));
        game.call(board, "loadState", in);
        game.call(game.get("MenuList.instance"), "readState", in);
        soldier = unit(0);
        assertEquals("3,4", game.get(soldier, "position.x") + "," + game.get(soldier, "position.y"));
        assertEquals(77, game.get(soldier, "health"));
        assertEquals(1234, game.get(soldier, "experience"));
        assertEquals(1, game.call(game.get(soldier, "inventory"), "size"));
        assertEquals(1, game.call(game.get(board, "objects"), "size"));
        short[][] tiles = (short[][]) game.get(board, "tiles");
        assertFalse((Boolean) game.call(game.type("Board"), "isFogged", (int) tiles[7][7]));
        // Only cell 7,7 was cleared, so its neighbour 7,6 must still be fogged after loading.
        assertTrue((Boolean) game.call(game.type("Board"), "isFogged", (int) tiles[7][6]));
        assertEquals(true, game.get(board, "triggers[1].fired"));
        assertEquals(false, game.get(board, "triggers[0].fired"));
        assertEquals(true, game.get(board, "night"));
        assertEquals(4, game.get(board, "gold"));
        assertEquals(2, game.get("MenuList.difficulty"));
        assertEquals(1, game.get(board, "focusUnit.id"));
    }

    @Test
    public void recordStoresKeepOptionsUserInfoAndSlots() throws Exception {
        // The arrays are the game's own, as the assertions after loadOptions show, so changing
        // them here changes the game's state directly.
        boolean[] flags = (boolean[]) game.get("Main.optionFlags");
        boolean[] hintShown = (boolean[]) game.get("MenuList.hintShown");
        flags[1] = false;
        hintShown[5] = true;
        game.call(main, "saveOptions");
        flags[1] = true;
        hintShown[5] = false;
        game.call(main, "loadOptions");
        assertFalse(flags[1]);
        assertTrue(hintShown[5]);
        // After the store is deleted, loadOptions writes it anew with one record per flag and one
        // per hint shown, 4 plus hintShown.length.
        RecordStore.deleteRecordStore("SHOptions");
        flags[2] = false;
        game.call(main, "loadOptions");
        RecordStore options = RecordStore.openRecordStore("SHOptions", false);
        assertEquals(4 + hintShown.length, options.getNumRecords());
        // Records start at 1: flag 2, set false just before, is record 3, and hint 5 is record 10,
        // after the four flag records.
        assertEquals("false", new String(options.getRecord(3)));
        assertEquals("true", new String(options.getRecord(5 + 5)));
        options.closeRecordStore();
        // Flags 1 and 2 are set back to true and saved, so later tests and restarts do not see
        // them off.
        flags[1] = true;
        flags[2] = true;
        game.call(main, "saveOptions");

        game.set("MenuList.userId", 42);
        game.set("MenuList.userName", "zed");
        game.set("MenuList.userFirstStat", 3);
        game.set("MenuList.userSecondStat", 9);
        game.call(main, "saveUserInfo");
        game.set("MenuList.userId", -1);
        game.set("MenuList.userName", null);
        game.call(main, "loadUserInfo");
        assertEquals(42, game.get("MenuList.userId"));
        assertEquals("zed", game.get("MenuList.userName"));
        assertEquals(9, game.get("MenuList.userSecondStat"));
        RecordStore user = RecordStore.openRecordStore("SHUserInfo", false);
        // Record 1 is overwritten with text that is not a number; loading with userId 7 then
        // leaves "7" in that record.
        user.setRecord(1, "x".getBytes(), 0, 1);
        user.closeRecordStore();
        game.set("MenuList.userId", 7);
        game.call(main, "loadUserInfo");
        user = RecordStore.openRecordStore("SHUserInfo", false);
        assertEquals("7", new String(user.getRecord(1)));
        user.closeRecordStore();

        int slots = (Integer) game.call(main, "getSaveSlotCount");
        // Slot 2 lands in record 6 of the save store, and writing it leaves the slot count
        // unchanged.
        game.call(main, "saveGame", 2, new byte[] {1, 2, 3, 4, 5, 6});
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, (byte[]) game.call(main, "readSaveSlot", 2));
        RecordStore saves = RecordStore.openRecordStore("SHSaveGame", false);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, saves.getRecord(6));
        saves.closeRecordStore();
        assertEquals(slots, game.call(main, "getSaveSlotCount"));
        assertNull(game.call(main, "readSaveSlot", slots + 5));
    }

    @Test
    public void hexStreamAndPacketFraming() throws Exception {
        // Seven hex digits make three whole bytes, so available is 3 and the odd last digit reads
        // as end of stream.
        InputStream hex = (InputStream) game.make("HexInputStream", new ByteArrayInputStream("00ff7f1".getBytes()));
        assertEquals(3, hex.available());
        assertEquals(0, hex.read());
        assertEquals(255, hex.read());
        assertEquals(127, hex.read());
        assertEquals(-1, hex.read());
        InputStream upper = (InputStream) game.make("HexInputStream", new ByteArrayInputStream("0A".getBytes()));
        // An uppercase digit reads as a negative value.
        assertTrue(upper.read() < 0);
        InputStream shortOne = (InputStream) game.make("HexInputStream", new ByteArrayInputStream("0102".getBytes()));
        // Four digits give only two of the three bytes asked for, so the array read must end in
        // EOFException.
        try {
            shortOne.read(new byte[3]);
            throw new AssertionError("a short stream must end in EOFException");
        } catch (EOFException expected) {
            // as documented
        }

        Object canvas = game.get(game.midlet, "game");
        ByteArrayOutputStream session = (ByteArrayOutputStream) game.make("PacketWriter", canvas);
        // Each packet opens with a two-byte command; a number follows as four bytes, high byte
        // first, and a string as a two-byte length and its bytes; a true last argument also sets
        // the menu's locked flag.
        assertArrayEquals(new byte[] {0, 2, 0, 0, 0, 7}, sent(session, "sendCommand", 2, 7, null, false, true));
        assertEquals(true, game.get("MenuList.instance.locked"));
        assertArrayEquals(new byte[] {0, 3, 0, 3, 'b', 'o', 'b'}, sent(session, "sendCommand", 3, 0, "bob", false, false));
        assertArrayEquals(new byte[] {0, 13, 0, 0, 0, 100, 1}, sent(session, "sendCommand", 13, 100, null, true, false));
        // Command 12 writes no payload, drops its 5, and sets lobbyRequested on the canvas.
        assertArrayEquals(new byte[] {0, 12}, sent(session, "sendCommand", 12, 5, null, true, false));
        assertEquals(true, game.get(canvas, "lobbyRequested"));
        // The selection packets show the payload growing with the first argument: for 1 only the
        // kind is written, for 3 a two-byte value and one byte, for 4 and 5 a two-byte value and a
        // number whose size differs between the two.
        assertArrayEquals(new byte[] {0, 14, 0, 1}, sent(session, "sendSelection", 1, 9, 9, true));
        assertArrayEquals(new byte[] {0, 14, 0, 3, 0, 2, 1}, sent(session, "sendSelection", 3, 2, 9, true));
        assertArrayEquals(new byte[] {0, 14, 0, 4, 0, 2, 0, (byte) 200, 0}, sent(session, "sendSelection", 4, 2, 200, false));
        assertArrayEquals(new byte[] {0, 14, 0, 5, 0, 1, 0, 40}, sent(session, "sendSelection", 5, 1, 40, false));
        // Unit 1 gets one weapon at index 0 so that the action packet has a weapon to write.
        game.set(unit(1), "currentIndex", 0);
        game.set(unit(1), "weaponCount", 1);
        assertArrayEquals(new byte[] {0, 14, 0, 2, 0, 1, 5, 0, 3, 0, 1},
                sent(session, "sendUnitAction", 2, unit(1), game.make("Point", 5, 0), 3));

        Object unit = unit(1);
        // A dummy step is put in the route so that the packet's clearing of it can be seen.
        game.call(game.get(unit, "routes[0]"), "addElement", game.make("Point", 1, 1));
        handle(session, "000b000200010700000100");
        assertSame(unit, game.get(canvas, "remoteUnit"));
        assertEquals(7, game.get(canvas, "remoteTarget.x"));
        assertEquals(0, game.call(game.get(unit, "routes[0]"), "size"));
        assertEquals(6, game.get("MenuList.instance.mode"));
        // wakeWriter is called after the first packet, before the next ones are fed in.
        game.call(session, "wakeWriter");
        handle(session, "ffff0002");
        assertEquals(16, game.get("MenuList.instance.screen"));
        assertEquals("That name is taken.", ((String[]) game.get("MenuList.instance.items"))[0]);
        handle(session, "000100010003616e6e00030005");
        assertEquals(22, game.get("MenuList.instance.screen"));
        assertEquals("ann", game.get("MenuList.instance.itemLabels[0]"));
        assertEquals((short) 5, game.get("MenuList.instance.itemLimits[0]"));
        // The menu is put back on screen -1 and remoteUnit cleared, so the session set-up below
        // starts from a state not left by these packets.
        game.call(game.get("MenuList.instance"), "showScreen", -1, null);
        game.set(canvas, "remoteUnit", null);

        // running is set by hand and the session attached to the canvas, so resetGameStateAll
        // finds a session to stop.
        game.set(session, "running", true);
        game.set(canvas, "session", session);
        game.call(canvas, "resetGameStateAll");
        assertEquals("leaving the online game stops the session's threads", false, game.get(session, "running"));
    }

    /** The bytes one send call put in the session's buffer, which is then emptied as the writer thread does. */
    byte[] sent(ByteArrayOutputStream session, String method, Object... args) throws Exception {
        game.call(session, method, args);
        byte[] bytes = session.toByteArray();
        session.reset();
        // flushPending is cleared along with the buffer, so the next call starts like a fresh
        // send.
        game.set(session, "flushPending", false);
        return bytes;
    }

    /** Feeds one server packet, given as the hex the server sends less its length, to the session. */
    void handle(ByteArrayOutputStream session, String packet) throws Exception {
        // The packet goes through a HexInputStream inside a DataReader, the same stack the session
        // reads from the server.
        Object in = game.make("DataReader", game.make("HexInputStream", new ByteArrayInputStream(packet.getBytes())));
        game.call(session, "handlePacket", in);
    }
}
