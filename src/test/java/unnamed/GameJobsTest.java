/*
 * Drives the game through Emulator key presses and reads or writes its fields by dotted paths, one
 * test per user job from the splash screen to exit. A fresh Emulator comes up before each test and
 * is stopped after it. The helpers newGame, walkTo and choose bundle the key sequences most tests
 * repeat, and each waits on a field value before returning, so the next press does not race the
 * game's own updates. All field paths hang off MenuList.instance, whose board holds the units.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.DOWN;
import static unnamed.Emulator.FIRE;
import static unnamed.Emulator.HASH;
import static unnamed.Emulator.SOFT_LEFT;
import static unnamed.Emulator.SOFT_RIGHT;
import static unnamed.Emulator.STAR;
import static unnamed.Emulator.UP;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** One test a job of the single-player game, played through the MIDlet as a user plays it. */
public class GameJobsTest {
    /**
     * MENU is the menu singleton, BOARD its board, FOCUS the unit the board has focused, and GUARD
     * the unit at index 2, which the tests below move, shoot and kill.
     */
    static final String MENU = "MenuList.instance", BOARD = MENU + ".board", FOCUS = BOARD + ".focusUnit",
            GUARD = BOARD + ".units[2]";
    Emulator game;

    @Before
    public void start() throws Exception {
        // wipe runs before every start here, while the restart tests below start again without it,
        // which is how they see options and saves survive.
        Emulator.wipe();
        game = Emulator.start();
    }

    @After
    public void stop() throws Exception {
        game.stop();
    }

    /** New game, single player, Easy, past the briefing, with hints off. */
    void newGame() throws Exception {
        // Clearing flag 3 keeps the four FIRE presses from stopping on screen 17, the first hint,
        // which hintsShowOnceUntilTurnedOff reaches by leaving the flag alone.
        game.set("Main.optionFlags[3]", false);
        // The four presses pick New game, Single player and the first difficulty, Easy, then leave
        // the briefing; newSingleGameGoesThroughTypeDifficultyAndBriefing checks the same path one
        // screen at a time.
        game.press(FIRE, FIRE, FIRE, FIRE);
        // Returns only once mode reads 1, the value asserted after the briefing is dismissed, so
        // callers do not press keys on a screen that is still closing.
        game.waitFor(MENU + ".mode", 1);
    }

    String[] items() throws Exception {
        return (String[]) game.get(MENU + ".items");
    }

    /**
     * The first FIRE only plans a route to the cursor and the second walks it, as
     * mapMovesTheCursor... shows with '9': after one FIRE the soldier is still on 1,1.
     */
    void walkTo(int... keys) throws Exception {
        game.press(keys);
        game.press(FIRE, FIRE);
        // A null walkingUnit means the walk has ended; the settle call follows, so the caller's
        // next press sees the soldier on its new cell.
        game.waitFor(BOARD + ".walkingUnit", null);
        game.settle();
    }

    String at(String unit) throws Exception {
        // Gives a unit's cell as "x,y", the form the assertions compare against, e.g. "2,1" after
        // walkTo('9') from the start.
        return game.get(unit + ".position.x") + "," + game.get(unit + ".position.y");
    }

    /** Opens the main menu, from the map or a menu screen, and chooses the item with that text. */
    void choose(String item) throws Exception {
        // A single SOFT_LEFT opens the menu from the map or from any menu screen, for example from
        // help screen 13 in the in-game menu test; the waits then make sure it really shows mode
        // 0, screen -1.
        if (!game.get(MENU + ".mode").equals(0) || !game.get(MENU + ".screen").equals(-1)) {
            game.press(SOFT_LEFT);
        }
        game.waitFor(MENU + ".mode", 0);
        game.waitFor(MENU + ".screen", -1);
        // indexOf takes the first match, so a repeated text selects its first row; a text that is
        // not listed fails the test here instead of after a wrong press.
        int index = java.util.Arrays.asList(items()).indexOf(item);
        assertTrue(item + " is not on the menu", index >= 0);
        // The cursor is re-read after every press, so the loop moves one row at a time toward the
        // index: from 0 to 2 it sends two DOWN presses, from 3 to 1 two UP presses.
        while ((Integer) game.get(MENU + ".cursor") != index) {
            game.press((Integer) game.get(MENU + ".cursor") < index ? DOWN : UP);
        }
        game.press(FIRE);
    }

