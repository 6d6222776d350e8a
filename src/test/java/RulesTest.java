/*
 * Checks low-level rules of the THJava program one at a time: how it decodes varints and
 * coordinates, bounds its reader, picks fonts, ciphers requests and sums replies, cuts text,
 * orders overlays, paints lists and the title bar, keeps favourites and serializes records. One
 * PageServer and one emulator run are shared by the whole class, so tests that rewrite a static of
 * the running program through set() save it first and restore it in a finally block. The
 * reflective helpers reach private fields, methods and constructors, and classes named as strings
 * are loaded through the MIDlet's own class loader so their statics are the running program's.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/**
 * Rules the jobs rest on. Plain calls where a class needs no MIDlet; ScriptRunner and BitmapFont need the
 * running THJava (after the handshake with the stand-in its fonts are loaded), lcdui fonts its device.
 */
public class RulesTest {
    /**
     * Holds the record store root for the single emulator run; as a class rule it is created
     * before begin and deleted after end.
     */
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    static PageServer server;
    static EmuHarness emu;

    /**
     * Runs once before all tests; the server is started first so the MIDlet's handshake finds it
     * listening, which the class comment ties to the fonts being loaded.
     */
    @BeforeClass public static void begin() throws Exception {
        server = PageServer.start(80);
        emu = EmuHarness.start("THJava", null, tmp.getRoot(), "THJava.jad");
        emu.waitUntil(() -> emu.get("DialogHelper", "current") != null, 10000); // terms shown, nothing in flight
    }

    /**
     * Each is checked for null because begin may have failed before assigning it.
     */
    @AfterClass public static void end() {
        if (emu != null) emu.stop();
        if (server != null) server.stop();
    }

    /**
     * Searches the class and then each superclass for a declared field of that name; the loop has
     * no stop condition, so a name found nowhere runs past Object and ends in a
     * NullPointerException.
     */
    static Field field(Class<?> c, String name) throws Exception {
        for (; ; c = c.getSuperclass())
            for (Field fd : c.getDeclaredFields())
                if (fd.getName().equals(name)) { fd.setAccessible(true); return fd; }
    }

    /**
     * Looks the field up on the runtime class, so private fields declared in superclasses are
     * found too.
     */
    static Object f(Object o, String name) throws Exception { return field(o.getClass(), name).get(o); }

    /**
     * Initializes the class if needed; going through the MIDlet's loader gives the Class objects
     * the emulator runs, so static reads and writes act on the live program.
     */
    static Class<?> app(String name) throws Exception { return Class.forName(name, true, emu.midlet().getClass().getClassLoader()); }

    /**
     * Takes the first declared method of c with that name and argument count, so overloads of
     * equal arity are not told apart and inherited methods are not seen; target is null for static
     * methods.
     */
    static Object invoke(Class<?> c, Object target, String name, Object... args) throws Exception {
        for (Method m : c.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) { m.setAccessible(true); return m.invoke(target, args); }
        throw new NoSuchMethodException(name);
    }

    /**
     * As with invoke, the first constructor with a matching count wins, and the boxed arguments
     * must suit its parameter types or newInstance throws.
     */
    static Object make(String cls, Object... args) throws Exception {
        for (Constructor<?> k : app(cls).getDeclaredConstructors())
            if (k.getParameterCount() == args.length) { k.setAccessible(true); return k.newInstance(args); }
        throw new NoSuchMethodException(cls);
    }

    static void set(String cls, String name, Object value) throws Exception { field(app(cls), name).set(null, value); }

    /** A reader of the running program over these bytes, as the page stream hands them on. */
    static Object reader(byte[] data) throws Exception {
        // The length field caps how many bytes the reader hands out before it returns -1, so it is
        // set to the whole buffer.
        Object r = make("StreamReader", new ByteArrayInputStream(data));
        field(r.getClass(), "length").setLong(r, data.length);
        return r;
    }

