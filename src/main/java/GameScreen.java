/*
 * Contract for the screen that GameCanvas hands control to in state 4: startup, ticks, drawing,
 * input, commands, and score submission and lookup.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface GameScreen {

    /**
     * GameMIDlet passes the canvas as both canvas and registry.
     */
    void start(GameMIDlet midlet, GameCanvas canvas, CommandRegistry registry);

    int submitScore(int level, int[] score, String name);

    void update();

    void handleEvent(int eventType, int eventCode);

    void clearSession();

    void paint(Graphics g, boolean force);

    void onCommand(Command command);

    void handleKeyPressed(int keyCode, int gameAction);

    void onPointerDragged(int x, int y);

    int[] getScoreRow(int level, int row);
}
