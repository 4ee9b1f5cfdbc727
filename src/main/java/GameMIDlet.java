import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {

    // a row per table: the title's text id, then the text id of each column
    private static final int[][] LEADERBOARD_LAYOUT = { { 203, 205, 206 }, { 204, 205, 206 } };

    public GameScreen screen;
    public GameCanvas canvas;

    protected void startApp() {
        if (canvas != null) {
            return;
        }
        // the JAD names the score server: online mode; the bare jar: local mode
        GameConfig.serverUrl = getAppProperty("Hybrid-Server-URL");
        GameConfig.hybridEnabled = GameConfig.serverUrl != null;
        GameConfig.accountInfo = getAppProperty("MIDlet-Vendor");
        GameConfig.clientInfo = getAppProperty("MIDlet-Name") + "; " + System.getProperty("microedition.platform");

        screen = new HybridServiceScreen();
        canvas = new GameCanvas(this, screen);
        screen.start(this, canvas, canvas);
        canvas.setNextScreen(2, 4);
        canvas.changeState(2);
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        canvas.running = false;
    }

    public int[][] getLeaderboardLayout() {
        return LEADERBOARD_LAYOUT;
    }

    public String formatScore(int table, int column, int value) {
        return String.valueOf(value);
    }
}
