import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The string table. StringLoader fills the built-in entries; the server sends the table of a
 * language (opcode 77), which is kept in its own record store and restored at the next start.
 */
class StringTable {

    /**
     * Table entries past index 261 are ignored by apply().
     */
    static Choice[] rtxtStrings = new Choice[262];

    static byte selectedId;              // language of the loaded table, sent as <LN 1 10 id>
    static int version;                  // version of the loaded table
    static final byte invalidId = -1;    // id of no language

    private static final String STORE = "Strings";

    // an entry without text reads as empty text
    static Choice get(int id) {
        // The empty Choice is made anew on each call and never stored.
        if (id < 0 || id >= rtxtStrings.length || rtxtStrings[id] == null) {
            return new Choice("");
        }
        return rtxtStrings[id];
    }

    // built-in strings, then the stored server table
    static void load() {
        StringLoader.initStrings();
        RecordStore store = null;
        try {
            // Record 1 has the layout written by load(byte[], int, byte): a 4-byte big-endian
            // version, the language id, then the table. Bytes 00 00 01 02 give version 258.
            byte[] data = (store = InputState.openStore(STORE, false, false)).getRecord(1);
            version = (data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | data[3] & 0xFF;
            selectedId = data[4];
            // A missing store or a short record leaves the built-in strings in place.
            apply(data, 5);
        } catch (Exception e) {
        } finally {
            InputState.closeStore(store);
        }
    }

    /**
     * A server table: its entries in index order, each ended by a 0 byte. An empty entry keeps
     * the text the table already holds.
     */
    static void load(byte[] table, int version, byte languageId) {
        StringTable.version = version;
        selectedId = languageId;
        apply(table, 0);
        // Set before save() so the saved state includes it.
        InputState.flags |= 4;
        InputState.save();

        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(version);
            out.writeByte(languageId);
            out.write(table);
            byte[] record = bytes.toByteArray();
            (store = InputState.openStore(STORE, true, true)).addRecord(record, 0, record.length);
        } catch (Exception e) {
        } finally {
            InputState.closeStore(store);
        }
        // Runs after apply(), so commands and labels pick up the new texts.
        THJava.rebuildCommands();   // the commands and labels taken from the table at start-up
    }

    private static void apply(byte[] data, int offset) {
        int id = 0;
        // "ab\0\0cd" sets id 0 to "ab", keeps id 1, and sets id 2 to "cd". A last entry without a
        // 0 byte still counts.
        for (int start = offset; start < data.length && id < rtxtStrings.length; id++) {
            int end = start;
            while (end < data.length && data[end] != 0) {
                end++;
            }
            if (end > start) {
                byte[] text = new byte[end - start];
                System.arraycopy(data, start, text, 0, text.length);
                rtxtStrings[id] = new Choice(text);
            }
            start = end + 1;
        }
    }
}
