/*
 * This is the MIDlet entry point and a static service hub for the rest of the game. Starting the
 * app builds a GameCanvas, and everything else is shared static helpers. They cover RMS
 * persistence for option and hint flags, user info and save slots, a packed resource reader for
 * strings, string arrays, images and audio, plus random numbers, vibration and timestamp text. The
 * option flags gate vibration, sound and music. Resources load lazily on the first seek, and
 * seekResource sets resourceLength, which readResource then relies on, so a read must directly
 * follow its seek.
 */
package Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import unnamed.DataReader;
import unnamed.DataWriter;
import unnamed.GameCanvas;
import unnamed.MenuList;

public class Main extends MIDlet {
    
    /**
     * A new canvas is created on every startApp call, and each one receives this MIDlet.
     */
    private GameCanvas game;
    /**
     * Set in the constructor so the static helpers can reach the running MIDlet instance.
     */
    public static MIDlet midlet;
    public static Display display;
    /**
     * Indexed by SOUND_OPTION, VIBRATION_OPTION, MUSIC_OPTION and HINTS_OPTION, and saved in this
     * order.
     */
    public static boolean optionFlags[] = {true,true,true,true};
    public static byte SOUND_OPTION = 0, VIBRATION_OPTION = 1, MUSIC_OPTION = 2, HINTS_OPTION = 3;
    public final static int[] levelPaths={
        259,
        260,
        261,
        262,
        263,
        264,
        265,
        266,
        267,
        268,
        269,
        270,
        271};
    private static Random random = new Random();
    /**
     * Maps Integer resource indices to decoded strings. Only readString fills it, and nothing
     * shown ever removes entries.
     */
    private static Hashtable stringCache = new Hashtable();
    public Main() {
        midlet = this;
    }