    @Test
    public void startShowsTheSplashThenTheMainMenu() throws Exception {
        // The splash fields are read from the canvas held by the MIDlet's game field, not through
        // the menu paths.
        Object canvas = game.get(game.midlet, "game");
        assertEquals(true, game.get(canvas, "splashDone"));
        assertEquals(1, game.get(canvas, "splashPhase"));
        assertEquals("Main menu", game.get(MENU + ".title"));
        assertArrayEquals(new String[] {"New game", "Load game", "Help", "Options", "Exit"}, items());
        assertEquals(240, game.get("MapView.screenWidth"));
    }

    @Test
    public void newSingleGameGoesThroughTypeDifficultyAndBriefing() throws Exception {
        game.set("Main.optionFlags[3]", false);
        game.press(FIRE);
        assertArrayEquals(new String[] {"Single player", "Online"}, items());
        game.press(FIRE);
        assertArrayEquals(new String[] {"Easy", "Normal", "Hard"}, items());
        // From Easy, two DOWN presses reach the third entry, so difficulty reads 2 and the
        // briefing on screen 15 opens with the first mission's title.
        game.press(DOWN, DOWN, FIRE);
        assertEquals(2, game.get("MenuList.difficulty"));
        assertEquals(15, game.get(MENU + ".screen"));
        assertEquals("Mission 1: Outpost", items()[0]);
        game.press(FIRE);
        assertEquals(1, game.get(MENU + ".mode"));
        assertEquals(true, game.get(BOARD + ".loaded"));
        // The guard's max health is read only after Hard was chosen and the board loaded, so 120
        // is checked for that difficulty.
        assertEquals(120, game.get(GUARD + ".maxHealth"));
    }

    @Test
    public void mapMovesTheCursorSelectsTheNextUnitAndWalksOrCancelsARoute() throws Exception {
        newGame();
        // The cursor starts on 2,2 while the focused soldier stands on 1,1.
        assertEquals("2,2", game.get(BOARD + ".cursorX") + "," + game.get(BOARD + ".cursorY"));
        // SOFT_RIGHT steps the focus to the next unit, from id 0 to 1 and then back to 0, and
        // leaves the cursor where it was.
        game.press(SOFT_RIGHT);
        assertEquals(1, game.get(FOCUS + ".id"));
        game.press(SOFT_RIGHT);
        assertEquals(0, game.get(FOCUS + ".id"));
        assertEquals("2,2", game.get(BOARD + ".cursorX") + "," + game.get(BOARD + ".cursorY"));
        // One '9' and FIRE only plan: the soldier stays on 1,1 with a one-cell route, and the next
        // FIRE walks it to 2,1, leaving 10 move points.
        game.press('9', FIRE);
        assertEquals("1,1", at(FOCUS));
        assertEquals(1, game.call(game.get(FOCUS + ".routes[0]"), "size"));
        game.press(FIRE);
        game.waitFor(BOARD + ".walkingUnit", null);
        assertEquals("2,1", at(FOCUS));
        assertEquals(10, game.get(FOCUS + ".movePoints"));
        // Three cursor presses and FIRE plan a longer route, the second FIRE starts the walk and
        // the third arrives during it; the check requires only that the soldier did not end on
        // 5,1.
        game.press('9', '9', '9', FIRE, FIRE, FIRE);
        game.waitFor(BOARD + ".walkingUnit", null);
        assertNotEquals("5,1", at(FOCUS));
    }

    @Test
    public void unitPanelBrowsesAndUpgradesWhenTheRankAllows() throws Exception {
        newGame();
        // FIRE then HASH opens the unit panel, mode 3, where '6' and '4' step the shown unit to id
        // 1 and back to 0.
        game.press(FIRE, HASH);
        assertEquals(3, game.get(MENU + ".mode"));
        game.press('6');
        assertEquals(1, game.get(MENU + ".unit.id"));
        game.press('4');
        assertEquals(0, game.get(MENU + ".unit.id"));
        // With its starting experience the soldier keeps speed 6 after '3'; at 1150, the lowest
        // experience RulesTest finds at rank 1, '3' and '1' raise speed to 7 and unitLevel to 2.
        game.press('3');
        assertEquals(6, game.get(FOCUS + ".speed"));
        game.set(FOCUS + ".experience", 1150);
        game.press('3', '1');
        assertEquals(7, game.get(FOCUS + ".speed"));
        assertEquals(2, game.get(FOCUS + ".unitLevel"));
        // At 2650 experience, one more '1' lifts the level to 3 and sets health from 10 to 300.
        game.set(FOCUS + ".experience", 2650);
        game.set(FOCUS + ".health", 10);
        game.press('1');
        assertEquals(3, game.get(FOCUS + ".unitLevel"));
        assertEquals(300, game.get(FOCUS + ".health"));
    }

