/*
 * Keeps process-wide settings in static fields, along with numbered flags, one input text and the
 * menu selection, and saves data as a single record, number 1, in a record store. To read,
 * openRecordInput returns a stream over record 1, or returns null and closes the store when it is
 * empty; the caller then calls closeRecordStore. To write, openRecordOutput opens the store and a
 * buffer, and closeRecordStore stores the buffer as record 1 and closes the store. With one static
 * store field, only one store is tracked at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameConfig {

    public static boolean hybridEnabled;
    public static String serverUrl;
    public static String accountInfo;
    public static String clientInfo;
    public static String inputHint;
    public static String menuFooter;
    public static int selectedIndex;

    /**
     * Sixteen flags, indices 0 to 15, all starting at 0; GameCanvas sets flag 10.
     */
    private static int[] flags = new int[16];
    /**
     * One slot, so only index 0 is valid; the slot starts null.
     */
    private static String[] inputTexts = new String[1];
    private static RecordStore store;
    private static ByteArrayOutputStream recordOutput;

    public static int getFlag(int index) {
        return flags[index];
    }

    public static void setFlag(int index, int value) {
        flags[index] = value;
    }

    public static String getInputText(int index) {
        return inputTexts[index];
    }

    public static void setInputText(int index, String text) {
        inputTexts[index] = text;
    }

    // the online mode keeps its record in a store of its own: the two modes write it in different forms
    private static void openRecordStore(String name) throws RecordStoreException {
        store = RecordStore.openRecordStore(hybridEnabled ? name + "-online" : name, true);
    }

    public static DataInputStream openRecordInput(String name) throws RecordStoreException {
        openRecordStore(name);
        if (store.getNumRecords() == 0) {
            closeRecordStore();
            return null;
        }
        // Leaves the store open; the caller must call closeRecordStore after reading.
        return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    }

    public static DataOutputStream openRecordOutput(String name) throws RecordStoreException {
        openRecordStore(name);
        recordOutput = new ByteArrayOutputStream();
        return new DataOutputStream(recordOutput);
    }

    public static void closeRecordStore() throws RecordStoreException {
        if (store == null) {
            return;
        }
        try {
            // After a read-only open, recordOutput is null, so closing writes nothing.
            if (recordOutput != null) {
                byte[] data = recordOutput.toByteArray();
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            }
        } finally {
            // The finally block resets both fields even when the write throws, so the next open
            // starts fresh; the exception still propagates.
            recordOutput = null;
            store.closeRecordStore();
            store = null;
        }
    }
}
