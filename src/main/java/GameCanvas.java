/*
 * Runs the app's timer loop and routes drawing, keys, drags and commands either to the menu and
 * forms or to the GameScreen. State 2 builds the main menu from MENU_ITEMS and hands it to
 * FormRenderer; state 4 gives paint, keys, drags, commands and each tick to the screen. run loops
 * on its own thread every 50 ms until running is cleared. setNextScreen must come before
 * changeState(2) for the menu to preselect the right entry. Commands handled here are dropped
 * while commandsEnabled is false.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
implements CommandRegistry, CommandListener, Runnable {

    // the main menu's items and the state each leads to
    private static final int[] MENU_ITEMS = { 200 };
    /**
     * Both arrays must keep the same length, because changeState and onCommand index MENU_STATES
     * by list positions.
     */
    private static final int[] MENU_STATES = { 4 };

    private final GameMIDlet midlet;
    private final GameScreen screen;
    private final Command selectCommand = new Command(Strings.get(4), Command.OK, 1);
    private final Command exitCommand = new Command(Strings.get(6), Command.EXIT, 1);
    private final Command clearCommand = new Command(Strings.get(9), Command.CANCEL, 2);
    /**
     * Read by run on the loop thread and written from callbacks, hence volatile.
     */
    private volatile int state;
    /**
     * Set by setNextScreen; changeState(2) highlights the menu entry whose state equals it.
     */
    private int nextScreen;
    /**
     * showForm sets formType and formCount, which steer onKeyPressed: formCount is the list length
     * for type 0 and the digits-only switch for type 3.
     */
    private int formType;
    private int formCount;
    /**
     * While false, onCommand ignores every command, exit included.
     */
    private boolean commandsEnabled = true;
    /**
     * GameMIDlet.destroyApp clears it, and run ends after its current pass.
     */
    volatile boolean running = true;

    public GameCanvas(GameMIDlet midlet, GameScreen screen) {
        this.midlet = midlet;
        this.screen = screen;
        setCommandListener(this);
    }

    /**
     * In state 4 each pass sends the screen a tick event and then calls clearSession; in other
     * states it only repaints. An interrupt cuts just one sleep short.
     */
    public final void run() {
        while (running) {
            if (state == 4) {
                screen.handleEvent(0, 0);
                screen.clearSession();
            } else {
                onEvent(0, 0);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    public final void onEvent(int eventType, int eventCode) {
        repaint();
    }

    /**
     * The state argument is ignored, and only next is kept.
     */
    public final void setNextScreen(int state, int next) {
        nextScreen = next;
    }

    /**
     * Only states 2 and 4 get setup; any other value is stored and sends paint, keys and commands
     * down the forms path.
     */
    public final void changeState(int state) {
        this.state = state;
        if (state == 2) {
            FormRenderer.initList(MENU_ITEMS.length, null, Strings.get(0), 0, 0, 0, -1, -1, GameConfig.menuFooter);
            // Defaults to entry 0, then moves to the entry leading to nextScreen; startApp passes
            // 4, which MENU_STATES maps to entry 0.
            GameConfig.selectedIndex = 0;
            for (int i = 0; i < MENU_ITEMS.length; i++) {
                FormRenderer.setItem(i, null, Strings.get(MENU_ITEMS[i]), 0);
                if (MENU_STATES[i] == nextScreen) {
                    GameConfig.selectedIndex = i;
                }
            }
            showForm(0, MENU_ITEMS.length, new Command[] { selectCommand, exitCommand });
        } else if (state == 4) {
            // Removes the menu commands so the screen starts without them.
            removeCommand(selectCommand);
            removeCommand(exitCommand);
            screen.update();
        }
    }

    // 0: a list of count items, 1: a text form, 3: an input form for the input text 0
    // (count 1: digits only)
    public final void showForm(int type, int count, Command[] commands) {
        // Clear belongs only to input forms, so it is removed first and added back only for type
        // 3.
        removeCommand(clearCommand);
        formType = type;
        formCount = count;
        if (commands != null) {
            for (int i = 0; i < commands.length; i++) {
                addCommand(commands[i]);
            }
        }
        if (type == 3) {
            addCommand(clearCommand);
        }
    }

    public final void setCommandsEnabled(boolean enabled) {
        commandsEnabled = enabled;
    }

    public final void onKeyPressed(int keyCode, int gameAction) {
        if (formType == 3) {
            String input = GameConfig.getInputText(0);
            // Digits are always appended; any other key code from space upward is appended only
            // when formCount is 0.
            if (keyCode >= '0' && keyCode <= '9' || formCount == 0 && keyCode >= ' ') {
                GameConfig.setInputText(0, input + (char) keyCode);
            }
        } else if (gameAction == UP || gameAction == DOWN) {
            int step = gameAction == UP ? -1 : 1;
            if (formType == 0) {
                // Adding formCount before the modulo keeps the index non-negative: with 3 items,
                // UP from 0 gives (0 - 1 + 3) % 3 = 2. formCount must not be 0.
                GameConfig.selectedIndex = (GameConfig.selectedIndex + step + formCount) % formCount;
            } else {
                FormRenderer.setSelectedIndex(FormRenderer.firstLine + step);
            }
        } else if (state == 2 && (gameAction == FIRE || keyCode == KEY_NUM5)) {
            onCommand(selectCommand);
        }
    }

    public final void onCommand(Command command) {
        if (!commandsEnabled) {
            return;
        }
        if (command == selectCommand) {
            GameConfig.setFlag(10, 1);
            // Goes to the state of the highlighted entry, which is 4 with the current table.
            changeState(MENU_STATES[GameConfig.selectedIndex]);
        } else if (command == exitCommand) {
            // destroyApp stops run's loop, and then notifyDestroyed tells the platform the MIDlet
            // has ended.
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        } else if (command == clearCommand) {
            // Removes the last character; an empty input is left unchanged.
            String input = GameConfig.getInputText(0);
            if (input.length() > 0) {
                GameConfig.setInputText(0, input.substring(0, input.length() - 1));
            }
        }
    }

    protected final void paint(Graphics g) {
        if (state == 4) {
            screen.paint(g, false);
        } else {
            FormRenderer.paint(g);
        }
    }

    protected final void keyPressed(int keyCode) {
        if (state == 4) {
            screen.handleKeyPressed(keyCode, getGameAction(keyCode));
        } else {
            onKeyPressed(keyCode, getGameAction(keyCode));
        }
    }

    protected final void pointerDragged(int x, int y) {
        if (state == 4) {
            screen.onPointerDragged(x, y);
        }
    }

    /**
     * Softkey commands arrive here, and the state picks whether the screen or this class handles
     * them.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (state == 4) {
            screen.onCommand(command);
        } else {
            onCommand(command);
        }
    }
}
