/*
 * Runs the game in MicroEmulator's headless device inside the test JVM. start must be called once
 * before the other methods. It builds the emulator's command line and waits, through started,
 * until a new MIDlet shows a screen; restart re-initialises the MIDlet in the same way. Key
 * presses and commands go in through the MIDlet's DisplayAccess. screen captures what the canvas
 * draws, and waitFor polls it. The static midlet field ties every call to the instance last found
 * by started.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

// the game in MicroEmulator's headless phone, in this JVM, its classes loaded by the emulator
// as a phone loads them: keys and commands in, the drawn text out
final class Phone {

    /**
     * The arrow and fire keys use negative key codes. Digit keys use their character code, which
     * is also what type sends for each character.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, KEY_5 = '5';

    static MIDlet midlet;

    static void start(String[] args) throws Exception {
        // Four fixed entries go around the caller's arguments: --quiet, --appclasspath and its
        // folder at the front, the MIDlet class last. For example, two arguments give six entries,
        // with the arguments at indexes 3 and 4 and the class name at 5.
        String[] all = new String[args.length + 4];
        all[0] = "--quiet";
        all[1] = "--appclasspath";
        all[2] = "target/classes";
        all[all.length - 1] = "GameMIDlet";
        System.arraycopy(args, 0, all, 3, args.length);
        Headless.main(all);
        // Passing null means any MIDlet that is found counts as new.
        started(null);
    }

    // the MIDlet stopped and started again, as after leaving the game
    static void restart() throws Exception {
        MIDlet old = midlet;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        started(old);
    }

    private static void started(MIDlet old) throws Exception {
        // Polls at most 100 times with 50 ms between polls, about 5 seconds, until the current
        // MIDlet is not the old one and its display has a current screen. The wait for "High
        // scores" then makes sure the main menu is drawn.
        for (int i = 0; i < 100 && (midlet == null || midlet == old || display().getCurrent() == null); i++) {
            Thread.sleep(50);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        waitFor("High scores");
    }

    static void clearRecordStores() throws Exception {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores gives null when there are no record stores, which the null check
        // covers.
        for (int i = 0; names != null && i < names.length; i++) {
            RecordStore.deleteRecordStore(names[i]);
        }
    }

    // what the game calls on its screen or canvas, GameMIDlet's fields
    static Object game(String field, String method, Class[] types, Object[] args) throws Exception {
        // getField and getMethod find only public members, which is why GameMIDlet's screen and
        // canvas fields are public.
        Object target = midlet.getClass().getField(field).get(midlet);
        return target.getClass().getMethod(method, types).invoke(target, args);
    }

    static void submitScore(int level, int[] score) throws Exception {
        // Submits the row under the name PLAYER, the same name the local test reads back from the
        // stored record.
        game("screen", "submitScore", new Class[] { int.class, int[].class, String.class }, new Object[] { new Integer(level), score, "PLAYER" });
    }

    // the game hands a finished round over
    static void handOver(int level, int[] score) throws Exception {
        submitScore(level, score);
        game("canvas", "changeState", new Class[] { int.class }, new Object[] { new Integer(4) });
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static void press(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        // The pause lets the game's thread handle the key before the next input or screen read.
        Thread.sleep(200);
    }

    static void type(String text) throws Exception {
        for (int i = 0; i < text.length(); i++) {
            press(text.charAt(i));
        }
    }

    static void command(String label) throws Exception {
        // Looks for the command by its label on the current UI. If there is none, the
        // AssertionError includes the current screen text to show where the game was.
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getLabel().equals(label)) {
                display().commandAction(command, display().getCurrent());
                Thread.sleep(200);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen());
    }

    // the lines the canvas draws, the selected list item marked with "> "
    static String screen() {
        final StringBuffer text = new StringBuffer();
        // Only drawString is recorded, one line for each call. Colours, fonts, rectangles and
        // lines are ignored. The 1000 by 400 clip gives the canvas room to draw all of its text.
        display().paint(new Graphics() {
            public int getClipWidth() { return 1000; }
            public int getClipHeight() { return 400; }
            public void drawString(String s, int x, int y, int anchor) { text.append(s).append('\n'); }
            public void setColor(int rgb) { }
            public void setFont(Font font) { }
            public void fillRect(int x, int y, int width, int height) { }
            public void drawRect(int x, int y, int width, int height) { }
            public void drawLine(int x1, int y1, int x2, int y2) { }
        });
        return text.toString();
    }

    static String waitFor(String expected) throws Exception {
        String shown = screen();
        // Polls at most 100 times with 50 ms between polls, about 5 seconds. It returns the last
        // screen it read so callers can compare the whole text.
        for (int i = 0; i < 100 && shown.indexOf(expected) == -1; i++) {
            Thread.sleep(50);
            shown = screen();
        }
        if (shown.indexOf(expected) == -1) {
            throw new AssertionError("expected \"" + expected + "\" on\n" + shown);
        }
        return shown;
    }
}
