/*
 * Tests the online mode. The phone is started with skyblocks.jad's properties, so the game gets a
 * server URL. Before each test a new score server process with no accounts is started, the record
 * stores are cleared and the MIDlet is restarted. A reader thread collects the server's printed
 * lines in serverOutput, and serverPrinted polls that buffer, which is how the tests learn a new
 * account's password. The tests create accounts, log in, report rounds, read the leaderboards and
 * log out through the menus, and cover a refused login, a server that is down and a request
 * cancelled while the server is frozen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class OnlineScoresTest {

    /**
     * The menu shown while logged out; once logged in, a "Log out (name)" item appears before
     * Help.
     */
    private static final String MENU = "Online\n> My scores\n  Online scores\n  Help\n";
    private static Process server;
    /**
     * Written by the reader thread and read by the test thread; StringBuffer's synchronized
     * methods let both use it.
     */
    private static final StringBuffer serverOutput = new StringBuffer();

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start(new String[] { "--propertiesjad", "skyblocks.jad" });
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    // a new stand-in, with no accounts, at the port the JAD names
    private static void startServer() throws Exception {
        // Waits for the old process to end before the new one binds the same port.
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
        // Java launches the single source file directly. Merging stderr into stdout puts the
        // server's errors into serverOutput as well.
        server = new ProcessBuilder("java", "stubs/ScoreServer.java", "8787").redirectErrorStream(true).start();
        final BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Empties the buffer so that lines from an earlier server cannot satisfy a later wait.
        serverOutput.setLength(0);
        // Drains the process output so the server never blocks on a full pipe. The thread ends
        // quietly when the stream closes or fails.
        new Thread() {
            public void run() {
                try {
                    for (String line; (line = lines.readLine()) != null; ) {
                        serverOutput.append(line).append('\n');
                    }
                } catch (Exception e) {
                }
            }
        }.start();
        // Waits for the startup line so the game's first request does not reach a port that is
        // still closed.
        serverPrinted("score server stand-in at http://localhost:8787/");
    }

    private static Matcher serverPrinted(String pattern) throws Exception {
        Matcher matcher = Pattern.compile(pattern).matcher("");
        // Polls at most 400 times with 50 ms between polls, about 20 seconds. Each reset rescans
        // the whole buffer, which takes in lines appended since the last poll.
        for (int i = 0; i < 400 && !matcher.reset(serverOutput).find(); i++) {
            Thread.sleep(50);
        }
        assertTrue("the stand-in printed no " + pattern + " in\n" + serverOutput, matcher.find(0));
        return matcher;
    }

    private static void signalServer(String signal) throws Exception {
        // Sends a signal with the system kill command: -STOP freezes the server and -CONT resumes
        // it.
        new ProcessBuilder("kill", signal, String.valueOf(server.pid())).start().waitFor();
    }

    @Before
    public void firstStart() throws Exception {
        // A new server for each test means that names such as bob are never already taken.
        startServer();
        Phone.clearRecordStores();
        Phone.restart();
    }

    private static void openOnlineScores() throws Exception {
        // FIRE opens the online menu, DOWN moves to "Online scores" and FIRE opens it.
        Phone.press(Phone.FIRE);
        Phone.waitFor("Online\n> My scores\n");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
    }

    // creates the account through the menus and logs in with the password of its SMS
    private static void logInNewAccount(String name) throws Exception {
        openOnlineScores();
        Phone.waitFor("Message\nYou need an account to send your scores.\n");
        Phone.command("OK");
        Phone.waitFor("Online\n> Create an account\n  Log in\n");
        Phone.press(Phone.FIRE);
        Phone.waitFor("Choose a name and give your phone number");
        Phone.command("OK");
        Phone.waitFor("Choose a name\n");
        // The name field may already hold text, so Clear is pressed at most 20 times until the
        // line holds only the cursor.
        for (int i = 0; i < 20 && Phone.screen().indexOf("\n_\n") == -1; i++) {
            Phone.command("Clear");
        }
        Phone.type(name);
        Phone.command("OK");
        // The field starts with "+", so typing 4915 gives +4915, the number the escaped "\\+4915"
        // pattern then finds in the server's SMS line.
        Phone.waitFor("Phone number\n+_\n");
        Phone.type("4915");
        Phone.command("OK");
        Phone.waitFor("Message\nAccount " + name + " created. Your password is sent to you by SMS.\n");
        String password = serverPrinted("SMS to \\+4915: your password for " + name + " is (\\d+)").group(1);
        serverPrinted("account " + name + " created, language en, locale en\n");
        Phone.command("OK");
        Phone.waitFor(MENU);

        // Opens "Online scores" again, dismisses the account message with OK and chooses "Log in"
        // below "Create an account".
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.command("OK");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("Log in with your name, then the password that came by SMS.");
        Phone.command("OK");
        // The name field comes filled with the name that was just created, so OK alone confirms
        // it.
        Phone.waitFor("Your name\n" + name + "_\n");
        Phone.command("OK");
        Phone.waitFor("Password\n_\n");
        Phone.type(password);
        Phone.command("OK");
        Phone.waitFor("Online\n> Classic\n  Marathon\n  Overall\n  My stats\n");
    }

    @Test
    public void showsTheOnlineMenuAndHelp() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitFor(MENU);
        // UP from the first item selects Help, the last one, so the menu wraps around.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("Help\nPlay Sky Blocks and send your best rows");
        Phone.command("Back");
        Phone.waitFor(MENU);
        Phone.command("Back");
        Phone.waitFor("Sky Blocks\n> High scores\n");
    }

    @Test
    public void keepsTheRoundsUntilThereIsAnAccount() throws Exception {
        // The first round is only submitted. The second is handed over, which opens the account
        // message because nobody is logged in.
        Phone.submitScore(-1, new int[] { 120, 7 });
        Phone.handOver(0, new int[] { 120, 7 });
        Phone.waitFor("Message\nYou need an account to send your scores.\n");
        Phone.command("Back");
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("Online\n> Classic\n  Marathon\n");
        Phone.press(Phone.FIRE);
        // Without an account the round is kept on the phone, and its points are shown as not yet
        // sent.
        Phone.waitFor("Classic\n 120  7 \n\nColumns:\n  Points  Lines\n\nPoints not yet sent: 120\n");
        // Next cycles through the tables and goes from Marathon back to Classic.
        Phone.command("Next");
        Phone.waitFor("Marathon\n 0  0 \n");
        Phone.command("Next");
        Phone.waitFor("Classic\n 120  7 \n");
        Phone.command("Back");
        Phone.waitFor("Online\n> Classic\n");
    }

    @Test
    public void reportsRoundsShowsTheLeaderboardsAndLogsOut() throws Exception {
        // bob's round is submitted before he logs in; his 40 points later show up in Overall, so
        // rounds kept on the phone are reported once there is an account.
        Phone.submitScore(-1, new int[] { 40, 2 });
        logInNewAccount("bob");
        Phone.command("Back");
        Phone.waitFor("Online\n> My scores\n  Online scores\n  Log out (bob)\n  Help\n");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("Log out\nDo you want to log out?\n");
        Phone.command("OK");
        Phone.waitFor(MENU);
        Phone.command("Back");

        logInNewAccount("alice");
        Phone.submitScore(-1, new int[] { 150, 8 });
        Phone.submitScore(-1, new int[] { 90, 3 });
        Phone.handOver(1, new int[] { 150, 8 });
        Phone.waitFor("Online\n  Classic\n> Marathon\n  Overall\n  My stats\n");
        Phone.press(Phone.FIRE);
        // Worked numbers: alice's two rounds give 150 + 90 = 240 points. The server counts bob's 1
        // game and alice's 2 games, 3 in all, and ranks players by their first column in
        // descending order.
        Phone.waitFor("Marathon\n1. alice: 150 8 \n2. bob: 0 0 \nColumns:\n  Points  Lines\n\nYour rank: 1 of 2\n\n2 players, 3 games played in all.\n");
        Phone.command("Next");
        Phone.waitFor("Overall\n1. alice: 240\n2. bob: 40\n\nYour rank: 1 of 2\n");
        Phone.command("Next");
        Phone.waitFor("My stats\nName: alice\n\nSky Blocks points: 240\nGames played: 2\n");
    }

    @Test
    public void showsTheStandInsMessageForAWrongPassword() throws Exception {
        openOnlineScores();
        Phone.command("OK");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.command("OK");
        // The name carol was never created, so the server refuses the login and its message is
        // shown below the generic error.
        Phone.type("carol");
        Phone.command("OK");
        Phone.type("99999");
        Phone.command("OK");
        Phone.waitFor("Error\nThe request failed.\n\nWrong name or password.\n");
        Phone.command("Back");
        Phone.waitFor(MENU);
    }

    @Test
    public void showsAnErrorWhenTheServerIsDownAndForgetsAnUnknownAccount() throws Exception {
        logInNewAccount("dave");
        Phone.command("Back");
        // The process is stopped, so the game's request cannot connect and fails.
        server.destroy();
        server.waitFor();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("Error\nThe request failed.\n");
        Phone.command("Back");

        // The new server has no accounts, so dave's stored id is unknown to it. The test expects
        // an error and then the menu without the Log out item, so the game drops the account.
        startServer();
        Phone.waitFor("  Log out (dave)\n");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("Error\nThe request failed.\n");
        Phone.command("Back");
        Phone.waitFor(MENU);
    }

    @Test
    public void cancelsWhileConnectingAndIgnoresTheLateAnswer() throws Exception {
        logInNewAccount("erin");
        Phone.command("Back");
        Phone.submitScore(-1, new int[] { 70, 1 });
        // A frozen server accepts the connection but does not answer, which keeps the game on the
        // Connecting screen long enough to cancel.
        signalServer("-STOP");
        try {
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            Phone.waitFor("Connecting\nPlease wait...\n");
            Phone.command("Cancel");
            Phone.waitFor("  Log out (erin)\n");
        } finally {
            // Resumes the server even if a step fails, so later tests do not meet a frozen server.
            signalServer("-CONT");
        }
        // Gives the late answer time to arrive before the check.
        Thread.sleep(1000);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // The 70 points are still unsent after the late answer, so the cancelled report was not
        // counted as sent. waitFor returns the whole screen, so this compares it exactly.
        assertEquals("Classic\n 0  0 \n\nColumns:\n  Points  Lines\n\nPoints not yet sent: 70\n", Phone.waitFor("Classic\n"));
    }
}
