import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The settings. They are kept in record 1 of their own record store and helped by a few
 * record-store calls that never throw on close or delete.
 */
final class InputState {

    static int flags;               // 1 terms accepted, 4 no <LN> needed, 16 low-memory fonts off
    static int stateFlags;          // 1 fresh start (purge fonts, <FO>), 2 field sent, 4 keyed data pending, 8 <KS 0> deferred
    static int options;             // 16 skip widgets outside the view
    static byte coverageMode;       // font and zoom level 1..6
    static boolean highCoverage;
    static byte mode;               // 1 secure (https) mode
    static byte answer;             // <IQ n>, 0..3
    static String userAgent;     // sent as <UA>
    static String serverHost;
    static String previousServer;
    static String profileName;
    static String deviceId;
    static boolean suppressed;
    static int packetFlags;
    static byte[] settingsData;
    static String keyString;        // sent as <KS>
    static int entrySetting;
    static byte clockMode;          // 1 12-hour clock
    static boolean dirty;           // stored items changed
    static long reminderTime;
    static String responseText;
    static String initialResponseText;
    static boolean resumeRequested;
    static int exitState;           // 9 no flush at exit
    static int active;

    private static final String STORE = "Settings";

    static void init() {
        // These are first-run defaults; load overwrites them field by field when the record reads.
        stateFlags = 1;
        coverageMode = 1;
        entrySetting = 1;
        keyString = "";
    }

    static void load() {
        RecordStore store = null;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                    (store = openStore(STORE, false, false)).getRecord(1)));
            // The fields are read in the exact order save writes them. If a read fails, the fields
            // read so far keep their new values and the rest keep theirs.
            flags = in.readInt();
            stateFlags = in.readInt();
            coverageMode = in.readByte();
            highCoverage = in.readBoolean();
            mode = in.readByte();
            answer = in.readByte();
            userAgent = in.readUTF();
            serverHost = in.readUTF();
            previousServer = in.readUTF();
            profileName = in.readUTF();
            deviceId = in.readUTF();
            keyString = in.readUTF();
            entrySetting = in.readInt();
            clockMode = in.readByte();
            dirty = in.readBoolean();
            reminderTime = in.readLong();
            // save writes -1 when there is no settingsData. A negative length leaves settingsData
            // as it was.
            int length = in.readInt();
            if (length >= 0) {
                in.readFully(settingsData = new byte[length]);
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    static void save() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(flags);
            // only the fresh-start bit outlives the session
            out.writeInt(stateFlags & 1);
            out.writeByte(coverageMode);
            out.writeBoolean(highCoverage);
            out.writeByte(mode);
            out.writeByte(answer);
            // writeUTF cannot take null, so missing strings are stored as "" and load back as ""
            // rather than null.
            out.writeUTF(userAgent == null ? "" : userAgent);
            out.writeUTF(serverHost == null ? "" : serverHost);
            out.writeUTF(previousServer == null ? "" : previousServer);
            out.writeUTF(profileName == null ? "" : profileName);
            out.writeUTF(deviceId == null ? "" : deviceId);
            out.writeUTF(keyString);
            out.writeInt(entrySetting);
            out.writeByte(clockMode);
            out.writeBoolean(dirty);
            out.writeLong(reminderTime);
            out.writeInt(settingsData == null ? -1 : settingsData.length);
            if (settingsData != null) {
                out.write(settingsData);
            }
            // The record is built in full before the store is opened, so a failure while writing
            // leaves the old store untouched.
            byte[] record = bytes.toByteArray();
            (store = openStore(STORE, true, true)).addRecord(record, 0, record.length);
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    /**
     * Settings sent by the server (opcode 32): name|value pairs, named as the tags that carry
     * them, e.g. "SD|1234|IQ|2".
     */
    static void applyConfig(String config) {
        int bar;
        // Example "SD|1234|IQ|2": bar 2 and end 7 give SD = 1234. start 8 then gives IQ = 2.
        // Unknown names are skipped.
        for (int start = 0; (bar = config.indexOf('|', start)) != -1; ) {
            int end = config.indexOf('|', bar + 1);
            if (end == -1) {
                end = config.length();
            }
            String name = config.substring(start, bar);
            String value = config.substring(bar + 1, end);
            if (name.equals("SD")) {
                deviceId = value;
            } else if (name.equals("SP")) {
                profileName = value;
            } else if (name.equals("UA")) {
                userAgent = value;
            } else if (name.equals("IQ")) {
                answer = Byte.parseByte(value);
            }
            start = end + 1;
        }
        // Saved once after all pairs, not once per value.
        save();
    }

    static void setUserAgent(String userAgent) {
        InputState.userAgent = userAgent;
        save();
    }

    static void setMode(byte value) {
        mode = value;
        save();
    }

    static void setAnswer(byte value) {
        answer = value;
        save();
    }

    // fresh deletes the store first
    static RecordStore openStore(String name, boolean create, boolean fresh) throws RecordStoreException {
        if (fresh) {
            deleteStore(name);
        }
        // With create false, a missing store throws RecordStoreException.
        return RecordStore.openRecordStore(name, create);
    }

    // null, closed and missing stores are ignored
    static void closeStore(RecordStore store) {
        try {
            // A null store throws here too, and that is swallowed.
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }
}
