/*
 * Runs FormBook in MicroEmulator's Headless host and steps it as a user would. A start writes the
 * index into target/test-classes, where the MIDlet finds "/index" on the classpath, clears static
 * fields that outlive a MIDlet, and launches over in-memory record stores; restart calls startApp
 * again and keeps those stores. Every action goes through the emulator's DisplayAccess and then
 * settle, so a test reads the screen only after the events it caused have run. Non-public members
 * of the emulator and of FormBook's classes are reached by reflection.
 */
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet FormBook in MicroEmulator's Headless host and acts on it as a
 * user's keys would. Every start puts the index it is given where the MIDlet reads "/index", and
 * begins with empty record stores and reset static fields.
 */
public class Midlet {

    /**
     * Overwritten on every start.
     */
    private static final File INDEX = new File("target/test-classes/index");

    /** The index that ships with the program: a free edition of three chapters. */
    public static final String SHIPPED = "src/main/resources/index";

    /** The tests' index: a paid edition, with a bad, an unnamed and a missing book. */
    public static final String PAID = "src/test/resources/index";

    /** Starts FormBook with a copy of that index file, over new, empty record stores. */
    public static void start(String strIndexFile) throws Exception {
        // Replaces any index another test left.
        Files.copy(Paths.get(strIndexFile), INDEX.toPath(), StandardCopyOption.REPLACE_EXISTING);
        start();
    }

    /** Starts FormBook with an index of these strings. */
    public static void start(String[] strings) throws Exception {
        // Each string is written by writeUTF as a two-byte length and its modified UTF-8 bytes; an
        // empty array gives an empty file.
        DataOutputStream dos = new DataOutputStream(new FileOutputStream(INDEX));
        for (int i = 0; i < strings.length; i++) {
            dos.writeUTF(strings[i]);
        }
        dos.close();
        start();
    }

    private static void start() throws Exception {
        // These statics stay in the JVM between tests, so without the reset one test's saved place
        // or search text would reach the next.
        ExitPosition.chapter = null;
        ExitPosition.position = 0;
        Field fldSearch = Search.class.getDeclaredField("strToSearch");
        fldSearch.setAccessible(true);
        fldSearch.set(null, null);
        // "--rms memory" gives fresh record stores each launch, and the system class loader makes
        // FormBook's classes the same ones the tests use.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "FormBook"});
        settle();
    }

    /** Starts the same MIDlet again over the same record stores. */
    public static void restart() throws Exception {
        // ExitPosition is not reset here, so a test clears it itself when the record store must
        // supply the place.
        MIDletBridge.getMIDletAccess().startApp();
        settle();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Waits until the display has handled every event queued so far. */
    public static void settle() throws Exception {
        // Three rounds, since handling one event can queue another such as a screen change; each
        // await gives up after 5 seconds and the loop goes on.
        for (int i = 0; i < 3; i++) {
            final CountDownLatch latch = new CountDownLatch(1);
            Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
                public void run() {
                    latch.countDown();
                }
            });
            latch.await(5, TimeUnit.SECONDS);
        }
    }

    /** The command of that label on the screen, or null. */
    public static Command command(Displayable displayable, String label) throws Exception {
        // getCommands is not public, hence reflection; labels match exactly and the first match
        // wins.
        Method mtdGet = Displayable.class.getDeclaredMethod("getCommands");
        mtdGet.setAccessible(true);
        Vector commands = (Vector) mtdGet.invoke(displayable);
        for (int i = 0; i < commands.size(); i++) {
            Command cmd = (Command) commands.elementAt(i);
            if (cmd.getLabel().equals(label)) {
                return cmd;
            }
        }
        return null;
    }

    /** Chooses the command of that label on the current screen. */
    public static void press(String label) throws Exception {
        Displayable displayable = current();
        Command cmd = command(displayable, label);
        if (cmd == null) {
            // Fails at once, naming the label and the screen, rather than pressing nothing.
            throw new AssertionError("no command " + label + " on " + displayable);
        }
        display().commandAction(cmd, displayable);
        settle();
    }

    /** Presses the key of a game action (Canvas.DOWN, Canvas.FIRE, ...) on the current canvas. */
    public static void key(int gameAction) throws Exception {
        // The current screen must be a Canvas, whose key code for the game action is pressed.
        display().keyPressed(((Canvas) current()).getKeyCode(gameAction));
        settle();
    }

    public static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        settle();
    }

    /** Tells the form's listener that a user changed the item. */
    public static void changed(Form form, Item item) throws Exception {
        // Changing an item from code does not notify the form's listener, so the non-public fire
        // method is called as a user's change would.
        Method mtdFire = Form.class.getDeclaredMethod("fireItemStateListener", Item.class);
        mtdFire.setAccessible(true);
        mtdFire.invoke(form, item);
        settle();
    }

    /** The texts of a form's string items, one a line. */
    public static String text(Form form) {
        StringBuffer sbText = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            // Only string items count; text fields, gauges and choice groups are left out.
            if (form.get(i) instanceof StringItem) {
                sbText.append(((StringItem) form.get(i)).getText()).append('\n');
            }
        }
        return sbText.toString();
    }

    /** The page that the reading canvas shows. */
    public static Page page() throws Exception {
        Field fldPage = CanvasBook.class.getDeclaredField("page");
        fldPage.setAccessible(true);
        // Fails unless the current screen is a CanvasBook.
        return (Page) fldPage.get(current());
    }
}