    /**
     * Each int keeps only its low eight bits, so 0xFF is stored as the byte -1.
     */
    static byte[] bytes(int... b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) r[i] = (byte) b[i];
        return r;
    }

    // ---- wire numbers ----

    @Test(timeout = 10000) public void varintsEndOnTheHighBitOrAtTheEndOfInput() throws Exception {
        // Groups are seven bits, most significant first, and a byte with the high bit set ends the
        // number: 0x80 gives 0, 0x85 gives 5, 0x01 0xC8 gives 1*128+72 = 200, and 0x07 0x7F 0x7F
        // 0xFF gives 7<<21 | 127<<14 | 127<<7 | 127 = 0xFFFFFF. The fifth read finds no input, and
        // the -1 it gets ends the number with its low seven bits, 127.
        byte[] wire = bytes(0x80, 0x85, 0x01, 0xC8, 0x07, 0x7F, 0x7F, 0xFF);
        Class<?> sr = app("ScriptRunner");
        Object reader = reader(wire);
        // The same bytes go through the StreamReader-based decoder and the plain InputStream one,
        // and both must agree value by value.
        InputStream in = new ByteArrayInputStream(wire);
        for (int want : new int[] { 0, 5, 200, 0xFFFFFF, 127 }) { // past the end the -1 byte ends a varint
            assertEquals(want, invoke(sr, null, "readVarInt", reader));
            assertEquals(want, invoke(sr, null, "readVarIntFromInput", in));
        }
    }

    @Test(timeout = 10000) public void readerGivesMinusOneAtItsLengthAndAtTheEnd() throws Exception {
        StreamReader direct = new StreamReader(new ByteArrayInputStream(bytes(0xFF, 5, 6, 7)));
        // Three bytes may be read: 0xFF read unsigned is 255, then 5 and 6.
        direct.length = 3;
        assertEquals(255, direct.readUnsignedByte());
        assertEquals(5, direct.readByte());
        assertEquals(6, direct.readByte());
        assertEquals(-1, direct.readByte()); // length used up, the input still has a byte
        StreamReader pass = new StreamReader(new ByteArrayInputStream(bytes(1, 2, 3))); // opcode 11's unpack pass
        pass.length = 10;
        pass.prepare();
        // The reader is a Runnable: prepare is called before its thread starts, and the test
        // thread then reads what it passes on.
        new Thread(pass).start();
        byte[] got = new byte[2];
        pass.readFully(got);
        assertArrayEquals(bytes(1, 2), got);
        assertEquals(3, pass.readByte());
        assertEquals(-1, pass.readByte()); // input ended before length
        pass.endUnpack();
    }

    @Test(timeout = 20000) public void coordinatesArriveDoubledAndAreHalved() throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Each op is written as its opcode byte and then varint arguments in the encoding traced
        // above; 340, for instance, becomes 2 and then 84|0x80 = 212.
        int[][] ops = { { 1, 0, 1, 0 }, { 28, 0, 0, 0, 0, 0, 340, 400, 0 }, // page start, root frame
                { 4, 21, 21, 41, 41, 0, 0, 0, 0 }, { 23, 21, 61, 41, 41, 0, 0, 1 } }; // text field; button "B"
        for (int[] op : ops) {
            o.write(op[0]);
            // Five seven-bit groups cover all 32 bits; leading zero groups are skipped, but the
            // last group is written even for 0, so 0 becomes the single byte 0x80.
            for (int i = 1; i < op.length; i++)
                for (int g = 4; g >= 0; g--)
                    if (op[i] >>> (7 * g) != 0 || g == 0) o.write(op[i] >>> (7 * g) & 127 | (g == 0 ? 128 : 0));
        }
        o.write(new byte[] { 'B', (byte) 0x80, 16 });
        byte[] page = o.toByteArray();
        Class<?> sr = app("ScriptRunner");
        Object reader = invoke(sr, null, "openReader", new ByteArrayInputStream(page));
        field(reader.getClass(), "length").setLong(reader, page.length);
        field(sr, "startTime").setLong(null, field(app("MenuState"), "lastTimestamp").getLong(null));
        // Runs the page through the live session, which leaves the decoded page in
        // ScriptRunner.currentPage.
        invoke(sr, emu.get("THJava", "session"), "runScriptLoop");
        Object root = f(emu.get("ScriptRunner", "currentPage"), "root");
        int bar = (Integer) emu.get("FetchTask", "barHeight");
        // Positions are taken relative to the root frame and below the title bar: the text field's
        // 21, 21 and 41 come out as 11, 11 and 21, the button's 21, 61 and 41 as 10, 30 and 20.
        List<String> got = new ArrayList<>();
        for (Object w : (Vector<?>) f(root, "children"))
            if (w.getClass().getName().matches("ConfigState|TextButton"))
                got.add(((Short) f(w, "left") - (Short) f(root, "left")) + "," + ((Integer) f(w, "top") - (Integer) f(root, "top") - bar)
                        + "," + ((Short) f(w, "right") - (Short) f(w, "left") + 1));
        assertEquals(Arrays.asList("11,11,21", "10,30,20"), got); // (v+1)>>1, but v>>1 for buttons (op 23)
    }

    @Test(timeout = 10000) public void settingsBlockLengthIsUnsigned() throws Exception {
        // The first two bytes give the payload length, high byte first: 0 and 200 must read as
        // 200, not as the signed byte -56, and 200 payload bytes follow.
        byte[] block = new byte[2 + 200];
        block[1] = (byte) 200; // a low byte of 128 or more
        Object before = emu.get("ScriptRunner", "reader");
        try {
            set("ScriptRunner", "reader", reader(block));
            invoke(app("ScriptRunner"), null, "readSettings");
            assertEquals(200, ((byte[]) emu.get("InputState", "settingsData")).length);
        } finally {
            set("ScriptRunner", "reader", before);
            set("InputState", "settingsData", null);
        }
    }

    @Test(timeout = 10000) public void fontSizeBetweenTwoStepsTakesTheLowerOne() throws Exception {
        Object sizes = emu.get("ScriptRunner", "fontSizes"), set = emu.get("ScriptRunner", "currentFont");
        try {
            set("ScriptRunner", "fontSizes", new int[] { 12, 14, 16 }); // Text Size "Larger"
            // A Level of 15 with steps 12, 14 and 16 falls between 14 and 16, so the lower step 14
            // is taken, which the test expects to be mediumPageFont.
            invoke(app("Level"), make("Level", 15), "paint");
            assertSame(emu.get("ScriptRunner", "mediumPageFont"), emu.get("ScriptRunner", "currentFont"));
        } finally {
            set("ScriptRunner", "fontSizes", sizes);
            set("ScriptRunner", "currentFont", set);
        }
    }

    // ---- request cipher and reply checksum ----

    @Test public void requestCipherIsUndoneByTheServersInverse() {
        for (int code : new int[] { 0, 48213 }) { // the handshake's zero key, then a session's status code
            // The key is rebuilt for each code, and reset to null at the end so other tests find
            // it unset.
            Util.customKey = null;
            if (code != 0) {
                Util.customKey = new byte[16];
                for (int i = 0; i < 16; i += 4) Util.writeInt(code, Util.customKey, i);
            }
            for (String body : new String[] { "<HP>\r\n.", "<HP>\r\n.." }) { // padding 8-(len&7): 1, then 8
                byte[] plain = body.getBytes(StandardCharsets.US_ASCII), sent = Util.encryptXtea(plain);
                // A 7-byte body gets one byte of padding, 8 in all; an 8-byte body gets a whole
                // block of 8, 16 in all.
                assertEquals(plain.length == 7 ? 8 : 16, sent.length);
                assertArrayEquals(plain, PageServer.decrypt(sent, code));
            }
        }
        Util.customKey = null;
    }

    @Test public void checksumIsTheDocumentedRollingSum() {
        // A null array gives -1 and an empty one 0, so the two cases stay distinct.
        assertEquals(-1, Util.checksum(null));
        assertEquals(0, Util.checksum(new byte[0]));
        // 0x41^(55665>>>8)=152; seed=(152+55665)*52845+22719; 0xFF^(seed>>>8)=11522195; 152+11522195
        assertEquals(11522347, Util.checksum(bytes(0x41, 0xFF)));
        // The expected value is that int sum less 2^31: 2447224435 - 2147483648 = 299740787.
        byte[] run = new byte[300];
        for (int i = 0; i < run.length; i++) run[i] = (byte) i;
        assertEquals(299740787, Util.checksum(run)); // the int sum is 2447224435: the sign bit is dropped
    }

    // ---- text ----

    @Test public void ellipsizeKeepsWhatFitsAndMarksWhatIsCut() {
        // All widths come from the device's own font, so the expected strings hold whatever its
        // metrics are.
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        int a = f.charWidth('a'), dots = f.stringWidth("...");
        assertEquals("aaa", Util.ellipsize("aaa", 3 * a, f, -1)); // exact fit stays whole
        assertEquals("aaaa...", Util.ellipsize("aaaaaaaa", 4 * a + dots, f, -1)); // a word longer than the line
        char wide = 'm';
        // Guards the premise of the last case: without a glyph wider than the dots, the final
        // character would not need cutting.
        assertTrue("needs a glyph wider than the dots", f.charWidth(wide) > dots);
        // only the last character does not fit: it is cut, and the cut is marked
        assertEquals("aa...", Util.ellipsize("aa" + wide, 2 * a + dots, f, -1));
    }

    @Test public void wireTextIsUtf8AndItsWidthStopsAtZero() throws Exception {
        // Null maps to null and empty to empty both ways; the UTF-8 case takes one, two and three
        // bytes for Z, the u with umlaut and the CJK character.
        assertNull(BitmapFont.decode(null));
        assertNull(BitmapFont.encode(null));
        assertEquals("", BitmapFont.decode(new byte[0]));
        assertEquals(0, BitmapFont.encode("").length);
        assertArrayEquals(bytes(0x5A, 0xC3, 0xBC, 0xE4, 0xB8, 0xAD), BitmapFont.encode("Z\u00fc\u4e2d"));
        assertEquals("Z\u00fc\u4e2d", BitmapFont.decode(bytes(0x5A, 0xC3, 0xBC, 0xE4, 0xB8, 0xAD)));
        Object bf = emu.get("ScriptRunner", "currentFont");
        Font font = (Font) f(bf, "font");
        // bytesWidth measures up to the first zero byte, so the two W after it add nothing; 0xC3
        // 0xBC is measured as the one character it decodes to.
        assertEquals(font.stringWidth("ab"), invoke(bf.getClass(), bf, "bytesWidth", (Object) bytes('a', 'b', 0, 'W', 'W')));
        assertEquals(font.stringWidth("\u00fc"), invoke(bf.getClass(), bf, "bytesWidth", (Object) bytes(0xC3, 0xBC)));
    }

    // ---- page model ----

    static String overlayOrder() throws Exception {
        // Walks the static list from head along next and returns the priorities in list order,
        // space separated.
        StringBuilder s = new StringBuilder();
        for (Object n = field(OverlayNode.class, "head").get(null); n != null; n = f(n, "next"))
            s.append(((OverlayNode) n).priority).append(' ');
        return s.toString().trim();
    }

    /**
     * Each node gets its own PageLoader so a test can see it set to null when the node is replaced
     * or dropped.
     */
    static OverlayNode overlay(int priority) {
        OverlayNode n = new OverlayNode();
        n.priority = priority; // as MenuState sets it before insert
        n.page = new PageLoader((byte) 0);
        OverlayNode.insert(priority, n);
        return n;
    }

    @Test public void overlaysKeepPriorityOrderAndOneNodeAPriority() throws Exception {
        // The list is static and shared with the running program, so it is emptied before the
        // checks.
        OverlayNode.removeAbove(-1);
        // Inserted in the order 3, 1, 2, 2: the list sorts them and the second 2 takes the first
        // one's place.
        OverlayNode three = overlay(3), one = overlay(1), oldTwo = overlay(2), two = overlay(2);
        assertEquals("1 2 3", overlayOrder());
        assertSame(two, OverlayNode.find(2));
        assertNull(oldTwo.page); // the replaced node lets go of its page
        // Drops every node with a priority above 2, here only 3.
        OverlayNode.removeAbove(2);
        assertEquals("1 2", overlayOrder());
        assertSame(one, OverlayNode.find(1));
        assertNull(three.page); // dropped nodes let go of their pages
        OverlayNode.removeAbove(0); // the head is already above: all go
        assertNull(OverlayNode.find(1));
        OverlayNode five = overlay(5);
        // The flag is cleared by hand so the assertion shows that emptying this non-empty list
        // sets it.
        OverlayNode.cleared = false;
        OverlayNode.removeAbove(-1);
        assertTrue(OverlayNode.cleared);
        assertEquals("", overlayOrder());
        assertNull(five.page);
    }

    static byte[] items(int n) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Each item is a zero byte, the label length as a one-group varint (the labels are shorter
        // than 128), the ASCII label, a zero varint and another zero byte.
        for (int i = 0; i < n; i++) {
            String label = "item " + i;
            o.write(0);
            o.write(0x80 | label.length());
            o.writeBytes(label.getBytes(StandardCharsets.US_ASCII));
            o.write(0x80);
            o.write(0);
        }
        return o.toByteArray();
    }

    @Test(timeout = 10000) public void listsShowTheirSelectedLastItem() throws Exception {
        Object root = make("ErrorInfo", 0, 0, 0, 176, 200, 176, 200, 0);
        int row = (Integer) invoke(emu.get("ScriptRunner", "smallPageFont").getClass(), emu.get("ScriptRunner", "smallPageFont"), "getHeight");
        // Three rows tall with ten items and the last, index 9, selected, so the selection can
        // only be drawn if the list brings that item into view; painting goes into an off-screen
        // image through the swapped ScriptRunner.graphics.
        Object list = make("DropDownList", 10, 10, 120, 3 * row, items(10), 9, root, false); // op 24, wider than tall
        Image img = Image.createImage(176, 200);
        Object g = emu.get("ScriptRunner", "graphics");
        try {
            set("ScriptRunner", "graphics", img.getGraphics());
            invoke(list.getClass(), list, "paint");
        } finally {
            set("ScriptRunner", "graphics", g);
        }
        int[] px = new int[120 * 3 * row];
        img.getRGB(px, 0, 120, 10, 10, 120, 3 * row);
        assertTrue("the selection is drawn", Arrays.stream(px).anyMatch(p -> (p & 0xFFFFFF) == 0x316AC5));
        // With 30 items and index 29 selected, topIndex plus visibleRows equal to 30 means the
        // visible window ends at the last item.
        Object popup = make("MenuScreen", make("DropDownList", 10, 10, 120, row, items(30), 29, root, true)); // op 25 opened
        assertEquals(30, (Integer) f(popup, "topIndex") + (Integer) f(popup, "visibleRows"));
    }

    @Test(timeout = 10000) public void titleBarWithNoPageStillShowsItsTitle() throws Exception {
        // The page, scroll offset and lite flag are saved and put back in finally, and the bar's
        // text reset to empty, so the shared run is left as found.
        Object bar = emu.get("THJava", "fetchTask"), page = emu.get("ScriptRunner", "currentPage");
        int offset = (Integer) emu.get("CanvasView", "scrollOffset");
        Object lite = emu.get("THJava", "liteMode");
        int[][] px = new int[2][];
        try {
            set("ScriptRunner", "currentPage", null);
            set("THJava", "liteMode", false); // the full bar, as after the first page
            set("CanvasView", "scrollOffset", emu.get("FetchTask", "barHeight"));
            // The bar is painted once with an empty title and once with "WWWW"; differing pixels
            // show the title is drawn even with no current page.
            for (int i = 0; i < 2; i++) {
                invoke(bar.getClass(), bar, "setText", i == 0 ? "" : "WWWW");
                Image img = Image.createImage(176, 40);
                invoke(bar.getClass(), bar, "paint", img.getGraphics());
                img.getRGB(px[i] = new int[176 * 40], 0, 176, 0, 0, 176, 40);
            }
        } finally {
            set("ScriptRunner", "currentPage", page);
            set("CanvasView", "scrollOffset", offset);
            set("THJava", "liteMode", lite);
            invoke(bar.getClass(), bar, "setText", "");
        }
        assertFalse("the title is drawn", Arrays.equals(px[0], px[1]));
    }

    @Test(timeout = 10000) public void aFavouriteSentTwiceIsKeptOnce() throws Exception {
        Bookmark b = new Bookmark();
        b.kind = 1;
        b.key = "k1";
        b.value = "v";
        b.title = "Twice";
        b.url = "http://start/twice";
        // The record is serialized in the wire form, and two copies of it, each after a two-byte
        // big-endian length, follow three header bytes.
        byte[] rec = Storage.serialize(b, true);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(new byte[] { 0, 0, 2 });
        for (int i = 0; i < 2; i++) {
            o.write(new byte[] { (byte) (rec.length >> 8), (byte) rec.length });
            o.write(rec);
        }
        Object state = emu.get("ScriptRunner", "storage");
        Vector<?> favorites = (Vector<?>) f(state, "favorites"), keys = (Vector<?>) f(state, "pendingKeys");
        int n = favorites.size();
        try {
            // Reading both copies must add the favourite once; finally trims the vector back and
            // removes k1 from pendingKeys so the shared storage is left as before.
            invoke(app("MenuState"), null, "readPackets", reader(o.toByteArray()));
            assertEquals(n + 1, favorites.size());
        } finally {
            favorites.setSize(n);
            keys.remove("k1");
        }
    }

    @Test public void recordsRoundTripForBothFlags() {
        Bookmark b = new Bookmark();
        b.kind = 2;
        b.timestamp = 1234567890123L;
        b.key = "k";
        b.title = "Z\u00fcrich \u4e2d";
        b.url = "http://x/";
        b.weight = 7;
        b.status = 2;
        b.data = bytes(1, 2, 3);
        b.table = new byte[][][] { { bytes(1, 'a'), bytes(2) }, { bytes(9), null } };
        // The stored form (false) keeps every field; the wire form (true) carries kind, timestamp,
        // key, value, title and url and comes back with weight, status, data and table at their
        // defaults.
        Bookmark stored = Storage.deserialize(Storage.serialize(b, false), false);
        Bookmark wire = Storage.deserialize(Storage.serialize(b, true), true);
        for (Bookmark r : new Bookmark[] { stored, wire }) {
            assertEquals(Arrays.asList(2, 1234567890123L, "k", null, b.title, "http://x/"),
                    Arrays.asList(r.kind, r.timestamp, r.key, r.value, r.title, r.url));
        }
        assertEquals(Arrays.asList(7, 2), Arrays.asList(stored.weight, stored.status));
        assertArrayEquals(b.data, stored.data);
        assertTrue(Arrays.deepEquals(b.table, stored.table));
        assertEquals(Arrays.asList(0, 0, null, null), Arrays.asList(wire.weight, wire.status, wire.data, wire.table));
        // A record with no strings or arrays keeps them null through a round trip rather than
        // turning them into empty values.
        Bookmark empty = Storage.deserialize(Storage.serialize(new Bookmark(), false), false);
        assertEquals(Arrays.asList(null, null, null, null, null, null),
                Arrays.asList(empty.key, empty.value, empty.title, empty.url, empty.data, empty.table));
        // The wire bytes lack the stored form's extra fields, so reading them as stored gives
        // null.
        assertNull(Storage.deserialize(Storage.serialize(b, true), false)); // not a whole record
    }

    @Test public void overlapCountsInclusiveEdges() {
        Rect r = new Rect(0, 0, 10, 10); // x and y 0..9
        int[][] cases = { { 5, 5, 10, 10, 25 }, { 2, 3, 4, 5, 20 }, // partial; inside
                { 9, 0, 5, 10, 10 }, { 10, 0, 5, 10, 0 }, { 2, 12, 4, 4, 0 } }; // shared column; beside; below
        // Each case is x, y, width, height and expected area: 5..9 by 5..9 gives 25, the inner 4
        // by 5 box 20, the shared column 9 over ten rows 10, and boxes starting at x 10 or y 12
        // nothing.
        for (int[] c : cases) {
            Widget w = new Widget();
            w.setBounds(c[0], c[1], c[2], c[3]);
            assertEquals(Arrays.toString(c), c[4], r.intersectionArea(w));
        }
    }
}
