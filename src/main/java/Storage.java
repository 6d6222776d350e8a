/*
 * Keeps the start page's lists and the server lists in record stores and reads them back when the
 * session creates this object. Favourites, saved pages and history each use their own store, one
 * record per Bookmark, while the selected engine, language, font pack, search engines, languages
 * and collections share a single Preferences record. Bookmarks become bytes through serialize and
 * come back through deserialize, and the wire flag leaves out the fields only a record holds.
 * Writing is gated by flushPending and historyPending, and save sets the first before writing. The
 * entries of the current page are kept apart, as parallel name and position arrays that open
 * scrolls to.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The stored lists: favourites, saved pages and history of the start page, the server lists
 * (search engines, languages, collections) and the entries of the current page. The lists are
 * kept in record stores, one record per entry, and read back when the session is created.
 */
final class Storage {

    static Vector searchEngines = new Vector();    // Bookmark: title, weight (engine id), data
    static int selectedEngine = -1;
    static Vector languages = new Vector();        // ListItem
    static byte languageId;                        // sent as <LN 0 10 id>
    static Vector collections = new Vector();      // ListItem, type 1 = installed
    static byte fontPackVersion;                   // sent as <LP 0 n>
    static int sortFlag;
    static int fontStyle;
    static String favoritesTitle = "";
    static int favoritesState;
    static int favoritesVersion;
    static boolean favoritesDirty;
    static int enginesVersion;
    static boolean flushPending;                   // lists to write
    static boolean historyPending;                 // history to write

    Vector favorites = new Vector();               // Bookmark, kind 2 from the server
    Vector pendingKeys = new Vector();
    Vector recentPages = new Vector();             // Bookmark, newest first
    Vector subscriptions = new Vector();           // Bookmark, saved pages
    int groupCount;                                // entries of the current page
    String[] groupNames;
    private int[] groupValues;
    boolean urlKnown;
    int payloadLength;

    private static final String FAVORITES = "Favorites";
    private static final String SUBSCRIPTIONS = "Subscriptions";
    private static final String HISTORY = "History";
    private static final String PREFERENCES = "Preferences";

    Storage() {
        // readList appends to the vectors, and any exception ends a read but keeps the entries
        // read before it.
        readList(FAVORITES, favorites);
        readList(SUBSCRIPTIONS, subscriptions);
        readList(HISTORY, recentPages);
        RecordStore store = null;
        try {
            // Record 1 is read in the order savePreferences writes it: engine int, language byte,
            // font pack byte, the counted engines, then languages and collections. A failure part
            // way keeps the fields read so far, and the static lists are appended to rather than
            // cleared.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                    (store = InputState.openStore(PREFERENCES, false, false)).getRecord(1)));
            selectedEngine = in.readInt();
            languageId = in.readByte();
            fontPackVersion = in.readByte();
            for (int count = in.readInt(); count > 0; count--) {
                byte[] record = new byte[in.readInt()];
                in.readFully(record);
                // Each engine is stored with its length before it, so the full record is read
                // first; a truncated one deserializes to null, and that null is added.
                searchEngines.addElement(deserialize(record, false));
            }
            readItems(in, languages);
            readItems(in, collections);
        } catch (Exception e) {
        } finally {
            InputState.closeStore(store);
        }
    }

    //---------------------------------------------------------------------
    //  records
    //---------------------------------------------------------------------

