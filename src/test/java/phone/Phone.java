package phone;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

import quavivik.QuaviVik;
import unnamed.FileBrowser;

/**
 * Drives one of the suite's MIDlets in MicroEmulator's headless mode on the stand-in phone, as a
 * user's keys and soft keys would.
 */
public final class Phone {
    /**
     * Negative raw key codes, passed unchanged to keyPressed and keyReleased. They must match the
     * device description that start loads.
     */
    public static final int FIRE = -5, UP = -1, DOWN = -2, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7, C = -8, BACK = -11;

    /** The phone's file system: each folder is a root. */
    public static final File ROOT = new File(System.getProperty("user.home"), ".microemulator/filesystem");

    private Phone() {
    }

    /** Leaves a new phone: empty roots c: (with other/) and e:, and no record stores. */
    public static void reset() throws IOException {
        // Clears the whole emulator home, record stores included, not only the file system roots.
        File home = new File(System.getProperty("user.home"), ".microemulator");
        if (home.exists()) {
            try (Stream<Path> files = Files.walk(home.toPath())) {
                // Deepest paths come first, so each folder is empty when delete reaches it. Failed
                // deletes are ignored.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        // mkdirs makes c: on the way to c:/other.
        new File(ROOT, "c:/other").mkdirs();
        new File(ROOT, "e:").mkdirs();
    }

    /** Starts one MIDlet of the suite by its class, as stubs/phone.sh does given the class. */
    public static void start(String midlet) {
        QuaviVik.display = null; // the phone loads the class afresh for each start
        // With --rms file, record stores are kept as files under the home that reset deletes. The
        // manifest supplies the MIDlet's properties.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "file",
                "-d", "org/microemu/device/default/sonyericsson.xml",
                "--impl", "org.microemu.cldc.file.FileSystem",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", midlet });
    }

    /** Puts the test data file on the phone at the path, and returns its bytes. */
    public static byte[] put(String resource, String path) throws IOException {
        // A missing resource gives a null stream, which throws NullPointerException at
        // readAllBytes.
        try (InputStream in = Phone.class.getResourceAsStream("/" + resource)) {
            byte[] data = in.readAllBytes();
            // Any file already at the path is replaced, and its folder must exist.
            Files.write(file(path).toPath(), data);
            return data;
        }
    }

    /** A file on the phone, such as "c:/other/bos.test". */
    public static File file(String path) {
        return new File(ROOT, path);
    }

    /** Whether the MIDlet has ended and the launcher shows again. */
    public static boolean exited() {
        return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
    }

    /** The entries of a tar archive in their order, read independently of the suite. */
    public static Map<String, byte[]> tarEntries(byte[] tar) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // Stops at a header whose first byte is zero, or when less than one 512-byte block is
        // left.
        for (int at = 0; at + 512 <= tar.length && tar[at] != 0;) {
            String name = new String(tar, at, 100, StandardCharsets.ISO_8859_1);
            // The size is octal in the 11 bytes at offset 124, so "00000001750" gives 1000.
            int size = Integer.parseInt(new String(tar, at + 124, 11, StandardCharsets.ISO_8859_1).trim(), 8);
            // The name must end with a zero byte inside its 100-byte field.
            entries.put(name.substring(0, name.indexOf(0)), Arrays.copyOfRange(tar, at + 512, at + 512 + size));
            // Data is padded to whole blocks, so a 1000-byte entry takes 512 + 1024 bytes before
            // the next header.
            at += 512 + (size + 511) / 512 * 512;
        }
        return entries;
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Waits up to 20 s for the condition. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before the clock, every 20 ms. On timeout, the error names the
        // screen then showing.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + "; showing " + describe(current()));
            sleep(20);
        }
    }

    /** Waits for a screen with the title and returns it. */
    public static Displayable screen(String title) {
        // Titles match exactly, and a screen with no title never matches.
        await("screen " + title, () -> current() != null && title.equals(current().getTitle()));
        return current();
    }

    /** Waits for a screen of the class and returns it. */
    public static <T> T screen(Class<T> type) {
        await("a " + type.getSimpleName(), () -> type.isInstance(current()));
        return type.cast(current());
    }

    /** Presses the keys and waits until the phone has handled them. */
    public static void key(int... codes) {
        for (int code : codes) {
            // Each key is pressed and released in turn, and settle then waits once for all of
            // them.
            display().keyPressed(code);
            display().keyReleased(code);
        }
        settle();
    }

