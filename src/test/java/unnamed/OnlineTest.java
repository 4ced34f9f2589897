/*
 * Plays a match between two games against one server process on port 5000: a local Emulator as
 * host and an Emulator.Remote as guest. Each press on one side is followed by waits for the screen
 * or field it should change on either side. The test registers both names, lists the host's game
 * in the guest's lobby, refuses and then accepts a join, and plays shared moves up to a win. It
 * then restarts the host to check its stored ranking and name, and kills the server to see both
 * sides report the lost connection; the finally block stops everything whatever fails.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.DOWN;
import static unnamed.Emulator.FIRE;
import static unnamed.Emulator.HASH;
import static unnamed.Emulator.SOFT_LEFT;
import static unnamed.Emulator.SOFT_RIGHT;
import static unnamed.Emulator.UP;

import java.net.Socket;

import org.junit.Test;

/** The online job: two games play a match through the stand-in server in stubs/. */
public class OnlineTest {
    static final String MENU = "MenuList.instance", SCREEN = MENU + ".screen", MODE = MENU + ".mode",
            BOARD = MENU + ".board";

    /** Turns hints off in the options, then opens the online menu. */
    static int[] hintsOffThenOnline() {
        // Three DOWN presses and FIRE open Options, three more DOWN presses and FIRE turn Help
        // off, SOFT_LEFT goes back, three UP presses return to New game, and FIRE, DOWN, FIRE
        // choose Online.
        return new int[] {DOWN, DOWN, DOWN, FIRE, DOWN, DOWN, DOWN, FIRE, SOFT_LEFT, UP, UP, UP, FIRE, DOWN, FIRE};
    }