    @Test
    public void inventoryTakesUsesDropsAndShootsWithAWeapon() throws Exception {
        newGame();
        // walkTo('9') leaves the soldier on 2,1, where HASH and '1' open the mode-5 list and FIRE
        // takes one item.
        walkTo('9');
        game.press(HASH, '1');
        assertEquals(5, game.get(MENU + ".mode"));
        game.press(FIRE);
        assertEquals(1, game.call(game.get(FOCUS + ".inventory"), "size"));
        // Health is lowered to 50 so that using the item shows: '1' and FIRE raise it by 40 to 90
        // and remove the item from the inventory.
        game.set(FOCUS + ".health", 50);
        game.press('1', FIRE);
        assertEquals(90, game.get(FOCUS + ".health"));
        assertEquals(0, game.call(game.get(FOCUS + ".inventory"), "size"));
        // Two HASH presses close the list before the walk back with '7'.
        game.press(HASH, HASH);
        walkTo('7');
        // The item taken here is dropped again with STAR, which empties the inventory and brings
        // the board's object count back to 1.
        game.press(HASH, '1', FIRE, '1', STAR);
        assertEquals(0, game.call(game.get(FOCUS + ".inventory"), "size"));
        assertEquals(1, game.call(game.get(BOARD + ".objects"), "size"));
        // Taking it again and choosing it with '1' and FIRE switches to mode 2, where the cursor
        // keys and FIRE below aim and shoot.
        game.press('1', FIRE, '1', FIRE);
        assertEquals(2, game.get(MENU + ".mode"));
        // Moving the guard to 7,7 makes the shot fail, with "Out of range." as the first message.
        game.call(game.get(GUARD + ".position"), "setXY", 7, 7);
        game.press('9', '9', '9', '9', '9', '7', '7', '7', '7', '7', FIRE);
        assertEquals("Out of range.", ((String[]) game.get("Board.messages"))[0]);
        // With the guard on 5,0 the cursor must read 10,0 before FIRE; the shot brings the guard's
        // health to 0 and leaves the soldier 6 move points.
        game.call(game.get(GUARD + ".position"), "setXY", 5, 0);
        game.press('1', '1', '3', '3', '3', '3', '3', '3', '3');
        assertEquals("10,0", game.get(BOARD + ".cursorX") + "," + game.get(BOARD + ".cursorY"));
        game.press(FIRE);
        game.waitFor(GUARD + ".health", 0);
        assertEquals(6, game.get(FOCUS + ".movePoints"));
    }

    @Test
    public void endOfTurnAutosavesLetsTheGuardShootAndTurnsNight() throws Exception {
        newGame();
        // turnCount is set to 14 so that the next end of turn is the one where night falls.
        game.set(BOARD + ".turnCount", 14);
        // '0' ends the turn: mode 6 follows, slot 0 is marked as not empty and holds more than 5
        // bytes, and night is set with "Night falls." as the first message.
        game.press('0');
        assertEquals(6, game.get(MENU + ".mode"));
        assertEquals((byte) 0, game.get("MenuList.slotEmptyFlags[0]"));
        assertTrue(((byte[]) game.call(game.type("Main"), "readSaveSlot", 0)).length > 5);
        assertEquals(true, game.get(BOARD + ".night"));
        assertEquals("Night falls.", ((String[]) game.get("Board.messages"))[0]);
        // Only after mode returns to 1 has the guard acted; a two-soldier health sum below 400
        // counts as a hit, and soldier 0 starts the new turn with 12 move points.
        game.waitFor(MENU + ".mode", 1);
        assertTrue("the guard shot a soldier",
                (Integer) game.get(BOARD + ".units[0].health") + (Integer) game.get(BOARD + ".units[1].health") < 400);
        assertEquals(12, game.get(BOARD + ".units[0].movePoints"));
    }

