import static org.junit.Assert.*;

import java.lang.reflect.*;
import java.util.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class BrowseTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    PageServer server;
    EmuHarness emu;

    @After public void end() {
        if (emu != null) emu.stop();
        if (server != null) server.stop();
    }

    static Object f(Object o, String name) {
        try {
            for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
                for (Field fd : c.getDeclaredFields())
                    if (fd.getName().equals(name)) { fd.setAccessible(true); return fd.get(o); }
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        throw new IllegalArgumentException(name);
    }

    @Test public void probe() throws Exception {
        server = PageServer.start(80);
        emu = EmuHarness.start("THJava", null, tmp.getRoot(), "THJava.jad");
        emu.waitUntil(() -> emu.get("DialogHelper", "current") != null, 10000);
        Object d = emu.get("DialogHelper", "current");
        System.out.println("DIALOG " + f(d, "text") + " / " + f(d, "title"));
        System.out.println("LINES " + server.lines);
        emu.key(EmuHarness.SOFT_LEFT);
        emu.waitUntil(() -> emu.get("ScriptRunner", "currentPage") != null && "http://start/".equals(f(emu.get("ScriptRunner", "currentPage"), "url")), 10000);
        Thread.sleep(500);
        System.out.println("LINES " + server.lines);
        Object p = emu.get("ScriptRunner", "currentPage");
        dump(f(p, "root"), "");
        Object[] st = (Object[]) emu.get("StringTable", "rtxtStrings");
        for (int i : new int[]{19,20,24,25,26,27,28,29,35,39,44,47,58,61,64,109,222}) System.out.println("ST " + i + " " + st[i]);
        emu.key(EmuHarness.SOFT_LEFT);
        Object m = emu.get("MenuController", "activeMenu");
        System.out.println("MENU " + Arrays.toString((Object[]) f(m, "labels")) + Arrays.toString((int[]) f(m, "commands")) + Arrays.toString((char[]) f(m, "keys")));
        emu.key(EmuHarness.SOFT_RIGHT);
        System.out.println("after soft right menu " + emu.get("MenuController", "activeMenu"));
    }

    void dump(Object w, String ind) {
        Object data = w.getClass().getName().equals("Sprite") ? new String((byte[]) f(w, "data")) : "";
        System.out.println(ind + w.getClass().getName() + " type=" + f(w, "type") + " " + f(w, "left") + "," + f(w, "top") + "-" + f(w, "right") + "," + f(w, "bottom") + " " + data);
        if (w.getClass().getName().equals("ErrorInfo")) for (Object c : (Vector<?>) f(w, "children")) dump(c, ind + "  ");
    }
}