    static Process startServer() throws Exception {
        try {
            // A successful connect means something already listens, so the test stops before a
            // second server fails to bind; the IOException is the expected path.
            new Socket("localhost", 5000).close();
            throw new AssertionError("port 5000 is taken: stop what listens there first");
        } catch (java.io.IOException free) {
            // the port is free
        }
        // The server runs from its single source file with the JDK running the test, given the
        // port and the compiled game classes, with its output merged into the test's own.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java",
                "5000", "target/classes").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT)
                .start();
        // Polls every 200 ms until a connect succeeds, and after 20 seconds rethrows the last
        // refusal.
        for (long end = System.currentTimeMillis() + 20000;; Thread.sleep(200)) {
            try {
                new Socket("localhost", 5000).close();
                return server;
            } catch (java.io.IOException notYet) {
                if (System.currentTimeMillis() > end) {
                    throw notYet;
                }
            }
        }
    }

    /** The guest opens the host's game from the lobby and asks to join; the host sees the challenge. */
    static void askToJoin(Emulator.Remote guest, Emulator host) throws Exception {
        guest.press(FIRE);
        guest.waitFor(SCREEN, 26);
        guest.press(SOFT_RIGHT);
        guest.waitFor(SCREEN, 30);
        host.waitFor(SCREEN, 29);
    }

    @Test
    public void twoGamesRegisterMeetPlayAMatchAndLoseTheServer() throws Exception {
        Process server = startServer();
        Emulator.wipe();
        Emulator host = Emulator.start();
        Emulator.Remote guest = new Emulator.Remote();
        try {
            host.press(hintsOffThenOnline());
            host.waitFor(SCREEN, 21);
            // DOWN, DOWN, FIRE on screen 21 open the name entry, and okCommand confirms the typed
            // name, leading to screen 25.
            host.press(DOWN, DOWN, FIRE);
            host.enterName("alice", "okCommand");
            host.waitFor(SCREEN, 25);

            guest.press(hintsOffThenOnline());
            guest.waitFor(SCREEN, 21);
            guest.press(DOWN, DOWN, FIRE);
            // "bo-b" leads to screen 31 instead of 25; FIRE there and a cancelled "bob" return to
            // 21 with nothing registered, so only the third entry registers the guest.
            guest.enterName("bo-b", "okCommand");
            guest.waitFor(SCREEN, 31);
            guest.press(FIRE);
            guest.enterName("bob", "cancelCommand");
            guest.waitFor(SCREEN, 21);
            guest.press(DOWN, DOWN, FIRE);
            guest.enterName("bob", "okCommand");
            guest.waitFor(SCREEN, 25);

            // The host's first SOFT_RIGHT shows screen 28 with 13 items, the second opens its game
            // on 26 with the map as the third item.
            host.press(SOFT_RIGHT);
            host.waitFor(SCREEN, 28);
            host.waitFor(MENU + ".itemCount", 13);
            host.press(SOFT_RIGHT);
            host.waitFor(SCREEN, 26);
            assertEquals("Map: Outpost", ((String[]) host.get(MENU + ".items"))[2]);

            // The guest's lobby lists exactly one game, labelled with the host's name.
            guest.waitFor(MENU + ".itemCount", 1);
            assertEquals("alice", guest.get(MENU + ".itemLabels[0]"));
            askToJoin(guest, host);
            assertEquals("Player: bob", ((String[]) host.get(MENU + ".items"))[0]);
            // The first request is refused with SOFT_LEFT, which sends the guest back to 25; the
            // second is accepted with SOFT_RIGHT, and both sides reach the briefing on 15.
            host.press(SOFT_LEFT);
            guest.waitFor(SCREEN, 25);
            askToJoin(guest, host);
            host.press(SOFT_RIGHT);

            host.waitFor(SCREEN, 15);
            guest.waitFor(SCREEN, 15);
            assertEquals("Mission 1: Outpost", ((String[]) host.get(MENU + ".items"))[0]);
            host.press(FIRE);
            guest.press(FIRE);
            assertEquals(1, host.get(MODE));
            // Values from the Remote come back as strings, hence "false", "true" and "2" in the
            // guest's checks.
            guest.waitFor(MODE, 6);
            assertEquals(true, host.get(BOARD + ".units[0].ready"));
            assertEquals("false", guest.get(BOARD + ".units[0].ready"));
            assertEquals("true", guest.get(BOARD + ".units[2].ready"));

            // Each host move is checked on the guest's board: the walk to x 2, taking the item,
            // and using it, which lifts the host's health from 150 to 190.
            host.press('9', FIRE, FIRE);
            host.waitFor(BOARD + ".walkingUnit", null);
            guest.waitFor(BOARD + ".units[0].position.x", 2);
            host.press(HASH, '1', FIRE);
            guest.waitFor(BOARD + ".units[0].inventory.size()", 1);
            host.set(BOARD + ".units[0].health", 150);
            host.press('1', FIRE);
            assertEquals(190, host.get(BOARD + ".units[0].health"));
            guest.waitFor(BOARD + ".units[0].inventory.size()", 0);
            // The host ends its turn and stays in mode 6 until the guest, now in mode 1, ends its
            // own with '0'.
            host.press(HASH, HASH, '0');
            assertEquals(6, host.get(MODE));
            guest.waitFor(MODE, 1);
            guest.press('0');
            host.waitFor(MODE, 1);

            host.press('7', FIRE, FIRE);
            host.waitFor(BOARD + ".walkingUnit", null);
            // The host takes the weapon, aims and fires; mode 8 follows on both sides, outcome 1
            // for the host and "2" for the guest, and FIRE returns both to 25.
            host.press(HASH, '1', FIRE, '1', FIRE, '9', '9', '9', '3', '3', FIRE);
            host.waitFor(MODE, 8);
            assertEquals(1, host.get(MENU + ".outcome"));
            guest.waitFor(MODE, 8);
            assertEquals("2", guest.get(MENU + ".outcome"));
            host.press(FIRE);
            guest.press(FIRE);
            host.waitFor(SCREEN, 25);
            guest.waitFor(SCREEN, 25);

            host.stop();
            // Restarted without wipe, the host lists both names with amounts 1 and 0 as shorts,
            // and comes back online as "alice" without typing a name.
            host = Emulator.start();
            host.press(FIRE, DOWN, FIRE);
            host.waitFor(SCREEN, 21);
            host.press(FIRE);
            host.waitFor(SCREEN, 22);
            assertArrayEquals(new Object[] {"alice", "bob", (short) 1, (short) 0},
                    new Object[] {host.get(MENU + ".itemLabels[0]"), host.get(MENU + ".itemLabels[1]"),
                        host.get(MENU + ".itemAmounts[0]"), host.get(MENU + ".itemAmounts[1]")});
            host.press(FIRE, DOWN, FIRE);
            host.waitFor(SCREEN, 25);
            assertEquals("alice", host.get("MenuList.userName"));

            // Killing the server takes both games to screen 32 with the lost-connection message.
            server.destroy();
            host.waitFor(SCREEN, 32);
            guest.waitFor(SCREEN, 32);
            assertEquals("The connection is lost.", ((String[]) host.get(MENU + ".items"))[0]);
        } finally {
            // destroy runs here again even when the test already called it, so a failed assertion
            // never leaves the server running.
            guest.stop();
            host.stop();
            server.destroy();
        }
    }
}