    /**
     * kind, timestamp, key, value, title and url; a record (wire false) also holds weight,
     * status, data and table. Lengths are ints, -1 for null.
     */
    static byte[] serialize(Bookmark b, boolean wire) {
        // The wire form is 9 fixed bytes (kind 1, timestamp 8) plus four length-prefixed strings,
        // each costing 4 bytes plus its encoded length.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(b.kind);
            out.writeLong(b.timestamp);
            writeBytes(out, BitmapFont.encode(b.key));
            writeBytes(out, BitmapFont.encode(b.value));
            writeBytes(out, BitmapFont.encode(b.title));
            writeBytes(out, BitmapFont.encode(b.url));
            // A record adds weight 4, status 1, data and table. With data and table both absent
            // that is 4 + 1 + 4 + 4 = 13 more bytes.
            if (!wire) {
                out.writeInt(b.weight);
                out.writeByte(b.status);
                writeBytes(out, b.data);
                // The count comes from table[0], so table[1] needs at least as many elements. -1
                // marks no table, while 0 writes an empty one.
                int count = b.table == null ? -1 : b.table[0].length;
                out.writeInt(count);
                for (int i = 0; i < count; i++) {
                    writeBytes(out, b.table[0][i]);
                    writeBytes(out, b.table[1][i]);
                }
            }
        } catch (IOException e) {
        }
        // Any bytes written before an IOException are still returned.
        return bytes.toByteArray();
    }

    // null when the bytes are not a whole entry
    static Bookmark deserialize(byte[] data, boolean wire) {
        // The wire flag must match the one used by serialize, or the later fields are read from
        // the wrong bytes. Bytes left after the last field are ignored.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        Bookmark b = new Bookmark();
        try {
            b.kind = in.readByte();
            b.timestamp = in.readLong();
            b.key = BitmapFont.decode(readBytes(in));
            b.value = BitmapFont.decode(readBytes(in));
            b.title = BitmapFont.decode(readBytes(in));
            b.url = BitmapFont.decode(readBytes(in));
            if (!wire) {
                b.weight = in.readInt();
                b.status = in.readByte();
                b.data = readBytes(in);
                int count = in.readInt();
                if (count >= 0) {
                    // A count of 0 gives an empty table, which stays distinct from the null that
                    // -1 gives.
                    b.table = new byte[2][count][];
                    for (int i = 0; i < count; i++) {
                        b.table[0][i] = readBytes(in);
                        b.table[1][i] = readBytes(in);
                    }
                }
            }
        } catch (IOException e) {
            // A record that ends early raises an end-of-file IOException, so the whole entry is
            // lost.
            return null;
        }
        return b;
    }

    private static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
        // Writing -1 for null lets an empty array come back as empty rather than null.
        out.writeInt(data == null ? -1 : data.length);
        if (data != null) {
            out.write(data);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    /**
     * The fields are read in the same order writeItems writes them, so the two must change
     * together.
     */
    private static void readItems(DataInputStream in, Vector list) throws IOException {
        for (int count = in.readInt(); count > 0; count--) {
            ListItem item = new ListItem();
            item.id = in.readByte();
            item.title = in.readUTF();
            item.version = in.readByte();
            item.flags = in.readByte();
            item.type = in.readByte();
            list.addElement(item);
        }
    }

    private static void writeItems(DataOutputStream out, Vector list) throws IOException {
        out.writeInt(list.size());
        for (int i = 0; i < list.size(); i++) {
            ListItem item = (ListItem) list.elementAt(i);
            out.writeByte(item.id);
            out.writeUTF(item.title);
            out.writeByte(item.version);
            out.writeByte(item.flags);
            out.writeByte(item.type);
        }
    }

    // one record per entry
    private static void writeList(String name, Vector list) {
        RecordStore store = null;
        try {
            store = InputState.openStore(name, true, true);
            // Element i becomes the i-th added record, which readList reads back in that order. A
            // failure stops the writing but keeps the records added before it.
            for (int i = 0; i < list.size(); i++) {
                byte[] record = serialize((Bookmark) list.elementAt(i), false);
                store.addRecord(record, 0, record.length);
            }
        } catch (Exception e) {
        } finally {
            InputState.closeStore(store);
        }
    }

    private static void readList(String name, Vector list) {
        RecordStore store = null;
        try {
            store = InputState.openStore(name, false, false);
            // RMS record ids start at 1, and the loop expects ids 1 to n with none missing. A
            // missing id throws, which ends the read.
            for (int i = 1; i <= store.getNumRecords(); i++) {
                list.addElement(deserialize(store.getRecord(i), false));
            }
        } catch (Exception e) {
        } finally {
            InputState.closeStore(store);
        }
    }

    //---------------------------------------------------------------------
    //  saving (also at exit, where exitState 9 keeps the stores as they are)
    //---------------------------------------------------------------------

    static void savePreferences() {
        // Nothing is written unless flushPending is set, as save does, and nothing here clears it.
        if (!flushPending) {
            return;
        }
        // Favourites are written before, and apart from, the Preferences record, so a failure
        // below leaves them written.
        writeList(FAVORITES, ScriptRunner.storage.favorites);
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(selectedEngine);
            out.writeByte(languageId);
            out.writeByte(fontPackVersion);
            // Engines use serialize's record form, not the wire form, so their weight and data
            // survive.
            out.writeInt(searchEngines.size());
            for (int i = 0; i < searchEngines.size(); i++) {
                byte[] record = serialize((Bookmark) searchEngines.elementAt(i), false);
                out.writeInt(record.length);
                out.write(record);
            }
            writeItems(out, languages);
            writeItems(out, collections);
            byte[] record = bytes.toByteArray();
            (store = InputState.openStore(PREFERENCES, true, true)).addRecord(record, 0, record.length);
        } catch (Exception e) {
        } finally {
            InputState.closeStore(store);
        }
    }

    static void saveSubscriptions() {
        // Saved pages share the flushPending gate with the preferences.
        if (flushPending) {
            writeList(SUBSCRIPTIONS, ScriptRunner.storage.subscriptions);
        }
    }

    static void saveHistory() {
        // History has its own flag, set by addPage. save does not write history; only this method
        // does.
        if (historyPending) {
            writeList(HISTORY, ScriptRunner.storage.recentPages);
        }
    }

    final void save() {
        // The flag is set before the writes because savePreferences and saveSubscriptions both
        // return early without it.
        flushPending = true;
        savePreferences();
        saveSubscriptions();
    }

    // the server lists changed
    static void enginesChanged() {
        // A change to any one server list rewrites favourites, preferences and saved pages
        // together.
        ScriptRunner.storage.save();
    }

    static void languagesChanged() {
        ScriptRunner.storage.save();
    }

    static void fontPacksChanged() {
        ScriptRunner.storage.save();
    }

    // nothing is cached and no store is kept open: the stores are opened for each use
    final void clearImageCache() {
    }

    final void closeStores() {
    }

    //---------------------------------------------------------------------
    //  the lists
    //---------------------------------------------------------------------

    final void addFavorite(String title, String url) {
        Bookmark b = new Bookmark();
        b.title = title;
        b.url = url;
        // The key is the url, so a lookup by key and title matches on the address.
        b.key = url;
        b.value = "";
        b.timestamp = System.currentTimeMillis();
        favorites.addElement(b);
        // A favourite is stored at once, while a visited page waits for saveHistory.
        save();
    }

    // a visited page, with its data and links
    final void addPage(String title, String url, String referrer, byte[] data, byte[][][] links) {
        Bookmark b = new Bookmark();
        b.title = title;
        b.url = url;
        b.value = referrer;
        b.data = data;
        b.table = links;
        b.timestamp = System.currentTimeMillis();
        // Index 0 keeps the newest page first. A revisit adds another entry.
        recentPages.insertElementAt(b, 0);
        historyPending = true;
    }

    // a saved page
    final void addStoredPage(String title, String url, byte[] data, byte[][][] links) {
        Bookmark b = new Bookmark();
        b.title = title;
        b.url = url;
        b.data = data;
        b.table = links;
        b.timestamp = System.currentTimeMillis();
        // Status 2 marks a saved page. It is written at the next save or saveSubscriptions, once
        // flushPending is set.
        b.status = 2;
        subscriptions.addElement(b);
    }

    // urlKnown: the url is one of the favourites
    final void checkUrl(String url) {
        // A null url never matches, since equals(null) is false.
        urlKnown = false;
        for (int i = 0; i < favorites.size(); i++) {
            String known = ((Bookmark) favorites.elementAt(i)).url;
            if (known != null && known.equals(url)) {
                urlKnown = true;
            }
        }
    }

    //---------------------------------------------------------------------
    //  entries of the current page (opcode 70): a name and a position
    //---------------------------------------------------------------------

    final void putEntry(String name, int value) {
        // The arrays grow by one on each call, and names and positions stay at the same index. For
        // example, putEntry("a", 10) then putEntry("b", 40) gives groupCount 2, and open(1)
        // scrolls to y 40.
        String[] names = new String[groupCount + 1];
        int[] values = new int[groupCount + 1];
        if (groupCount > 0) {
            System.arraycopy(groupNames, 0, names, 0, groupCount);
            System.arraycopy(groupValues, 0, values, 0, groupCount);
        }
        names[groupCount] = name;
        values[groupCount++] = value;
        groupNames = names;
        groupValues = values;
    }

    final void clear() {
        // Both arrays are dropped, so open needs a putEntry after this before any index is valid.
        groupCount = 0;
        groupNames = null;
        groupValues = null;
    }

    // kind-24 menu: show the chosen entry
    static void open(int index) {
        // The index must be below groupCount. It picks the stored position, and x is always 0.
        THJava.canvas.scrollTo(0, ScriptRunner.storage.groupValues[index]);
    }
}
