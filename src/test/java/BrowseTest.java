/*
 * Drives THJava end to end in MicroEmulator against a PageServer on port 80, each test starting
 * its own server and emulator and ending both in end(). The running program's objects live in
 * another class loader, so helpers read its static and instance fields by reflection through
 * EmuHarness and walk the current page's widget tree to find links and form widgets. Input reaches
 * the program only as key presses, soft-key commands and screen taps. Assertions check both the
 * page state and the lines and bodies the server recorded.
 */
import static org.junit.Assert.*;

import java.lang.reflect.*;
import java.util.*;
import javax.microedition.lcdui.TextBox;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** The browsing jobs end to end: THJava in MicroEmulator against the stand-in server (PageServer). */
public class BrowseTest {
    /**
     * Short aliases for the key codes of MicroEmulator's default device, as taken by emu.key.
     */
    static final int L = EmuHarness.SOFT_LEFT, R = EmuHarness.SOFT_RIGHT, UP = EmuHarness.UP, DOWN = EmuHarness.DOWN,
            FIRE = EmuHarness.FIRE;
    static final String START = "http://start/";
    /**
     * RMS files go in this folder; reusing it for a second start in one test keeps stored state
     * such as the accepted terms, which acceptedTermsAreKeptAcrossRestart relies on.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    PageServer server;
    EmuHarness emu;

    /**
     * Stops the emulator before the server; either may be null when a test fails early or, as in
     * deadServerAtStartGivesError, never starts a server.
     */
    @After public void end() {
        if (emu != null) emu.stop();
        if (server != null) server.stop();
    }

    // ---- reading the running program (its own class loader) ----

    static Object f(Object o, String name) { return EmuHarness.field(o, name); }

    /**
     * Reads a static field of the class as loaded by the MIDlet's class loader, not the test's own
     * copy of that class.
     */
    Object s(String cls, String field) { return emu.get(cls, field); }
    Object page() { return s("ScriptRunner", "currentPage"); }
    /**
     * url and title return null while no page is current, so waitUntil conditions can poll them
     * before the first page exists.
     */
    String url() { Object p = page(); return p == null ? null : (String) f(p, "url"); }
    String title() { Object p = page(); return p == null ? null : (String) f(p, "title"); }
    int flags() { return (Integer) s("InputState", "flags"); }
    Object dialog() { return s("DialogHelper", "current"); }

    /** The widgets of the current page, frames walked, in page order. */
    List<Object> widgets() {
        List<Object> out = new ArrayList<>();
        Object p = page();
        if (p != null && f(p, "root") != null) walk(f(p, "root"), out);
        return out;
    }

    /**
     * Depth first, parent before children; only ErrorInfo widgets are descended into, which keeps
     * the list in page order.
     */
    static void walk(Object w, List<Object> out) {
        out.add(w);
        if (w.getClass().getName().equals("ErrorInfo")) for (Object c : ((Vector<?>) f(w, "children")).toArray()) walk(c, out);  // a copy: the page may grow meanwhile
    }

    /** The text runs (Sprites) of the page; links have type 1. */
    List<String> texts() {
        List<String> out = new ArrayList<>();
        // A Sprite's text is its raw data bytes decoded with the platform charset.
        for (Object w : widgets()) if (w.getClass().getName().equals("Sprite")) out.add(new String((byte[]) f(w, "data")));
        return out;
    }

    /**
     * Returns the first widget of that class in page order and fails with the current URL
     * otherwise.
     */
    Object widget(String cls) {
        for (Object w : widgets()) if (w.getClass().getName().equals(cls)) return w;
        throw new AssertionError("no " + cls + " on " + url());
    }

    Object link(String text) {
        for (Object w : widgets())
            if (w.getClass().getName().equals("Sprite") && text.equals(new String((byte[]) f(w, "data")))) return w;
        throw new AssertionError("no " + text + " on " + url());
    }

