import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.*;
import org.microemu.app.util.*;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.*;
import org.microemu.device.impl.ui.CommandManager;
import org.microemu.device.j2se.*;
import org.microemu.device.ui.CommandUI;

/**
 * Runs one MIDlet in this JVM in MicroEmulator 2.0.4 without a window or X server (set up like
 * org.microemu.app.Headless). Input goes through MicroEmulator's event queue, so the MIDlet gets it on its
 * event thread like real key presses. MicroEmulator state is global: one EmuHarness at a time per JVM.
 */
public final class EmuHarness implements AutoCloseable {
    /** MIDP key codes of MicroEmulator's default device; digits are '0'..'9'. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
            SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = '*', POUND = '#';

    private final MIDlet midlet;
    /**
     * Kept, so display() and isDestroyed() still work after the MIDlet has ended.
     */
    private final DisplayAccess display;   // kept: MicroEmulator unlinks it from the MIDlet on destroy

    private EmuHarness(MIDlet m) { midlet = m; display = MIDletBridge.getMIDletAccess(m).getDisplayAccess(); }

    /**
     * Starts midletClass; returns once startApp() has returned and a Displayable is shown.
     * @param appClasspath jar or class folder of the MIDlet, or null if it is on the JVM class path
     * @param rmsDir folder for the RecordStore files (NAME.rs); reuse it to keep RMS across starts
     * @param jad .jad file whose properties getAppProperty() returns, or null
     */
    public static EmuHarness start(String midletClass, String appClasspath, File rmsDir, String jad) {
        // The folder must exist before the record store manager writes to it.
        rmsDir.mkdirs();
        // Must come before getMicroEmulator(), which reads the Common that Headless registers.
        new Headless();                                        // creates a Common, registers it in MIDletBridge
        Common common = (Common) MIDletBridge.getMicroEmulator();
        List<String> args = new ArrayList<>(Arrays.asList("--logCallLocation", "false"));
        if (appClasspath != null) args.addAll(Arrays.asList("--appclasspath", appClasspath));
        args.add(midletClass);
        if (jad != null) args.addAll(Arrays.asList("--propertiesjad", jad));
        common.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Set before initMIDlet(), so the MIDlet's record stores land in rmsDir from the start.
        common.setRecordStoreManager(new FileRecordStoreManager() {
            @Override protected File getSuiteFolder() { return rmsDir; }
        });
        common.initMIDlet(true);                               // runs startApp() on this thread
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // Any other current MIDlet, such as the launcher, means the start failed.
        if (m == null || !m.getClass().getName().equals(midletClass)) throw new IllegalStateException("not started: " + m);
        EmuHarness h = new EmuHarness(m);
        h.waitUntil(() -> h.display.getCurrent() != null, 5000);
        h.sync();
        return h;
    }

    public MIDlet midlet() { return midlet; }

    /** MicroEmulator's handle on the MIDlet's Display: getCurrent(), raw keyPressed(code), ... */
    public DisplayAccess display() { return display; }