    @Test
    public void levelGoalLoadsTheNextLevelWithCarryOverAndTheLastOneWins() throws Exception {
        newGame();
        // Experience 777 is set before the goal is met, so finding it unchanged in the next level
        // shows the carry-over.
        game.set(BOARD + ".units[0].experience", 777);
        // With the guard dead and the soldiers on 5,6 and 6,5 the goal holds, and the next
        // briefing opens without any key press.
        game.set(GUARD + ".health", 0);
        game.call(game.get(BOARD + ".units[0].position"), "setXY", 5, 6);
        game.call(game.get(BOARD + ".units[1].position"), "setXY", 6, 5);
        game.waitFor(MENU + ".items[0]", "Mission 2: Crossing");
        assertEquals(777, game.get(BOARD + ".units[0].experience"));
        game.press(FIRE);
        // Level 12 is loaded directly; RulesTest finds its exit trigger holding 127 instead of a
        // next level, so meeting the goal there shows text 186, "Mission complete!".
        game.call(game.get(game.midlet, "game"), "loadLevel", 12);
        game.press(FIRE);
        game.set(GUARD + ".health", 0);
        game.call(game.get(BOARD + ".units[0].position"), "setXY", 5, 6);
        game.call(game.get(BOARD + ".units[1].position"), "setXY", 6, 5);
        game.waitFor(BOARD + ".shownTextId", 186);
        assertEquals("Mission complete!", items()[0]);
        game.press(FIRE);
        // The win leads to mode 8 with outcome 1, and one more FIRE returns to screen -1.
        assertEquals(8, game.get(MENU + ".mode"));
        assertEquals(1, game.get(MENU + ".outcome"));
        game.press(FIRE);
        assertEquals(-1, game.get(MENU + ".screen"));
    }

    @Test
    public void defeatEndsTheLevel() throws Exception {
        newGame();
        // The menu is opened, its cursor moved five rows down and the menu closed again, so the
        // defeat below starts from a menu left on Exit.
        game.press(SOFT_LEFT, DOWN, DOWN, DOWN, DOWN, DOWN, SOFT_LEFT);
        // Both soldiers at 0 health end the level: text 174 shows, the board is unloaded, and FIRE
        // leads to outcome 2.
        game.set(BOARD + ".units[0].health", 0);
        game.set(BOARD + ".units[1].health", 0);
        game.waitFor(BOARD + ".shownTextId", 174);
        assertEquals("Your squad has fallen.", items()[0]);
        assertEquals(false, game.get(BOARD + ".loaded"));
        game.press(FIRE);
        assertEquals(8, game.get(MENU + ".mode"));
        assertEquals(2, game.get(MENU + ".outcome"));
        game.press(FIRE);
        assertEquals("the menu left on Exit shows all its entries again", 5, game.get(MENU + ".itemCount"));
    }

    @Test
    public void inGameMenuResumesSavesLoadsContinuesHelpsAndExits() throws Exception {
        newGame();
        // In game the menu holds six items, with Save game added; a second SOFT_LEFT closes it
        // back to mode 1.
        game.press(SOFT_LEFT);
        assertArrayEquals(new String[] {"New game", "Load game", "Save game", "Help", "Options", "Exit"}, items());
        game.press(SOFT_LEFT);
        assertEquals(1, game.get(MENU + ".mode"));
        walkTo('9');
        // The save after walkTo('9') goes to slot 1, the first row of the save list, whose text
        // then is no longer "Empty".
        choose("Save game");
        game.press(FIRE);
        assertEquals((byte) 0, game.get("MenuList.slotEmptyFlags[1]"));
        assertNotEquals("Empty", items()[0]);
        // Ending the turn writes the autosave, so the load list below shows Autosave, slot 1's
        // stored name and an empty third slot.
        game.press(SOFT_LEFT, SOFT_LEFT, '0');
        assertEquals(6, game.get(MENU + ".mode"));
        game.waitFor(MENU + ".mode", 1);
        walkTo('7');
        choose("Load game");
        assertArrayEquals(new String[] {"Autosave", (String) game.get("MenuList.slotNames[1]"), "Empty"},
                new String[] {items()[0], items()[1], items()[2]});
        // DOWN picks slot 1, and loading it undoes the walk with '7', putting the soldier back on
        // 2,1.
        game.press(DOWN, FIRE);
        assertEquals("2,1", at(FOCUS));
        // After another walk, Continue must return to mode 1 with the soldier still on 2,1.
        walkTo('7');
        choose("Continue");
        assertEquals(1, game.get(MENU + ".mode"));
        assertEquals("2,1", at(FOCUS));
        // Help lists three topics; FIRE opens screen 3 and the next FIRE moves on to screen 13.
        choose("Help");
        assertArrayEquals(new String[] {"Controls", "Rules", "Mission"}, items());
        game.press(FIRE);
        assertEquals(3, game.get(MENU + ".screen"));
        game.press(FIRE);
        assertEquals(13, game.get(MENU + ".screen"));
        // New game asks first while a game runs; SOFT_LEFT declines, back to screen -1 with the
        // board still loaded.
        choose("New game");
        assertEquals("Abandon the current game?", items()[0]);
        game.press(SOFT_LEFT);
        assertEquals(-1, game.get(MENU + ".screen"));
        assertEquals(true, game.get(BOARD + ".loaded"));
        // Exit asks as well, and FIRE confirms and stops the MIDlet.
        choose("Exit");
        assertEquals("Really exit?", items()[0]);
        game.press(FIRE);
        assertFalse(game.running());
    }

