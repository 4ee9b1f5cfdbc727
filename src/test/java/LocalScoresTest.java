/*
 * Tests the local high-score mode. The phone starts without JAD properties, so GameMIDlet finds no
 * server URL and keeps scores only on the phone. Before each test the record stores are emptied
 * and the MIDlet is restarted. The tests then check the stored record's layout, walk through the
 * table menus, and check that a round which does not beat the stored row leaves it in place across
 * a restart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LocalScoresTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start(new String[0]);
    }

    @Before
    public void firstStart() throws Exception {
        Phone.clearRecordStores();
        Phone.restart();
    }

    @Test
    public void firstStartShowsTheMenuAndStoresZeroRows() throws Exception {
        Phone.waitFor("Sky Blocks\n> High scores\n");
        RecordStore store = RecordStore.openRecordStore("ml", false);
        // The record is a UTF name followed by one UTF name and two ints per table, all read in
        // order by the lines below.
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals("PLAYER", record.readUTF());
        // There are two tables, one for each row of GameMIDlet's LEADERBOARD_LAYOUT.
        for (int table = 0; table < 2; table++) {
            assertEquals("PLAYER", record.readUTF());
            assertEquals(0, record.readInt());
            assertEquals(0, record.readInt());
        }
        // Checks that no bytes are left after the second table, so the record holds nothing more.
        assertEquals(0, record.available());
    }

    @Test
    public void browsesTheTablesAndGoesBackToTheMenu() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitFor("High scores\n> Classic\n  Marathon\n");
        Phone.press(Phone.DOWN);
        // The test expects key 5 to open the selected table, as FIRE does.
        Phone.press(Phone.KEY_5);
        Phone.waitFor("Marathon\n  Points  Lines  \n  0  0\n");
        Phone.command("Back");
        Phone.waitFor("  Classic\n> Marathon\n");
        Phone.press(Phone.UP);
        Phone.waitFor("> Classic\n  Marathon\n");
        Phone.command("Back");
        Phone.waitFor("Sky Blocks\n> High scores\n");
    }

    @Test
    public void keepsTheBestRowOfARoundAcrossARestart() throws Exception {
        Phone.handOver(1, new int[] { 120, 7 });
        Phone.waitFor("Marathon\nNew record! You are number 1.\n  Points  Lines  \n  120  7\n");
        Phone.command("Back");
        Phone.waitFor("> High scores");

        // The points are equal (120) and only the lines are higher, yet the test expects the
        // stored 120 7 row to stay.
        Phone.handOver(1, new int[] { 120, 9 });
        Phone.waitFor("Marathon\nNo new record: number 1 stands.\n  Points  Lines  \n  120  7\n");
        Phone.command("Back");

        // After the restart the rows are read back from the record store, so they prove that the
        // row was stored and not just held in memory.
        Phone.restart();
        assertArrayEquals(new int[] { 120, 7 }, scoreRow(1));
        assertArrayEquals(new int[] { 0, 0 }, scoreRow(0));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("Marathon\n  Points  Lines  \n  120  7\n");
    }

    private static int[] scoreRow(int level) throws Exception {
        // Reflection is needed because the game's classes are loaded by the emulator, not by this
        // test's class loader.
        return (int[]) Phone.game("screen", "getScoreRow", new Class[] { int.class, int.class }, new Object[] { new Integer(level), new Integer(0) });
    }
}
