package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: runs the MIDlet Main.Main in MicroEmulator's headless mode on the large device, through the
 * emulator's MIDlet class loader (the one that serves the resource pack), with an in-memory record store
 * that lives across restarts until wipe(). Keys go through the emulator as a user's would; the game's state is
 * read and set through the MIDlet's own classes.
 */
public class Emulator {
    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            STAR = 42, HASH = 35;
    static MemoryRecordStoreManager recordStores = new MemoryRecordStoreManager();

    public MIDlet midlet;

    /** Starts the MIDlet and waits for the main menu. */
    public static Emulator start() throws Exception {
        Headless headless = new Headless();
        Common common = (Common) field(headless, "emulator").get(headless);
        common.setRecordStoreManager(recordStores);
        common.initParams(new ArrayList<String>(Arrays.asList("--device", "org/microemu/device/large/device.xml",
                "--appclasspath", new File("target/classes").getAbsolutePath(), "Main.Main")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        Emulator emulator = new Emulator();
        emulator.midlet = MIDletBridge.getCurrentMIDlet();
        emulator.waitFor("MenuList.instance.screen", -1);
        return emulator;
    }

    /** Forgets every record store, as on a phone the game never ran on. */
    public static void wipe() {
        recordStores = new MemoryRecordStoreManager();
    }

    /**
     * Presses and releases each key, each after the game's 100 ms key throttle, then waits, as a user does,
     * for a scrolling or walking animation to end (GameCanvas.busy ignores keys meanwhile).
     */
    public void press(int... keys) throws Exception {
        for (int key : keys) {
            Thread.sleep(120);
            DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
            display.keyPressed(key);
            display.keyReleased(key);
            sync();
        }
        settle();
    }

    /** False once the MIDlet has ended. */
    public boolean running() {
        return MIDletBridge.getMIDletContext(midlet) != null;
    }

    /** Waits up to five seconds for the game to take keys again. */
    public void settle() throws Exception {
        for (long end = System.currentTimeMillis() + 5000; running() && Boolean.TRUE.equals(get("GameCanvas.busy"))
                && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
        }
    }

    /** Types text into the name box on screen and chooses its command "okCommand" or "cancelCommand". */
    public void enterName(String text, String command) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!(Display.getDisplay(midlet).getCurrent() instanceof TextBox) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        TextBox box = (TextBox) Display.getDisplay(midlet).getCurrent();
        box.setString(text);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction((Command) get("NameInputBox." + command), box);
        while (Display.getDisplay(midlet).getCurrent() == box && System.currentTimeMillis() < end + 5000) {
            Thread.sleep(50);
        }
        sync();
    }

    /** Returns once the events queued before it, and one frame, have run. */
    public void sync() throws Exception {
        for (int i = 0; i < 2 && running(); i++) {
            final CountDownLatch done = new CountDownLatch(1);
            try {
                Display.getDisplay(midlet).callSerially(new Runnable() {
                    public void run() {
                        done.countDown();
                    }
                });
            } catch (NullPointerException ended) {
                return;
            }
            done.await(5, TimeUnit.SECONDS);
        }
    }

    /** Waits until the value at path equals expected, or fails after ten seconds. */
    public void waitFor(String path, Object expected) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!String.valueOf(expected).equals(String.valueOf(find(path)))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(path + " is " + find(path) + ", not " + expected);
            }
            Thread.sleep(50);
        }
    }

    /** The value at path, or null while a step on the way is still null. */
    private Object find(String path) throws Exception {
        try {
            return get(path);
        } catch (NullPointerException e) {
            return null;
        }
    }

    /** The game's class of that simple name, as the MIDlet loaded it. */
    public Class<?> type(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(name.equals("Main") ? "Main.Main" : "unnamed." + name);
    }

    /** Reads a path such as "MenuList.instance.board.focusUnit.health", "board.units[1].inventory.size()". */
    public Object get(String path) throws Exception {
        return get(null, path);
    }

    public Object get(Object from, String path) throws Exception {
        String[] part = path.split("\\.");
        Object value = from;
        int i = 0;
        if (from == null) {
            value = type(part[0]);
            i = 1;
        }
        for (; i < part.length; i++) {
            value = step(value, part[i]);
        }
        return value;
    }

    private Object step(Object value, String name) throws Exception {
        if (name.endsWith("()")) {
            return value.getClass().getMethod(name.substring(0, name.length() - 2)).invoke(value);
        }
        int index = -1;
        if (name.endsWith("]")) {
            index = Integer.parseInt(name.substring(name.indexOf('[') + 1, name.length() - 1));
            name = name.substring(0, name.indexOf('['));
        }
        Field field = field(value, name);
        Object result = field.get(value instanceof Class ? null : value);
        return index < 0 ? result : java.lang.reflect.Array.get(result, index);
    }

    private static Field field(Object value, String name) throws Exception {
        for (Class<?> c = value instanceof Class ? (Class<?>) value : value.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Sets a field of a game object. */
    public void set(Object owner, String name, Object newValue) throws Exception {
        field(owner, name).set(owner, newValue);
    }

    /** Sets the field at the end of path. */
    public void set(String path, Object newValue) throws Exception {
        if (path.endsWith("]")) {
            int open = path.lastIndexOf('[');
            java.lang.reflect.Array.set(get(path.substring(0, open)),
                    Integer.parseInt(path.substring(open + 1, path.length() - 1)), newValue);
            return;
        }
        int dot = path.lastIndexOf('.');
        Object owner = get(path.substring(0, dot));
        Field field = field(owner, path.substring(dot + 1));
        field.set(owner instanceof Class ? null : owner, newValue);
    }

    /** A new object of the game's class of that simple name, by the constructor that takes these arguments. */
    public Object make(String name, Object... args) throws Exception {
        for (java.lang.reflect.Constructor<?> constructor : type(name).getConstructors()) {
            if (constructor.getParameterTypes().length == args.length) {
                try {
                    return constructor.newInstance(args);
                } catch (IllegalArgumentException otherTypes) {
                    // try the next constructor
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Calls a method of the game by name on target (a game object, or a Class for a static method). */
    public Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(target instanceof Class ? null : target, args);
                } catch (IllegalArgumentException otherTypes) {
                    // try the next overload
                }
            }
        }
        if (!(target instanceof Class)) {
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    return method.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Runs a second game in a JVM of its own (MicroEmulator holds one MIDlet a JVM), driven line by line:
     * "press K...", "name TEXT COMMAND" or "get PATH", each answered with one line.
     */
    public static void main(String[] args) throws Exception {
        Emulator game = start();
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            String[] word = line.split(" ");
            Object answer = "ok";
            try {
                if (word[0].equals("press")) {
                    for (int i = 1; i < word.length; i++) {
                        game.press(Integer.parseInt(word[i]));
                    }
                } else if (word[0].equals("name")) {
                    game.enterName(word[1], word[2]);
                } else {
                    answer = game.get(word[1]);
                }
            } catch (Throwable failed) {
                answer = "! " + failed;
            }
            System.out.println("= " + answer);
        }
    }

    /** The game in another JVM started by main above. */
    public static class Remote {
        final Process process;
        final java.io.BufferedReader answers;
        final java.io.PrintStream commands;

        public Remote() throws Exception {
            process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                    "-Dsun.reflect.inflationThreshold=2147483647",
                    "-cp", System.getProperty("java.class.path"), Emulator.class.getName())
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            answers = new java.io.BufferedReader(new java.io.InputStreamReader(process.getInputStream()));
            commands = new java.io.PrintStream(process.getOutputStream(), true);
        }

        String ask(String command) throws Exception {
            commands.println(command);
            for (String line; (line = answers.readLine()) != null;) {
                if (line.startsWith("= ! ")) {
                    throw new AssertionError("the second game: " + line.substring(4));
                }
                if (line.startsWith("= ")) {
                    return line.substring(2);
                }
            }
            throw new AssertionError("the second game ended");
        }

        public void press(int... keys) throws Exception {
            StringBuilder line = new StringBuilder("press");
            for (int key : keys) {
                line.append(' ').append(key);
            }
            ask(line.toString());
        }

        public void enterName(String text, String command) throws Exception {
            ask("name " + text + " " + command);
        }

        public String get(String path) throws Exception {
            return ask("get " + path);
        }

        /** Waits until the value at path reads as expected, or fails after ten seconds. */
        public void waitFor(String path, Object expected) throws Exception {
            long end = System.currentTimeMillis() + 10000;
            while (!String.valueOf(expected).equals(get(path))) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError(path + " is " + get(path) + ", not " + expected);
                }
                Thread.sleep(100);
            }
        }

        public void stop() {
            process.destroy();
        }
    }

    /** Ends the MIDlet as the emulator does when it is closed. */
    public void stop() throws Exception {
        if (!running()) {
            return;
        }
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
    }
}
