/*
 * Runs MIDlets headlessly in MicroEmulator and lets tests read and operate their current screen.
 * The screen method reads the current Displayable of the emulator's current MIDlet, and text,
 * labels and press all build on it. Commands and the command listener are read through reflection
 * on Displayable's getCommands and getCommandListener. press therefore calls the listener on the
 * test thread, as a soft key would. waitFor polls every 20 ms for up to 10 seconds and fails with
 * the name of what it waited for. Phone holds no state of its own: everything lives in
 * MIDletBridge.
 */
package ex2;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet in MicroEmulator as the README's start does, reads its current screen, and
 * presses the screen's commands by label, as the emulator's soft keys do.
 */
final class Phone {

    static MIDlet start(String midlet) {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", midlet});
        // start returns only once the MIDlet has shown a screen, so callers can read screen()
        // right away.
        waitFor("the MIDlet's first screen", () -> screen() != null);
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Pauses and resumes the MIDlet, as minimising and restoring the emulator's window does. */
    static void pauseAndResume() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        // pauseApp and startApp are called directly on the test thread, one after the other.
        access.pauseApp();
        access.startApp();
    }

    static Displayable screen() {
        // This is null until the MIDlet sets a screen, which start and waitForScreen check for.
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Waits for the screen of that title to be shown, and gives it. */
    static Displayable waitForScreen(String title) {
        // The null check comes first because the MIDlet may still be between screens.
        waitFor(title, () -> screen() != null && title.equals(screen().getTitle()));
        return screen();
    }

    /** The labels and texts of the current form's items. */
    static String text() {
        // The cast means text() works only while a Form is shown. Labels and texts are joined with
        // nothing between them, and StringBuilder appends a null label as the four letters null.
        Form form = (Form) screen();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            text.append(form.get(i).getLabel());
            // Only a StringItem with non-null text adds text; any other item adds just its label.
            if (form.get(i) instanceof StringItem && ((StringItem) form.get(i)).getText() != null) {
                text.append(((StringItem) form.get(i)).getText());
            }
        }
        return text.toString();
    }

    static List<Command> commands(Displayable screen) {
        // The copy keeps a caller's loop independent of later changes to the screen's own command
        // list.
        return new ArrayList<>((List<Command>) call(screen, "getCommands"));
    }

    static List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (Command command : commands(screen())) {
            labels.add(command.getLabel());
        }
        return labels;
    }

    static void press(String label) {
        Displayable screen = screen();
        for (Command command : commands(screen)) {
            // The first command with that label wins. Its listener runs synchronously, so any
            // screen change it makes directly is visible when press returns.
            if (command.getLabel().equals(label)) {
                ((CommandListener) call(screen, "getCommandListener")).commandAction(command, screen);
                return;
            }
        }
        fail("no command " + label + " on " + screen.getTitle() + ": " + labels());
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // A condition that is already true passes at once; otherwise the test fails after 10
            // seconds of polling.
            assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted wait is turned into a test failure rather than being ignored.
                throw new AssertionError(e);
            }
        }
    }

    private static Object call(Displayable screen, String name) {
        try {
            // The methods are looked up on Displayable itself, and setAccessible lets the test
            // call them whatever their access.
            Method method = Displayable.class.getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