    /** Taps the centre of a widget on the screen. */
    void tap(Object w) {
        Object owner = f(w, "owner"), canvas = s("THJava", "canvas");
        // The centre is taken in page coordinates from left/right (shorts) and top/bottom (ints);
        // left 10, right 50, top 100, bottom 120 gives (30, 110).
        int x = ((Short) f(w, "left") + (Short) f(w, "right")) / 2, y = ((Integer) f(w, "top") + (Integer) f(w, "bottom")) / 2;
        // Page coordinates become canvas coordinates by subtracting the owning frame's scroll and
        // the canvas scroll and adding the canvas margin; with frame scroll Y 0, canvas scrollY 40
        // and marginY 20, y 110 becomes 90.
        emu.pointer(x - scroll(owner, "X") - (Integer) f(canvas, "scrollX") + (Integer) f(canvas, "marginX"),
                y - scroll(owner, "Y") - (Integer) f(canvas, "scrollY") + (Integer) f(canvas, "marginY"));
    }

    /**
     * getScroll is reached by reflection and made accessible; any reflective failure aborts the
     * test.
     */
    static int scroll(Object frame, String axis) {
        try {
            Method m = frame.getClass().getDeclaredMethod("getScroll" + axis);
            m.setAccessible(true);
            return (Integer) m.invoke(frame);
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    void waitPage(String url, String text) {
        // A page counts as loaded only when the URL matches, the expected text run is present and
        // the progress bar has stopped; sync then lets queued events and repaints finish.
        emu.waitUntil(() -> url.equals(url()) && texts().contains(text) && !(Boolean) s("ProgressBar", "loading"), 10000);
        emu.sync();
    }

    /** Opens the menu and walks to the item of command cmd with UP/DOWN/FIRE, as a user would. */
    void menu(int cmd) {
        // Each round descends to the deepest open submenu through child links, picks the first
        // position whose command is cmd or whose submenu holds it, steps the selection there one
        // UP or DOWN at a time and presses FIRE; the loop ends after firing an item with no
        // submenu.
        emu.key(L);
        for (boolean leaf = false; !leaf; ) {
            Object m = s("MenuController", "activeMenu");
            while (f(m, "child") != null) m = f(m, "child");
            int[] order = (int[]) f(m, "order"), cmds = (int[]) f(m, "commands");
            Object[] subs = (Object[]) f(m, "subs");
            int target = 0;
            while (cmds[order[target]] != cmd && !holds(subs[order[target]], cmd)) target++;
            leaf = subs[order[target]] == null;
            for (int sel = (Integer) f(m, "selected"); sel != target; sel += sel < target ? 1 : -1) emu.key(sel < target ? DOWN : UP);
            emu.key(FIRE);
        }
    }

    /**
     * True when cmd is an item without a submenu in m or in any submenu below it, searched
     * recursively.
     */
    static boolean holds(Object m, int cmd) {
        if (m == null) return false;
        int[] cmds = (int[]) f(m, "commands");
        Object[] subs = (Object[]) f(m, "subs");
        for (int i = 0; i < cmds.length; i++) if (cmds[i] == cmd && subs[i] == null || holds(subs[i], cmd)) return true;
        return false;
    }

    /**
     * The TextBox is shown asynchronously after the command, hence the wait.
     */
    TextBox textBox() {
        emu.waitUntil(() -> emu.display().getCurrent() instanceof TextBox, 5000);
        return (TextBox) emu.display().getCurrent();
    }

    /**
     * Index of the first recorded server line at or after from that starts with tag, or -1;
     * server.lines is copied first as the server may append meanwhile.
     */
    int since(int from, String tag) {
        List<String> l = new ArrayList<>(server.lines);
        for (int i = from; i < l.size(); i++) if (l.get(i).startsWith(tag)) return i;
        return -1;
    }

    /** Stand-in up, THJava started, terms accepted, start page shown. */
    void open() throws Exception {
        server = PageServer.start(80);
        emu = EmuHarness.start("THJava", null, tmp.getRoot(), "THJava.jad");
        // The first dialog is the terms, and the left soft key accepts them.
        emu.waitUntil(() -> dialog() != null, 10000);
        emu.key(L);
        waitPage(START, "Next page");
    }

    // ---- the jobs ----

    @Test public void startHandsShakeKeepsCodeAcceptsTermsShowsFirstPage() throws Exception {
        server = PageServer.start(80);
        emu = EmuHarness.start("THJava", null, tmp.getRoot(), "THJava.jad");
        emu.waitUntil(() -> dialog() != null, 10000);
        assertTrue(server.lines.contains("<PT J2ME>"));                                  // the handshake
        String terms = f(dialog(), "text").toString();                                    // names the stand-in's code
        // Takes the first run of digits in the terms text and checks that getStatusCode reports
        // the same code.
        int code = Integer.parseInt(terms.replaceAll("^\\D*(\\d+).*$", "$1"));
        Object app = s("THJava", "instance");
        Method status = app.getClass().getMethod("getStatusCode");
        assertEquals(code, status.invoke(app));
        // Bit 1 of flags stays clear until the terms are accepted, and the pending message reaches
        // the server only after Accept.
        assertEquals(0, flags() & 1);
        String held = (String) s("THJava", "pendingMessage");
        assertNotNull(held);
        assertFalse(server.bodies.stream().anyMatch(b -> b.contains(held.trim())));       // the <EU> gate holds it
        int before = server.bodies.size();
        emu.key(L);                                                                       // Accept
        waitPage(START, "Next page");
        assertEquals(1, flags() & 1);
        assertTrue(server.bodies.subList(before, server.bodies.size()).stream().anyMatch(b -> b.contains(held.trim())));
        assertEquals(START, f(page(), "title"));
        assertTrue(texts().contains("Page " + START));
        for (String cls : new String[] { "ConfigState", "CheckBox", "DropDownList", "TextButton" }) widget(cls);
    }

    @Test public void typedAddressIsSentAndItsPageBuilt() throws Exception {
        open();
        menu(28);                                                                         // Enter URL
        textBox().setString("http://typed.example/a");
        emu.command("OK");
        waitPage("http://typed.example/a", "Next page");
        assertTrue(server.lines.contains("<url,http://typed.example/a>"));
        assertEquals("http://typed.example/a", f(page(), "title"));
        assertEquals("ErrorInfo", f(page(), "root").getClass().getName());
        assertEquals(emu.display().getCurrent(), s("THJava", "canvas"));
    }

    /** Also sendMessage's framing: <UI code>, <FB page counter> as op 38 gave them, <LN 1 10 id> last. */
    @Test public void linkTapBringsNextPage() throws Exception {
        open();
        // The FB line is built from the program's counters before the tap, since the request must
        // carry these values.
        String fb = "<FB " + s("THJava", "currentPage") + " " + s("THJava", "fbCounter") + ">";
        int from = server.bodies.size();
        tap(link("Next page"));
        waitPage("http://start/next", "Next page");
        String body = server.bodies.get(from);
        // The body must hold exactly these four lines in this order, each ended by CR LF.
        assertTrue(body, body.matches("<UI \\d{5}OK>\r\n" + fb + "\r\n<XY,[^>]*>\r\n<mc,[^>]*>\r\n"));
    }

    @Test public void formValuesReachServerAndComeBack() throws Exception {
        open();
        tap(widget("ConfigState"));
        textBox().setString("hello");
        emu.command("OK");
        // Confirming the text field sends its value at once; tapping the check box ticks it and
        // sends an mc line.
        emu.waitUntil(() -> server.lines.contains("<tf,5,hello>"), 5000);
        Object box = widget("CheckBox");
        int from = server.lines.size();
        tap(box);
        assertTrue((Boolean) f(box, "checked"));
        emu.waitUntil(() -> since(from, "<mc,") >= 0, 5000);
        // After the tap the check box has focus, so one DOWN reaches the drop-down; FIRE opens it,
        // DOWN picks the second choice and FIRE confirms it, sent as dm,1.
        emu.key(DOWN);                                                                    // focus: box -> drop-down
        assertSame(widget("DropDownList"), f(s("THJava", "canvas"), "focusedItem"));
        emu.key(FIRE);
        emu.key(DOWN);
        emu.key(FIRE);
        emu.waitUntil(() -> server.lines.contains("<dm,1>"), 5000);
        tap(widget("TextButton"));
        waitPage(START, "text: hello");
        assertEquals("Form sent", f(page(), "title"));
        // Texts are joined because wrapping may split one line over several Sprites.
        String all = String.join("", texts());                                            // lines wrap
        assertTrue(all, all.contains("choice: two") && all.contains("checkbox: 1 taps, ticked"));
    }

    @Test public void searchGivesResultLinksAndOtherResults() throws Exception {
        open();
        int from = server.lines.size();
        menu(157);                                                                        // Search
        textBox().setString("thin client");
        emu.command("OK");
        emu.waitUntil(() -> "Results".equals(title()) && texts().contains("client"), 10000);
        assertTrue(since(from, "<GS 0 11 thin client>") >= 0);
        // Search result words come back as links of type 1.
        assertEquals((byte) 1, f(link("thin"), "type"));
        menu(29);                                                                         // Page > Other Results
        emu.waitUntil(() -> "Other results".equals(title()), 10000);
        assertTrue(since(from, "<CN 1>") >= 0);
    }

    @Test public void backForwardReloadStop() throws Exception {
        open();
        tap(link("Next page"));
        waitPage("http://start/next", "Next page");
        int from = server.lines.size();
        // Back and Forward are served from the cache here, so no GB or GF line may reach the
        // server after from.
        emu.key(R);                                                                       // Back: a cached page
        waitPage(START, "Next page");
        assertEquals(-1, since(from, "<GB>"));
        menu(4);                                                                          // Forward
        waitPage("http://start/next", "Next page");
        assertEquals(-1, since(from, "<GF>"));
        emu.key('#');                                                                     // '#' '5': reload
        emu.key('5');
        emu.waitUntil(() -> since(from, "<RF>") >= 0, 5000);
        waitPage("http://start/next", "Next page");
        // While the test holds the server's monitor the request stays open, so Stop can be
        // pressed; the right soft key shows it once command slot 1 reads 6, and pressing it must
        // end loading at once.
        synchronized (server) {                                                           // holds the reply back
            tap(link("Next page"));
            Object bar = s("MenuController", "bar");
            emu.waitUntil(() -> ((int[]) f(bar, "commands"))[1] == 6, 5000);                // the Stop key
            emu.key(R);
            assertFalse((Boolean) s("ProgressBar", "loading"));
        }
        // After the stopped request ends the page must still be the previous one.
        emu.waitUntil(() -> s("MenuState", "active") == null, 5000);                       // the request has ended
        emu.sync();
        assertEquals("http://start/next", url());
    }

    @Test public void deadServerGivesErrorAndRetryReconnects() throws Exception {
        open();
        // With the server down the tap ends in an Error dialog; a new server on the same port and
        // a dismissed dialog let the same tap go through.
        server.stop();
        tap(link("Next page"));
        emu.waitUntil(() -> dialog() != null, 10000);
        assertEquals("Error", f(dialog(), "title").toString());
        server = PageServer.start(80);
        emu.key(L);                                                                       // dismiss
        assertNull(dialog());
        Object before = page();
        tap(link("Next page"));                                                           // retry
        // Compares page objects by identity, since a successful retry builds a new page.
        emu.waitUntil(() -> page() != before && !(Boolean) s("ProgressBar", "loading"), 10000);
        assertTrue(server.lines.stream().anyMatch(l -> l.startsWith("<mc,")));
        assertNull(dialog());
    }

    @Test public void deadServerAtStartGivesError() throws Exception {
        // No server is started, so the connection fails before any page.
        emu = EmuHarness.start("THJava", null, tmp.getRoot(), "THJava.jad");
        emu.waitUntil(() -> dialog() != null, 10000);
        assertEquals("Error", f(dialog(), "title").toString());
    }

    // ---- rules the jobs rest on ----

    @Test public void acceptedTermsAreKeptAcrossRestart() throws Exception {
        // Restarting with the same RMS folder must skip the terms: no EU line reaches the server
        // and no dialog is shown.
        open();
        emu.stop();
        int n = server.lines.size();
        emu = EmuHarness.start("THJava", null, tmp.getRoot(), "THJava.jad");
        waitPage(START, "Next page");
        assertEquals(-1, since(n, "<EU>"));
        assertNull(dialog());
    }
}
