import static org.junit.Assert.*;

import java.util.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** The jobs that live on the phone: settings, favourites, the start page's tabs, the help list. */
public class LocalJobsTest {
    /**
     * Each test gets an empty folder for the record store, so start(true) always meets a first
     * run, and start(false) sees only what earlier steps of the same test stored.
     */
    @Rule public TemporaryFolder rms = new TemporaryFolder();
    PageServer server;
    EmuHarness emu;

    @Before public void serve() throws Exception { server = PageServer.start(80); }

    /**
     * emu is still null when a test fails before start, so only the server is stopped then.
     */
    @After public void end() {
        if (emu != null) emu.stop();
        server.stop();
    }

    static Object f(Object o, String name) { return EmuHarness.field(o, name); }

    /**
     * Finds only a no-argument method declared on the object's own class; inherited methods throw.
     */
    static Object call(Object o, String method) {
        try {
            java.lang.reflect.Method m = o.getClass().getDeclaredMethod(method);
            m.setAccessible(true);
            return m.invoke(o);
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    Object page() { return emu.get("ScriptRunner", "currentPage"); }

    /** Starts THJava on rms, accepts the terms on a fresh store, and waits for the start page. */
    void start(boolean fresh) {
        emu = EmuHarness.start("THJava", null, rms.getRoot(), "THJava.jad");
        // Only a fresh store shows the terms dialog. SOFT_LEFT accepts it, and the start page
        // loads after that.
        if (fresh) {
            emu.waitUntil(() -> emu.get("DialogHelper", "current") != null, 10000);
            emu.key(EmuHarness.SOFT_LEFT);
        }
        waitPage("http://start/");
    }

    /** Waits until the page at url is shown and no request is out. */
    void waitPage(String url) {
        // The url alone is not enough. The page must have a root, no menu may be open and no load
        // may be running, or the next key lands on a half-built screen.
        emu.waitUntil(() -> {
            Object p = page();
            return p != null && url.equals(f(p, "url")) && f(p, "root") != null
                    && emu.get("MenuState", "active") == null && emu.get("ProgressBar", "loading").equals(false);
        }, 10000);
        emu.sync();
    }

    /** Menu, then the keys a user presses to reach the item that runs cmd (through sub-menus) and choose it. */
    void pick(int cmd) {
        // A menu still active would take SOFT_LEFT as its own key, so wait until none is.
        emu.waitUntil(() -> emu.get("MenuState", "active") == null, 10000);
        emu.key(EmuHarness.SOFT_LEFT);
        Object m = emu.get("MenuController", "activeMenu");
        // Slots are indices into labels, top menu first. Each slot gets one FIRE: the first ones
        // open sub-menus and the last runs cmd.
        List<Integer> path = path(m, cmd);
        assertNotNull("no menu item runs " + cmd, path);
        // An opened sub-menu hangs off its parent's child, so keys go to the deepest one. order
        // maps the selected position to a slot, and the 20-press bound turns an unreachable slot
        // into a failure instead of an endless loop.
        for (int slot : path) {
            while (f(m, "child") != null) m = f(m, "child");
            for (int i = 0; ((int[]) f(m, "order"))[(Integer) f(m, "selected")] != slot; i++) {
                assertTrue(i < 20);
                emu.key(EmuHarness.DOWN);
            }
            emu.key(EmuHarness.FIRE);
        }
    }

    /**
     * Depth first, and the first match wins. Null labels are skipped. Indices are added at the
     * front on the way back, so the list reads from the top menu down. Returns null when no leaf
     * runs cmd.
     */
    static List<Integer> path(Object m, int cmd) {
        Object[] labels = (Object[]) f(m, "labels"), subs = (Object[]) f(m, "subs");
        for (int i = 0; i < labels.length; i++) {
            List<Integer> p = labels[i] == null ? null : subs[i] != null ? path(subs[i], cmd)
                    : ((int[]) f(m, "commands"))[i] == cmd ? new ArrayList<>() : null;
            if (p != null) { p.add(0, i); return p; }
        }
        return null;
    }

    /** The widgets of the page, frames opened, in page order. */
    List<Object> widgets() {
        List<Object> out = new ArrayList<>();
        // A stack instead of recursion. An ErrorInfo's children are pushed reversed so they pop in
        // their own order, which keeps each parent ahead of its children in page order.
        Deque<Object> todo = new ArrayDeque<>(List.of(f(page(), "root")));
        while (!todo.isEmpty()) {
            Object w = todo.pop();
            out.add(w);
            if (w.getClass().getName().equals("ErrorInfo")) {
                List<?> c = new ArrayList<>((Vector<?>) f(w, "children"));
                Collections.reverse(c);
                c.forEach(todo::push);
            }
        }
        return out;
    }

    /** The first widget of this class whose text (link data, tab label, "tab " + tab mode) is text. */
    Object widget(String cls, String text) {
        // A Sprite matches on its data bytes, a TabItem on its label, and any other class on "tab
        // " plus its mode. The first hit in page order wins; no hit fails.
        for (Object w : widgets())
            if (w.getClass().getName().equals(cls) && text.equals(cls.equals("Sprite") ? new String((byte[]) f(w, "data"))
                    : cls.equals("TabItem") ? String.valueOf(f(w, "label")) : "tab " + f(w, "mode"))) return w;
        throw new AssertionError("no " + cls + " " + text);
    }

    /** Moves the focus to w with UP/DOWN, as a user does, then FIRE. */
    void choose(Object w) {
        // The direction comes from positions in the canvas targets: UP when w comes before the
        // focused item, otherwise DOWN. The 30-press limit turns a w that focus never reaches into
        // a failure.
        Vector<?> targets = (Vector<?>) f(emu.get("THJava", "canvas"), "targets");
        for (int i = 0; emu.get("CanvasView", "focusedItem") != w; i++) {
            assertTrue("focus never reaches " + w, i < 30);
            emu.key(targets.indexOf(w) < targets.indexOf(emu.get("CanvasView", "focusedItem")) ? EmuHarness.UP : EmuHarness.DOWN);
        }
        emu.key(EmuHarness.FIRE);
    }

    /** The label of the top-level menu item that leads to cmd, read from the open menu. */
    String label(int cmd) {
        emu.waitUntil(() -> emu.get("MenuState", "active") == null, 10000);
        // The menu is opened only to be read; SOFT_RIGHT closes it again without choosing.
        emu.key(EmuHarness.SOFT_LEFT);
        Object m = emu.get("MenuController", "activeMenu");
        String label = String.valueOf(((Object[]) f(m, "labels"))[path(m, cmd).get(0)]);
        emu.key(EmuHarness.SOFT_RIGHT);
        return label;
    }

    /** Labels of the entries under the start page's tabs. */
    List<String> entries() {
        List<String> out = new ArrayList<>();
        // TabItems without an entry are left out, so an empty tab gives an empty list.
        for (Object w : widgets()) if (w.getClass().getName().equals("TabItem") && f(w, "entry") != null) out.add(f(w, "label").toString());
        return out;
    }

    /** Waits for the TextBox of a TextInputScreen (its own thread shows it). */
    void textBox() {
        // The box is shown from another thread, so callers must wait here before sending it
        // commands.
        emu.waitUntil(() -> emu.display().getCurrent() instanceof javax.microedition.lcdui.TextBox, 5000);
    }

    /**
     * Both top and bottom are inside the widget: top 10 and bottom 19 give 10.
     */
    static int height(Object widget) { return (Integer) f(widget, "bottom") - (Integer) f(widget, "top") + 1; }

    Vector<?> favorites() { return (Vector<?>) f(emu.get("ScriptRunner", "storage"), "favorites"); }

    /** Waits until the stand-in has a request line starting with tag, from index from on. */
    void sent(String tag, int from) {
        // The server thread appends to lines, so reads hold its lock. Only lines from index from
        // on count, which is why callers take lines.size() before the action.
        emu.waitUntil(() -> { synchronized (server.lines) {
            return server.lines.subList(from, server.lines.size()).stream().anyMatch(l -> l.startsWith(tag)); } }, 10000);
    }

    @Test public void settingTakesEffectAndOutlivesExit() {
        start(true);
        pick(32);                                              // Settings > the <IQ> list
        Object list = emu.get("CanvasView", "activeScreen");
        assertEquals(17, f(list, "kind"));
        int n = server.lines.size();
        emu.key(EmuHarness.UP);                                // from the 4th entry (0 = none) to the 2nd
        emu.key(EmuHarness.UP);
        emu.key(EmuHarness.FIRE);
        assertEquals((byte) 2, emu.get("InputState", "answer"));
        sent("<IQ 2>", n);                                     // with the page's address, to lay it out again
        waitPage("http://start/");
        n = server.lines.size();
        pick(144);                                             // and pack 2: a new start still draws with it
        emu.key(EmuHarness.DOWN);
        emu.key(EmuHarness.FIRE);
        sent("<LP 1 2 0>", n);
        // Pack 2 sits at index 1 of collections; the wait ends when its type becomes 1.
        Object pack = ((Vector<?>) emu.get("Storage", "collections")).elementAt(1);
        emu.waitUntil(() -> f(pack, "type").equals((byte) 1), 5000);
        waitPage("http://start/");
        pick(104);                                             // Exit
        // The exit must finish before the second start opens the same store.
        emu.waitUntil(emu::isDestroyed, 5000);
        // Taken before the restart so the lines of the new handshake count.
        n = server.lines.size();
        start(false);
        assertTrue(height(widget("Sprite", "Agent: Mozilla/5.0")) > 0);   // the page is laid out, not left blank
        assertEquals((byte) 2, emu.get("InputState", "answer"));
        sent("<IQ 2>", n);                                     // in the new handshake
    }

    @Test public void favouritesAddListOpenDelete() {
        start(true);
        choose(widget("Sprite", "Next page"));
        waitPage("http://start/next");
        choose(widget("Sprite", "Add to favourites"));          // the server answers with op 43
        // The answer arrives asynchronously, so the count is polled.
        emu.waitUntil(() -> favorites().size() == 1, 5000);
        pick(104);                                              // Exit, and a new start
        start(false);
        // The favourite was written to the store and survives the restart.
        assertEquals(1, favorites().size());
        pick(28);                                               // Enter URL: its list of favourites
        textBox();
        // FIRE below then takes the first item of the list, here the only one.
        emu.command("From Favorites");
        Object list = emu.get("CanvasView", "activeScreen");
        assertEquals("[http://start/next]", Arrays.toString((Object[]) f(list, "items")));
        emu.key(EmuHarness.FIRE);                               // back in the address box with it
        textBox();
        int n = server.lines.size();
        emu.command("OK");
        sent("<url,http://start/next>", n);
        waitPage("http://start/next");
        pick(24);                                               // the start page (item "Favorites"), tab 0 in front
        assertEquals(List.of("http://start/next"), entries());
        pick(106);                                              // Delete All, and Yes
        emu.key(EmuHarness.SOFT_LEFT);
        assertEquals(0, favorites().size());
        assertEquals(List.of(), entries());
    }

    @Test public void startPageTabs() {
        start(true);
        choose(widget("Sprite", "Add to favourites"));
        emu.waitUntil(() -> favorites().size() == 1, 5000);
        choose(widget("Sprite", "Next page"));
        waitPage("http://start/next");
        pick(24);                                               // the local start page, favourites in front
        // pageKind 1 marks this local page; a page loaded from the server has 0, as checked at the
        // end.
        assertEquals((byte) 1, f(page(), "pageKind"));
        assertEquals(List.of("http://start/"), entries());
        choose(widget("NetworkState", "tab 2"));                // history, newest first
        assertEquals(List.of("http://start/next", "http://start/", "http://start/"), entries());
        Object next = widget("TabItem", "http://start/next");
        for (int i = 0; emu.get("CanvasView", "focusedItem") != next; i++) {
            assertTrue(i < 10);
            emu.key(EmuHarness.DOWN);                           // the focused entry is the one Delete acts on
        }
        pick(105);                                              // Delete, and Yes
        emu.key(EmuHarness.SOFT_LEFT);
        assertEquals(List.of("http://start/", "http://start/"), entries());
        int n = server.lines.size();
        choose(widget("TabItem", "http://start/"));
        sent("<url,http://start/>", n);
        // pageKind 0 shows the entry loaded a server page, not the local start page again.
        emu.waitUntil(() -> { Object p = page(); return p != null && f(p, "pageKind").equals((byte) 0); }, 5000);
    }

    @Test public void helpList() {
        start(true);                                            // the handshake reply brings the list (op 104)
        pick(17);
        Object list = emu.get("CanvasView", "activeScreen");
        assertEquals(19, f(list, "kind"));
        assertEquals("[Keys, Links and forms]", Arrays.toString(Arrays.copyOf((Object[]) f(list, "items"), 2)));
        int n = server.lines.size();
        emu.key(EmuHarness.DOWN);
        emu.key(EmuHarness.FIRE);
        sent("<HDP 2 0>", n);
        emu.waitUntil(() -> { Object p = page(); return p != null && "Help".equals(f(p, "title")); }, 5000);
    }

    /** The other settings lists and the dialogs of the menus: each opens, and its answer acts. */
    @Test public void settingsListsAndDialogs() {
        start(true);
        pick(11);                                               // secure mode: on, then off with its notice
        assertEquals(11, f(emu.get("CanvasView", "activeScreen"), "kind"));
        emu.key(EmuHarness.DOWN);
        emu.key(EmuHarness.FIRE);
        assertEquals((byte) 1, emu.get("InputState", "mode"));
        pick(11);
        emu.key(EmuHarness.UP);
        emu.key(EmuHarness.FIRE);
        assertEquals((byte) 0, emu.get("InputState", "mode"));
        // Turning the mode off shows a notice, and SOFT_LEFT dismisses it.
        assertNotNull(emu.get("DialogHelper", "current"));
        emu.key(EmuHarness.SOFT_LEFT);
        assertNull(emu.get("DialogHelper", "current"));
        int n = server.lines.size();
        // A new page object replaces this one. The wait compares identity, because the url alone
        // would already match the old page.
        Object before = page();
        int small = height(widget("Sprite", "Agent: Mozilla/5.0"));
        pick(26);                                               // text size: "Larger" is asked for with the page
        assertEquals(16, f(emu.get("CanvasView", "activeScreen"), "kind"));
        for (int i = 0; i < 3; i++) emu.key(EmuHarness.DOWN);
        emu.key(EmuHarness.FIRE);
        sent("<FZ,4,", n);
        emu.waitUntil(() -> page() != before, 10000);
        waitPage("http://start/");                              // laid out again in a taller body font
        assertTrue(height(widget("Sprite", "Agent: Mozilla/5.0")) > small);
        n = server.lines.size();
        Object larger = page();
        pick(26);                                               // "Automatic" is Large on this screen
        emu.key(EmuHarness.DOWN);
        emu.key(EmuHarness.DOWN);
        emu.key(EmuHarness.FIRE);
        sent("<FZ,3,", n);
        emu.waitUntil(() -> page() != larger, 10000);
        assertEquals((byte) 3, emu.get("InputState", "coverageMode"));
        pick(12);                                               // the question of case 12: No, then Yes
        assertEquals(112, call(emu.get("DialogHelper", "current"), "getId"));
        // SOFT_RIGHT answers No: the dialog closes, and nothing is expected on the wire.
        emu.key(EmuHarness.SOFT_RIGHT);
        assertNull(emu.get("DialogHelper", "current"));
        pick(12);
        n = server.lines.size();
        // SOFT_LEFT answers Yes, which sends <KD> and reloads the start page.
        emu.key(EmuHarness.SOFT_LEFT);
        sent("<KD>", n);
        waitPage("http://start/");
        n = server.lines.size();
        Object desktop = page();
        pick(13);                                               // the phone agent: the page is laid out for it
        sent("<UA 56 Nokia3250/", n);
        emu.waitUntil(() -> page() != desktop, 10000);
        waitPage("http://start/");
        assertTrue(widgets().stream().anyMatch(w -> w.getClass().getName().equals("Sprite")
                && new String((byte[]) f(w, "data")).contains("Nokia3250/")));
        pick(38);                                               // the entry setting is kept
        emu.key(EmuHarness.DOWN);
        emu.key(EmuHarness.FIRE);
        assertEquals(2, emu.get("InputState", "entrySetting"));
        n = server.lines.size();
        // label() opens and closes the menu on every call, so the poll further on reads the labels
        // afresh each time.
        assertEquals("Settings", label(146));                   // the first table's label
        pick(146);                                              // the server's languages: its table is asked for
        emu.key(EmuHarness.DOWN);
        emu.key(EmuHarness.FIRE);
        sent("<LN 1 10 1>", n);
        emu.waitUntil(() -> emu.get("StringTable", "selectedId").equals((byte) 1), 5000);
        emu.waitUntil(() -> label(146).equals("SETTINGS"), 5000);  // and the menu shows Language 1's
        n = server.lines.size();
        pick(144);                                              // the server's font packs: pack 2 is fetched
        emu.key(EmuHarness.DOWN);
        emu.key(EmuHarness.FIRE);
        sent("<LP 1 2 0>", n);
        Object pack = ((Vector<?>) emu.get("Storage", "collections")).elementAt(1);
        emu.waitUntil(() -> f(pack, "type").equals((byte) 1), 5000);
        n = server.lines.size();
        pick(181);                                              // Backup: the server's page of what it keeps
        sent("<BS>", n);
        emu.waitUntil(() -> { Object p = page(); return p != null && "Backup".equals(f(p, "title")); }, 10000);
    }
}