    public void startApp() throws MIDletStateChangeException {
        game = new GameCanvas(this);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public static void seedRandom(long seconds) {
        random.setSeed(seconds);
    }

    /**
     * Returns a value from mod up to mod + select - 1. The remainder of nextInt() by select lies
     * strictly between -select and select, so its absolute value is 0..select-1. For example, mod
     * 10 and select 5 give 10..14. A select of zero or less returns mod unchanged.
     */
    public static int randomInt(int mod, int select) {
        if (select > 0) {
            return mod + Math.abs(random.nextInt()%select);
        }
        return mod;
    }
    
    /**
     * Stays -1 until a save-game store has been opened. saveGame and getSaveSlotCount refresh it
     * with the bytes still available in that store.
     */
    public static int freeSpace = -1;
    public static void idle() {
    }
    /**
     * The length is the vibration duration in milliseconds, and the call does nothing while the
     * vibration option is off.
     */
    public static void vibrate(int len) {
        if (optionFlags[VIBRATION_OPTION]) {
            display.vibrate(len);
        }
    }
    /**
     * The byte length of the entry that seekResource located most recently. Each seek overwrites
     * it, so readResource must use it straight after its own seek.
     */
    public static int resourceLength;
    
    /**
     * Each flag is stored as the text "true" or "false", one record per flag: option flags first,
     * then the hint flags. Any failure is silently ignored.
     */
    public static void saveOptions() {
        RecordStore rs = null;
        try {
            // Recreating the store from scratch makes the records take IDs 1, 2, 3... in write
            // order, which loadOptions depends on.
            deleteStore("SHOptions");
            rs = RecordStore.openRecordStore("SHOptions", true);
            for (int i = 0; i < optionFlags.length; i++) {
                rs.addRecord(("" + optionFlags[i]).getBytes(), 0, ("" + optionFlags[i]).getBytes().length);
            }
            for (int i = 0; i < MenuList.hintShown.length; i++) {
                rs.addRecord(("" + MenuList.hintShown[i]).getBytes(), 0, ("" + MenuList.hintShown[i]).getBytes().length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }
    }
    
    /**
     * Flag i is read from record i + 1. Any record text other than exactly "true" loads as false.
     */
    public static void loadOptions() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("SHOptions", false);
            // An existing but empty store leaves every flag at its current value.
            if (rs.getNumRecords() > 0) {
                for (int i = 0; i < optionFlags.length; i++) {
                    optionFlags[i] = "true".equals(new String(rs.getRecord(i + 1)));
                }
                for (int i = 0; i < MenuList.hintShown.length; i++) {
                    // With four option flags, hint 0 is read from record 5 and hint 1 from record
                    // 6.
                    MenuList.hintShown[i] = "true".equals(new String(rs.getRecord(optionFlags.length + i + 1)));
                }
            }
        } catch (Exception e) {
            // Reached when the store is missing or holds too few records. It closes the store so
            // saveOptions can delete it, then rewrites it from the current flags, including any
            // already loaded.
            closeStore(rs);
            rs = null;
            saveOptions();
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Stores the id, name and two stats as text in records 1 to 4. An existing store is
     * overwritten in place, and an empty one gets the four records appended in that order so they
     * take IDs 1 to 4.
     */
    public static void saveUserInfo() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("SHUserInfo", true);
            if (rs.getNumRecords() > 0) {
                // Counts through record IDs 1 to 4 as each field is written.
                byte i = 1;
                rs.setRecord(i++, ("" + MenuList.userId).getBytes(), 0, ("" + MenuList.userId).getBytes().length);
                rs.setRecord(i++, ("" + MenuList.userName).getBytes(), 0, ("" + MenuList.userName).getBytes().length);
                rs.setRecord(i++, ("" + MenuList.userFirstStat).getBytes(), 0, ("" + MenuList.userFirstStat).getBytes().length);
                rs.setRecord(i++, ("" + MenuList.userSecondStat).getBytes(), 0, ("" + MenuList.userSecondStat).getBytes().length);
            } else {
                rs.addRecord(("" + MenuList.userId).getBytes(), 0, ("" + MenuList.userId).getBytes().length);
                rs.addRecord(("" + MenuList.userName).getBytes(), 0, ("" + MenuList.userName).getBytes().length);
                rs.addRecord(("" + MenuList.userFirstStat).getBytes(), 0, ("" + MenuList.userFirstStat).getBytes().length);
                rs.addRecord(("" + MenuList.userSecondStat).getBytes(), 0, ("" + MenuList.userSecondStat).getBytes().length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }
    }

    private static void deleteStore(String store) {
        try {
            RecordStore.deleteRecordStore(store);
        } catch (Exception e) {
        }
    }

    /**
     * Any failure, such as a missing store or text that does not parse as a number, falls through
     * to saveUserInfo. That call writes the current in-memory values, creating the store if
     * needed.
     */
    public static void loadUserInfo() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("SHUserInfo", false);
            if (rs.getNumRecords() > 0) {
                MenuList.userId = Integer.parseInt(new String(rs.getRecord(1)));
                // RMS returns null for a record that holds no bytes, so userName keeps its old
                // value in that case.
                if (rs.getRecord(2) != null) {
                    MenuList.userName = new String(rs.getRecord(2));
                }
                MenuList.userFirstStat = Short.parseShort(new String(rs.getRecord(3)));
                MenuList.userSecondStat = Short.parseShort(new String(rs.getRecord(4)));
            }
        } catch (Exception e) {
            saveUserInfo();
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Records 1 to 3 are a header that is rewritten on every save: the slot names serialized by
     * DataWriter, the empty flags, and the slot order. The slot data comes after them.
     */
    public static void saveGame(int slot, byte[] data) {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataWriter dOut = new DataWriter(byteOut);
            dOut.writeStrings(MenuList.slotNames);
            rs = RecordStore.openRecordStore("SHSaveGame", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(byteOut.toByteArray(), 0, byteOut.toByteArray().length);
                rs.addRecord(MenuList.slotEmptyFlags, 0, MenuList.slotEmptyFlags.length);
                rs.addRecord(MenuList.slotOrder, 0, MenuList.slotOrder.length);
            } else {
                rs.setRecord(1, byteOut.toByteArray(), 0, byteOut.toByteArray().length);
                rs.setRecord(2, MenuList.slotEmptyFlags, 0, MenuList.slotEmptyFlags.length);
                rs.setRecord(3, MenuList.slotOrder, 0, MenuList.slotOrder.length);
            }
            // Slot n lives at record ID n + 4, behind the three header records. A slot past the
            // last existing one is appended and takes the next ID. With 5 records, slot 2 appends
            // record 6 and slot 1 overwrites record 5.
            if (rs.getNumRecords() <= 3 || slot+3 >= rs.getNumRecords()) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(slot+4, data, 0, data.length);
            }
            // Records the space left after the write so the menu can show it.
            freeSpace = rs.getSizeAvailable();
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }
    }
    
    /**
     * Opens the store, creating it if absent, and loads the three header records into MenuList. It
     * returns the record count minus the three header records. A fresh empty store therefore
     * returns -3, and any exception gives -1.
     */
    public static int getSaveSlotCount() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("SHSaveGame", true);
            freeSpace = rs.getSizeAvailable();
            if (rs.getNumRecords() > 0) {
                // Slot 0 counts as used when record 4 holds more than five bytes. If record 4 does
                // not exist, getRecord throws here before the header fields are loaded.
                MenuList.firstSlotUsed = (new DataReader( (new ByteArrayInputStream(rs.getRecord(4))))).available() > 5;
                MenuList.slotNames = (new DataReader(new ByteArrayInputStream(rs.getRecord(1)))).readStringArray();
                MenuList.slotEmptyFlags = rs.getRecord(2);
                MenuList.slotOrder = rs.getRecord(3);
            }
            return rs.getNumRecords()-3;
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }
        return -1;
    }

    /**
     * Slot n is read from record n + 4, matching saveGame. It returns null when the store is
     * missing, the condition fails or the read throws.
     */
    public static byte[] readSaveSlot(int slot) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore("SHSaveGame", false);
            if (rs.getNumRecords() > 1 && slot+1 < rs.getNumRecords()) {
                data = rs.getRecord(slot+4);
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
            // Returning from finally discards any exception, so the caller always gets data or
            // null.
            return data;
        }
    }

    /**
     * Removes the header and every slot at once. Errors, such as the store not existing, are
     * ignored.
     */
    public static void deleteSaveGame() {
        try {
            RecordStore.deleteRecordStore("SHSaveGame");
        } catch (Exception e) {
        }
    }

    /**
     * Accepts null and swallows close errors, so every finally block can call it unconditionally.
     */
    public static void closeStore(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Pads single digits with a leading zero, so 7 becomes "07" while 12 stays "12".
     */
    private static String twoDigits(int value) {
        return value < 10 ? ("0" + value)
                : ("" + value);
    }
    
    /**
     * Formats the time as DD.MM HH:MM:SS. One is added to the month because Calendar months count
     * from zero, so month index 2 prints as "03".
     */
    public static String getTimestamp() {
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DATE);
        int month = cal.get(Calendar.MONTH) + 1;
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        return (twoDigits(day) + "." + twoDigits(month) + " "
                + twoDigits(hour) + ":" + twoDigits(minute) + ":"
                + twoDigits(second));
    }
    
    /**
     * Becomes true only after the whole blob has been read, so a failed load is retried on the
     * next seek.
     */
    private static boolean resourcesLoaded = false;
    /**
     * Number of entries in the offset table at the front of resourceData.
     */
    private static int resourceCount = 0;
    private static byte[] resourceData;
    
    public static byte[] readResource(int index) {
        try {
            DataReader dataInputStream =
                    seekResource(index);
            if (dataInputStream == null) {
                return null;
            }
            // Reads exactly resourceLength bytes, the length seekResource just computed for this
            // index.
            byte[] data = new byte[resourceLength];
            dataInputStream.readFully(data);
            dataInputStream.close();
            return data;
        } catch (Exception e) {
        }
        return null;
    }
    
    /**
     * Decodes resource index as UTF-8 and caches the result. If readResource returns null, the
     * String constructor throws, null is returned and nothing is cached.
     */
    public static String readString(int index) {
        try {
            String string = (String)stringCache.get(new Integer(index));
            if (string != null) {
                return string;
            }
            string = new String(readResource(index), "UTF-8");
            if (string != null) {
                stringCache.put(new Integer(index), string);
            }
            return string;
        } catch (Exception e) {}
        return null;
     }

    /**
     * The entry holds a short count, then for each string a short byte length followed by that
     * many UTF-8 bytes. Results are not cached.
     */
    public static String[] readStringArray(int i) {
        String[] strings = null;
        try {
            DataReader is = seekResource(i);
            if (is == null) {
                return null;
            }
            int j = is.readShort();
            strings = new String[j];
            for (int k = 0; k < j; k++) {
                int length = is.readShort();
                byte[] bytes = new byte[length];
                is.readFully(bytes);
                strings[k] = new String(bytes, "UTF-8");
            }
            return strings;
        } catch (Exception exception) {}
        return null;
    }
    
    
    /**
     * /resources.bin holds an int entry count and an int blob length, followed by the blob itself.
     * A missing resource or a failed read leaves resourcesLoaded false.
     */
    private static void loadResourceIndex() {
        DataReader bigEndianDataInputStream = null;
        try {
            InputStream is =
                    "".getClass().getResourceAsStream("/resources.bin");
            if (is == null) {
                return;
            }
            bigEndianDataInputStream = new DataReader(is);
            resourceCount = bigEndianDataInputStream.readInt();
            resourceData = new byte[bigEndianDataInputStream.readInt()];
            bigEndianDataInputStream.readFully(resourceData);
            resourcesLoaded = true;
        } catch (Exception exception) {
        } finally {
            try {
                // When the stream was missing this reader is still null; the resulting exception
                // is caught here.
                bigEndianDataInputStream.close();
            } catch (Exception exception) {
            }
        }
    }

    // The resource data starts with a table of entry offsets; the returned reader
    // is positioned at the start of the requested entry.
    public static DataReader seekResource(int index) {
        if (!resourcesLoaded) {
            loadResourceIndex();
        }
        DataReader bigEndianDataInputStream = null;
        try {
            bigEndianDataInputStream = new DataReader(new ByteArrayInputStream(resourceData));
            // Indices at or beyond the entry count yield null.
            if (index >= resourceCount) {
                return null;
            }
            // The table holds resourceCount + 1 offsets. Entry index spans from offset index to
            // offset index + 1, so its length is their difference.
            bigEndianDataInputStream.skip(index * 4);
            int start = bigEndianDataInputStream.readInt();
            int end = bigEndianDataInputStream.readInt();
            resourceLength = end - start;
            int remaining = resourceCount - index - 1;
            // The data area starts right after the table at (resourceCount + 1) * 4, and offsets
            // are relative to it. With count 3 and index 1, the reader stands at 12 after the two
            // reads, then skips 4 + start, landing at 16 + start.
            bigEndianDataInputStream.skip(remaining * 4 + start);
        } catch (Exception exception) {
            return null;
        }
        return bigEndianDataInputStream;
    }
    
    /**
     * Resource i holds the image's resource path as a string. Null is returned if either step
     * fails.
     */
    public static Image loadImage(int i) {
        try {
            return Image.createImage(readString(i));
        } catch (Exception e) {}
        return null;
    }
    
    /**
     * The single looping music player. playMusic replaces it and stopMusic releases it.
     */
    private static Player musicPlayer = null;
    
    /**
     * Resource i holds the path of the audio file inside the JAR. On any Throwable the result is
     * null, and the callers' next call on the player then throws into their own catch.
     */
    private static Player createPlayer(int i, String type, int loopCount) {
        try {
            Player player = Manager.createPlayer
                ("".getClass
                 ().getResourceAsStream
                 (readString(i)), type);
            player.realize();
            return player;
        } catch (Throwable throwable) {
            return null;
        }
    }
    
    /**
     * Stops the player only if it is running, then closes it and clears the field so playMusic can
     * create a new one.
     */
    public static void stopMusic(int i) {
        if (musicPlayer == null)
            return;
        try {
            if (musicPlayer.getState() == Player.STARTED)
                musicPlayer.stop();
            musicPlayer.close();
            musicPlayer = null;
        } catch (Throwable throwable) {
        }
    }
    
    /**
     * Each call creates and starts a fresh AMR player. Only single plays (loopCount 1) get a
     * listener that frees the player once playback ends or stops; players with other loop counts
     * stay open.
     */
    public static void playSound(int i, int loopCount, boolean unlessMusic) {
        if (optionFlags[SOUND_OPTION]) {
            // Sounds flagged with unlessMusic play only while the music option is off.
            if (!unlessMusic || (unlessMusic && !optionFlags[MUSIC_OPTION])) {
                try {
                    Player player
                        = createPlayer(i, "audio/amr", loopCount);
                    if (loopCount == 1) {
                        player.addPlayerListener(new PlayerListener() {
                            public void playerUpdate(Player player, String event,
                                    Object data) {
                                if (event == PlayerListener.END_OF_MEDIA
                                    || event == PlayerListener.STOPPED
                                    || event == "stoppedAtTime") {
                                    player.deallocate();
                                    player.close();
                                }
                            }
                        });
                    }
                    player.setLoopCount(loopCount);
                    player.start();
                } catch (Throwable throwable) {
                }
            }
        }
    }
    
    /**
     * Any previous track is stopped before the new MIDI player is prefetched and started, and a
     * loop count of -1 repeats it indefinitely. With the music option off, nothing happens and a
     * track already playing keeps playing.
     */
    public static void playMusic(int i) {
        try {
            if (optionFlags[MUSIC_OPTION]) {
                stopMusic(0);
                musicPlayer = createPlayer(i, "audio/midi", -1);
                musicPlayer.prefetch();
                musicPlayer.setLoopCount(-1);
                musicPlayer.start();
            }
        } catch (Throwable throwable) {}
    }
}