    @Test
    public void optionsToggleAndStaySetAfterARestart() throws Exception {
        // Three DOWN presses from New game reach Options.
        game.press(DOWN, DOWN, DOWN, FIRE);
        assertArrayEquals(new String[] {"Sound", "Vibration", "Music", "Help"}, items());
        // FIRE toggles the row under the cursor, so these presses turn all four flags off; the
        // next FIRE turns Help back on, and the restart without wipe must read back exactly false,
        // false, false, true.
        game.press(FIRE, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE);
        assertArrayEquals(new boolean[] {false, false, false, false}, (boolean[]) game.get("Main.optionFlags"));
        game.press(FIRE);
        game.stop();
        game = Emulator.start();
        assertArrayEquals(new boolean[] {false, false, false, true}, (boolean[]) game.get("Main.optionFlags"));
    }

    @Test
    public void hintsShowOnceUntilTurnedOff() throws Exception {
        // With flag 3 left as started, the same four presses as newGame stop on screen 17 and the
        // first hint.
        game.press(FIRE, FIRE, FIRE, FIRE);
        assertEquals(17, game.get(MENU + ".screen"));
        assertEquals("Move the cursor and press fire", items()[0]);
        game.press(FIRE);
        // Dismissing that hint leads to the next one, "A guard is in sight."
        game.waitFor(MENU + ".items[0]", "A guard is in sight.");
        game.press(FIRE);
        game.press(SOFT_LEFT);
        game.press(SOFT_LEFT);
        game.sync();
        assertEquals(1, game.get(MENU + ".mode"));
        // SOFT_RIGHT brings hint screen 17 back, SOFT_LEFT there clears flag 3, and FIRE then
        // leads to mode 4.
        game.press(SOFT_RIGHT);
        assertEquals(17, game.get(MENU + ".screen"));
        game.press(SOFT_LEFT);
        assertEquals(false, game.get("Main.optionFlags[3]"));
        game.press(FIRE);
        assertEquals(4, game.get(MENU + ".mode"));
    }

    @Test
    public void savesSurviveARestart() throws Exception {
        newGame();
        walkTo('9');
        // The health of 123 is set so that it can be recognised after loading; the save goes to
        // slot 1, and the end of turn after it writes the autosave.
        game.set(FOCUS + ".health", 123);
        choose("Save game");
        game.press(FIRE, SOFT_LEFT, SOFT_LEFT, '0');
        game.waitFor(MENU + ".mode", 1);
        // Slot 1's name is kept so that the list after the restart can be matched against it.
        String stamp = (String) game.get("MenuList.slotNames[1]");
        game.stop();
        game = Emulator.start();
        // After the restart, DOWN and FIRE open Load game from the main menu, and DOWN FIRE loads
        // slot 1 back into level 0 with the soldier's cell and health.
        game.press(DOWN, FIRE);
        assertEquals("Autosave", items()[0]);
        assertEquals(stamp, items()[1]);
        game.press(DOWN, FIRE);
        assertEquals(1, game.get(MENU + ".mode"));
        assertEquals(0, game.get(BOARD + ".levelIndex"));
        assertEquals("2,1", at(FOCUS));
        assertEquals(123, game.get(FOCUS + ".health"));
    }

    @Test
    public void cheatCodesJumpToALevelAndToggleTheFog() throws Exception {
        newGame();
        // SOFT_LEFT and then the digits 3113 jump to the second mission, levelIndex 1.
        game.press(SOFT_LEFT, '3', '1', '1', '3');
        game.waitFor(MENU + ".items[0]", "Mission 2: Crossing");
        assertEquals(1, game.get(BOARD + ".levelIndex"));
        // The digits 1317 flip the fog, so the test compares against the value read before instead
        // of a fixed one.
        Object fog = game.get("MapView.fogEnabled");
        game.press('1', '3', '1', '7');
        assertNotEquals(fog, game.get("MapView.fogEnabled"));
    }
}