    /** Presses and releases a key like a click on the phone skin: a soft key showing a Command runs it. */
    public void key(int keyCode) {
        if (isDestroyed()) throw new IllegalStateException("MIDlet has ended");
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            Command c = b instanceof SoftButton ? ((SoftButton) b).getCommand() : null;
            // In full-screen mode there are no soft-key commands, so the key goes to the Canvas as
            // a raw code.
            if (c != null && ((J2SEButton) b).getKeyCode() == keyCode && !display.isFullScreenMode()) { runCommand(c); return; }
        }
        display.keyPressed(keyCode); display.keyReleased(keyCode); sync();
    }

    /** Runs the current screen's Command with this label, whichever key shows it. */
    public void command(String label) {
        if (isDestroyed()) throw new IllegalStateException("MIDlet has ended");
        for (Object ui : display.getCurrentUI().getCommandsUI())
            if (((CommandUI) ui).getCommand().getLabel().equals(label)) { runCommand(((CommandUI) ui).getCommand()); return; }
        throw new AssertionError("no command " + label + " on " + display.getCurrent());
    }

    private void runCommand(Command c) {                       // "Menu" (3+ commands) opens the command list
        // Taken now, so the command goes to the screen shown at the call and not to one shown
        // later.
        Displayable current = display.getCurrent();
        display.getDisplay().callSerially(() -> {
            if (c == CommandManager.CMD_MENU) CommandManager.getInstance().commandAction(c);
            else display.commandAction(c, current);
        });
        sync();
    }

    /** Taps the screen at canvas coordinates (x, y). */
    public void pointer(int x, int y) { display.pointerPressed(x, y); display.pointerReleased(x, y); sync(); }

    /** Waits until all events queued so far (keys, commands, callSerially) and pending repaints are done. */
    public void sync() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after everything queued before it, so the latch marks that point.
        display.getDisplay().callSerially(done::countDown);
        long end = System.currentTimeMillis() + 5000;
        try {
            while (!done.await(20, TimeUnit.MILLISECONDS)) {
                if (isDestroyed()) return;                     // its event queue went with it
                if (System.currentTimeMillis() > end) throw new IllegalStateException("event thread is stuck");
            }
        } catch (InterruptedException e) { throw new IllegalStateException(e); }
        // Repaints come after the events, so the screen reflects them.
        if (!isDestroyed()) display.serviceRepaints();
    }

    /**
     * Reads a static field of a MIDlet class as loaded by MicroEmulator's MIDletClassLoader; the test's
     * own copy of that class (e.g. DemoMIDlet.lastKey written in the test) is another, untouched copy.
     */
    public Object get(String className, String field) {
        try {
            // Initialising the class runs its static initialisers in the MIDlet's loader if they
            // have not run yet.
            Field f = Class.forName(className, true, midlet.getClass().getClassLoader()).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    /** Reads a field, declared in o's class or a superclass, of an object of the running MIDlet. */
    public static Object field(Object o, String name) {
        try {
            // Searches from o's own class upward, so a subclass field hides a superclass field of
            // the same name.
            for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
                for (Field fd : c.getDeclaredFields())
                    if (fd.getName().equals(name)) { fd.setAccessible(true); return fd.get(o); }
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        throw new IllegalArgumentException(name);
    }

    /** The whole phone screen as last painted, incl. status and soft-key bars (176x220 on the default device). */
    public BufferedImage screenshot() {
        sync();
        Image img = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // getRGB gives ARGB values; TYPE_INT_RGB drops the alpha.
        int w = img.getWidth(), h = img.getHeight(), argb[] = new int[w * h];
        img.getRGB(argb, 0, w, 0, 0, w, h);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, w, h, argb, 0, w);
        return out;
    }

    /** Only the Canvas area: pixel (x, y) is canvas coordinate (x, y), as for pointer(). */
    public BufferedImage canvasShot() {
        J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        // In full-screen mode the Canvas covers the whole display; otherwise only the paintable
        // area.
        Rectangle r = d.isFullScreenMode() ? new Rectangle(0, 0, d.getFullWidth(), d.getFullHeight()) : d.getDisplayPaintable();
        return screenshot().getSubimage(r.x, r.y, r.width, r.height);
    }

    /** True once the MIDlet has ended (MicroEmulator then runs its launcher MIDlet). */
    public boolean isDestroyed() { return MIDletBridge.getCurrentMIDlet() != midlet; }

    public void waitUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked before the clock, so a condition met at the deadline still
        // passes.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMillis + " ms");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
    }

    /** Ends the MIDlet like MicroEmulator's "Close MIDlet" menu: destroyApp(true) on the event thread. */
    public void stop() {
        // Already ended: nothing to do, so stop() and close() can both run.
        if (isDestroyed()) return;
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        // Queued on the event thread, like the menu action; the wait then polls until the launcher
        // takes over.
        display.getDisplay().callSerially(() -> MIDletBridge.getMicroEmulator().notifyDestroyed(context));
        waitUntil(this::isDestroyed, 5000);
    }

    @Override public void close() { stop(); }
}