    /** Waits until the phone has handled the events sent so far. */
    public static void settle() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the countdown marks them handled.
        display().getDisplay().callSerially(done::countDown);
        try {
            // After 20 s this returns without error, and callers see whatever state there is.
            done.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** In the file browser, moves down to the entry ("c:/", "other/", "a.tar") and presses the key. */
    public static void browse(String entry, int key) {
        FileBrowser browser = listed(entry);
        // The cursor is read again after every DOWN, and more than 50 moves fails.
        for (int i = 0; !entry.equals(field(browser, "names", Vector.class).get(field(browser, "cursor", Integer.class))); i++) {
            if (i > 50)
                throw new AssertionError("cannot reach " + entry);
            key(DOWN);
        }
        key(key);
    }

    /** Waits until the file browser lists the entry, and returns the browser. */
    public static FileBrowser listed(String entry) {
        FileBrowser browser = screen(FileBrowser.class);
        // The name alone is not enough: loading must be over and the item count must equal the
        // number of names.
        await(entry + " listed", () -> field(browser, "names", Vector.class).contains(entry)
                && !field(browser, "loading", Boolean.class)
                && field(browser, "itemCount", Integer.class) == field(browser, "names", Vector.class).size());
        return browser;
    }

    /**
     * Clicks a link or button item: MicroEmulator 2.0.4 never focuses a StringItem, so this calls its
     * own Item.select, which hands the item's default command to its listener.
     */
    public static void click(Item item) {
        try {
            Method select = Item.class.getDeclaredMethod("select");
            select.setAccessible(true);
            select.invoke(item);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Moves the focus down to the form's item with the label, presses fire and picks the entry. */
    public static void choose(Form form, String label, String entry) {
        int index = 0;
        // If no item has the label, the index runs past the last item and form.get throws.
        while (!label.equals(form.get(index).getLabel()))
            index++;
        // focusItemIndex belongs to the emulator's form, and more than 20 DOWN presses fails.
        for (int i = 0; field(form, "focusItemIndex", Integer.class) != index; i++) {
            if (i > 20)
                throw new AssertionError("cannot reach " + label);
            key(DOWN);
        }
        key(FIRE);
        // FIRE on the item opens a list titled with its label, and the form shows again after the
        // pick.
        screen(label);
        select(entry);
        screen(form.getTitle());
    }

    /** The form's item with the label. */
    public static <T> T item(Form form, String label, Class<T> type) {
        for (int i = 0; i < form.size(); i++)
            if (label.equals(form.get(i).getLabel()) && type.isInstance(form.get(i)))
                return type.cast(form.get(i));
        throw new AssertionError("no " + label + " on " + form.getTitle());
    }

    /** A private field of the program's object, to see what its screen shows. */
    public static <T> T field(Object object, String name, Class<T> type) {
        try {
            Class<?> c = object.getClass();
            // Searches superclasses for inherited fields. A name found nowhere ends at a null
            // class and throws NullPointerException.
            while (!Arrays.stream(c.getDeclaredFields()).anyMatch(f -> f.getName().equals(name)))
                c = c.getSuperclass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            // Primitive fields come back boxed, so ask for Integer.class or Boolean.class.
            return type.cast(f.get(object));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Chooses the command with the label on the current screen. */
    public static void command(String label) {
        Displayable d = current();
        // Fires the first command with the label, with no soft key pressed.
        display().commandAction(find(d, label), d);
        settle();
    }

    /** Selects the entry with the text in the current list and presses fire. */
    public static void select(String text) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(text)) {
                // The entry is selected first, then SELECT_COMMAND is sent as a fire press on the
                // list would send it.
                list.setSelectedIndex(i, true);
                display().commandAction(List.SELECT_COMMAND, list);
                settle();
                return;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    public static boolean has(Displayable d, String label) {
        // Labels are compared exactly, with case kept.
        return commands(d).stream().anyMatch(c -> c.getLabel().equals(label));
    }

    /** The texts of the string items on a form, one after another. */
    public static String text(Form form) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            // A null label adds nothing, and texts are joined with no separator, so any line
            // breaks must be in the texts.
            if (item instanceof StringItem)
                s.append(item.getLabel() == null ? "" : item.getLabel()).append(((StringItem) item).getText());
        }
        return s.toString();
    }

    public static String alertText() {
        return ((Alert) screen(Alert.class)).getString();
    }

    private static Command find(Displayable d, String label) {
        return commands(d).stream().filter(c -> c.getLabel().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("no command " + label + " on " + describe(d)));
    }

    @SuppressWarnings("unchecked")
    private static java.util.List<Command> commands(Displayable d) {
        try {
            // getCommands is reached by reflection, and the copy keeps later command changes out
            // of the result.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return new java.util.ArrayList<>((Vector<Command>) m.invoke(d));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String describe(Displayable d) {
        // Used in failure messages, where null means no screen is shown.
        return d == null ? "nothing" : d.getClass().getSimpleName() + " " + d.getTitle();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
