import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The browser canvas. The page is rendered into a buffer the size of the screen, with the page
 * position scrollX, scrollY at its corner; a point of the page shows on the screen at page - scroll
 * + margin. Layout mode 0 lets the title bar slide away with the page, mode 2 keeps it as a header
 * and puts the page below it. Screens, menus, dialogs and the soft-key bar are drawn over the page.
 */
final class CanvasView extends Canvas {
    static boolean ready = false;       // attach has run: keys and the local pages are taken
    /**
     * Changed only under monitor by setRendering.
     */
    static int state = 0;               // 0x1 a response is finishing, 0x2 the canvas is rendering
    static final Object monitor = new Object();
    static boolean renderPending = false;   // a finished response still has to be rendered
    static boolean fullRender = false;
    static boolean backgroundOnly = false;  // paint shows the page buffer alone
    static boolean hasFocus = false;        // widgets painted now register as focus targets
    static int options = 0;             // bit 0x2 keeps the scroll position for a new start page
    static int keyFlags = 0;            // 0x0c and 0x0a hide the yes/no keys of a dialog
    static boolean touchMode = false;   // the screen has a pointer
    static ScrollBar dragTarget = null; // the bar the current drag moves
    static int scrollOffset = 0;        // title bar slide: barHeight shows it, 0 hides it
    static int scrollFactor = 0;        // scroll step of the page
    static int scaleNumerator = 1;
    static int scaleDenominator = 4;
    static int pageWidth = 0;
    static ScrollBar bottomScrollBar = null;   // the page scroll bars
    static ScrollBar rightScrollBar = null;
    static BaseScreen activeScreen = null;
    static boolean menuOpen = false;
    static DialogHelper activeDialog = null;
    static int focusIndex = 0;
    static Widget focusedItem = null;
    static boolean actionPending = false;   // an action waits for its response
    static Image imageMenu = null;
    static Image imageSettings = null;
    static Image groupImage = null;
    static Image loadedImage = null;

    boolean rendered = false;   // the page has been rendered since it started
    boolean locked = false;     // the display stays as it is while the page loads
    boolean redrawing = false;
    boolean loading = false;
    boolean smoothScroll = true;
    int pendingRedraw = 0;      // the focus moved while the display was locked
    int layoutMode = 2;
    int forcedMode = 0;
    int screenWidth, screenHeight;
    int scrollX, scrollY;
    int originX, originY;       // the smallest scroll position
    int marginX, marginY;       // where the page area starts on the screen
    int viewLeft, viewWidth, viewportHeight;
    int headerTop;              // last row of the mode 2 header
    int cursorX, cursorY;       // last focus or tap point on the screen
    int fontSize, pageNum, pageCount;
    Image logoImage, borderImage, backIcon, backShadow, fallbackIcon, goIcon;

    private Image buffer = null;
    private Vector targets = new Vector();  // focus targets, in paint order
    private int dragX, dragY;

    CanvasView() {
        setFullScreenMode(true);
        // Read after setFullScreenMode, on the canvas as it will be shown.
        touchMode = hasPointerEvents();
    }

    static void show(Displayable d) {
        Display.getDisplay(THJava.instance).setCurrent(d);
    }

    // from here on the canvas takes keys and the local pages may be built
    void attach(THJava midlet) {
        ready = true;
        repaint();
    }

    void readDeviceAttributes() {
        fitToScreen();
        fontSize = Font.getDefaultFont().getHeight();
        backIcon = arrow(11, 0xFFFFFFFF, true);
        backShadow = arrow(11, 0xFF0A2440, true);
        goIcon = arrow(9, 0xFF24476C, false);
        fallbackIcon = box(12, 12, 0xFFFFFF, 0x808080);
        logoImage = box(18, 18, 0x24476C, 0xFFFFFF);
        borderImage = box(screenWidth + 6, 4, 0x75B9DA, 0x24476C);
    }

    // a triangle pointing left or right on a clear ground
    private static Image arrow(int size, int argb, boolean left) {
        int[] rgb = new int[size * size];
        int half = size >> 1;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // With size 11, the middle row is filled across and rows 0 and 10 only at x 10, so
                // the tip points left. right mirrors x.
                if ((left ? x : size - 1 - x) >= Math.abs(y - half) * 2) {
                    rgb[y * size + x] = argb;
                }
            }
        }
        // Pixels never set stay 0 and, with alpha on, transparent.
        return Image.createRGBImage(rgb, size, size, true);
    }

    // a filled box with a border
    private static Image box(int w, int h, int fill, int border) {
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        g.setColor(fill);
        g.fillRect(0, 0, w, h);
        g.setColor(border);
        // The border is drawn at w - 1 and h - 1 so it stays inside the image.
        g.drawRect(0, 0, w - 1, h - 1);
        return img;
    }

    Image getBuffer() {
        return buffer;
    }

    // the buffer follows the screen size, and the page area the layout mode
    void fitToScreen() {
        int w = getWidth(), h = getHeight();
        // The buffer is rebuilt only when the screen size changes. prepare then hands the new
        // graphics to the widgets.
        if (buffer == null || buffer.getWidth() != w || buffer.getHeight() != h) {
            buffer = Image.createImage(w, h);
            prepare();
        }
        screenWidth = w;
        screenHeight = h;
        viewWidth = w;
        // Mode 2 starts the page below the bar, and originY = marginY keeps scrollY from going
        // above it.
        marginY = originY = layoutMode == 2 ? FetchTask.barHeight : 0;
        viewportHeight = h - marginY;
        headerTop = FetchTask.barHeight - 1;
    }

    void setLayoutMode(int mode) {
        int shift = marginY;
        layoutMode = mode;
        fitToScreen();
        // the same part of the page stays on the screen
        scrollTo(scrollX, scrollY + marginY - shift);
    }

    // hands the buffer to the widgets, moved to the scroll position
    void prepare() {
        Graphics g = buffer.getGraphics();
        // Widgets paint in page coordinates, and only the part at the scroll position lands in the
        // buffer.
        g.translate(-scrollX, -scrollY);
        ScriptRunner.setGraphics(g);
    }

    // the outgoing page is forgotten
    void resetPage() {
        rendered = false;
        targets.removeAllElements();
        focusedItem = null;
        focusIndex = 0;
    }

    void layoutPage() {
        fitToScreen();
        resetScroll();
    }

    /**
     * Paints the page into the buffer. The focus targets are the active widgets of its frames, in
     * page order, whatever the layout mode.
     */
    synchronized void render() {
        if (buffer == null) {
            fitToScreen();
        }
        prepare();
        Graphics g = ScriptRunner.graphics;
        g.setColor(0xFFFFFF);
        // The graphics are translated, so filling from scrollX, scrollY clears the whole buffer.
        g.fillRect(scrollX, scrollY, buffer.getWidth(), buffer.getHeight());
        PageLoader page = ScriptRunner.currentPage;
        boolean focus = hasFocus;
        hasFocus = true;
        try {
            if (page != null && page.root != null) {
                page.root.paint();
                // Targets are rebuilt from the widget tree after painting, so their order is page
                // order.
                targets.removeAllElements();
                collect(page.root);
            }
        } catch (Exception e) {
        }
        hasFocus = focus;
        // -1 when the focused widget is no longer a target.
        focusIndex = targets.indexOf(focusedItem);
        rendered = true;
    }

    // renders and shows the page as it is now
    void relayout() {
        // The rendering bit is up for the whole render. Clearing it wakes a thread waiting on
        // monitor.
        setRendering(true);
        render();
        setRendering(false);
        repaint();
    }

    // the page is complete: its scroll bars are made and it is shown
    void completePage() {
        renderPending = false;
        PageLoader page = ScriptRunner.currentPage;
        if (page != null && page.root != null) {
            ErrorInfo root = page.root;
            // Bars are made once per page, only for content larger than the view, 6 pixels thick
            // along the right and bottom edges.
            if (rightScrollBar == null && root.contentHeight > viewportHeight) {
                rightScrollBar = new ScrollBar(viewWidth - 6, 0, 6, viewportHeight, root, true, true);
            }
            if (bottomScrollBar == null && root.contentWidth > viewWidth) {
                bottomScrollBar = new ScrollBar(0, viewportHeight - 6, viewWidth, 6, root, false, true);
            }
        }
        // Unlocked first, so the scrollTo below renders instead of only marking pendingRedraw.
        locked = false;
        scrollTo(scrollX, scrollY);
    }

    void finishPage() {
        completePage();
    }

    // a new page: nothing of it is rendered, and the old targets and scroll bars are gone
    static void rebuildLayout() {
        THJava.canvas.rendered = false;
        THJava.canvas.targets.removeAllElements();
        rightScrollBar = null;
        bottomScrollBar = null;
    }

    // the page changed in place: it is shown again
    void refreshLayout(int part) {
        rendered = false;
        completePage();
    }

    void setRendering(boolean on) {
        synchronized (monitor) {
            if (on) {
                state |= 0x2;
            } else {
                state &= ~0x2;
                monitor.notify();
            }
        }
    }

    boolean isRendering() {
        return (state & 0x2) != 0;
    }

    void setLocked(boolean on) {
        locked = on;
    }

    void setBusy(boolean on) {
        loading = on;
        if (!on) {
            actionPending = false;
            // a page that ended without its end opcode is shown now
            if (locked) {
                finishPage();
            }
        }
        repaint();
    }

    boolean isBusy() {
        return loading;
    }

    void setHighlight(boolean on) {
        hasFocus = on;
    }

    // shows the focus set while the display was locked; scroll brings it into view
    void setFocus(boolean scroll) {
        pendingRedraw = 0;
        if (scroll && focusedItem != null) {
            showItem(focusedItem);
        } else {
            relayout();
        }
    }

    // on, the page is rendered again; redrawBackground then shows it without what lies over it
    void setBuffered(boolean on) {
        if (on) {
            render();
        }
    }

    void redrawBackground() {
        repaint();
        serviceRepaints();
    }

    static void fillArea(int x, int y, int w, int h, Graphics g) {
        g.fillRect(x, y, w, h);
    }

    // an active widget painted while hasFocus is set becomes a focus target
    void addFocusTarget(Widget w, int kind, Object data) {
        // Type 0 widgets never become targets, and a widget is added at most once.
        if (w.type != 0 && !targets.contains(w)) {
            targets.addElement(w);
        }
    }

    void scrollTo(int x, int y) {
        ErrorInfo root = ScriptRunner.currentPage != null ? ScriptRunner.currentPage.root : null;
        int maxX = originX, maxY = originY;
        if (root != null) {
            // Content 500 high in a 300 view with originY 20 allows scrollY from 20 to 200.
            maxX = Math.max(originX, root.contentWidth - viewWidth);
            maxY = Math.max(originY, root.contentHeight - viewportHeight);
        }
        scrollX = Math.max(originX, Math.min(x, maxX));
        scrollY = Math.max(originY, Math.min(y, maxY));
        // In mode 0, with a bar 20 high and the page 8 past its origin, 12 rows of the bar stay
        // visible.
        scrollOffset = layoutMode == 2 ? FetchTask.barHeight : Math.max(0, FetchTask.barHeight - (scrollY - originY));
        if (rightScrollBar != null && root != null) {
            // The thumb moves in proportion: 100 rows down a 500-row page on a bar 300 high puts
            // it at 60.
            rightScrollBar.setPosition((scrollY - originY) * rightScrollBar.getHeight() / root.contentHeight);
        }
        if (bottomScrollBar != null && root != null) {
            bottomScrollBar.setPosition((scrollX - originX) * bottomScrollBar.getWidth() / root.contentWidth);
        }
        // While locked, the position changes but drawing waits for setFocus.
        if (locked) {
            pendingRedraw = 1;
        } else {
            relayout();
        }
    }

    void resetScroll() {
        scrollX = originX;
        scrollY = originY;
        scrollOffset = FetchTask.barHeight;
    }

    // back to the top of the page, plus y; out-of-memory recovery repaints from there
    static void resetScroll(int y) {
        THJava.canvas.resetScroll();
        THJava.canvas.scrollY += y;
    }

    // gives up what the canvas can make again; true when something was freed
    static boolean freeMemory(int level) {
        // && binds before ||, so the bars count only when level is above 0.
        boolean freed = loadedImage != null || level > 0 && (rightScrollBar != null || bottomScrollBar != null);
        loadedImage = null;
        if (level > 0) {
            rightScrollBar = null;
            bottomScrollBar = null;
        }
        System.gc();
        return freed;
    }

    // closes the screen and the menu, for an error dialog
    void clearScreen() {
        if (activeScreen != null) {
            menuOpen = false;
            activeScreen.hide();
        }
        MenuController.show(null);
    }

    void resetFocus() {
        focusedItem = null;
        focusIndex = 0;
        repaint();
    }

    void cancelLoading() {
        THJava.instance.handleCommand(6);
    }

    // the actions are the commands from 100 on: 13 is 113, back
    void sendAction(int action) {
        THJava.instance.handleCommand(100 + action);
    }

    // a list selection moved by other means than a key
    void forwardKey(int key) {
        repaint();
    }

    void showDetails() {
        PageLoader page = ScriptRunner.currentPage;
        if (page != null) {
            DialogHelper.show(new Choice(page.getTitle() == null ? "" : page.getTitle()),
                    new Choice(page.getUrl() == null ? "" : page.getUrl()), 1, 0, 0);
        }
    }

    // the page's links in a list; choosing one follows it
    void showList() {
        final Vector links = new Vector();
        Vector names = new Vector();
        for (int i = 0; i < targets.size(); i++) {
            Object w = targets.elementAt(i);
            // Only active sprites are listed, and links keeps the same order as names, so a chosen
            // index maps back to its widget.
            if (w instanceof Sprite && ((Sprite) w).type != 0) {
                links.addElement(w);
                names.addElement(new Choice(BitmapFont.decode(((Sprite) w).data)));
            }
        }
        if (names.isEmpty()) {
            return;
        }
        Choice[] items = new Choice[names.size()];
        names.copyInto(items);
        MenuScreen list = new MenuScreen(items, StringTable.get(41), 0, 148);
        list.payload = new SelectionHandler() {
            public void onSelect(int index, Object item) {
                focusedItem = (Widget) links.elementAt(index);
                showItem(focusedItem);
                click(focusedItem);
            }
        };
        list.show();
    }

    // AnimationTask mode 3: one step of a scroll animation
    void drawAt(int y) {
        scrollTo(scrollX, y);
    }

    void refresh() {
        repaint();
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        if (buffer == null) {
            fitToScreen();
        }
        g.setClip(0, 0, getWidth(), getHeight());
        // The buffer is placed at the page area. What the header shows is drawn over it later.
        g.drawImage(buffer, marginX, marginY, Graphics.TOP | Graphics.LEFT);
        if (backgroundOnly) {
            return;
        }
        try {
            Widget f = focusedItem;
            if (f != null && f.owner != null) {
                g.setColor(0xFF8000);
                // Page to screen: subtract the frame's and the page's scroll, add the margin, and
                // draw 2 pixels outside the widget.
                g.drawRect(f.left - f.owner.getScrollX() - scrollX + marginX - 2, f.top - f.owner.getScrollY() - scrollY + marginY - 2,
                        f.getWidth() + 3, f.getHeight() + 3);
            }
            if (THJava.fetchTask != null) {
                THJava.fetchTask.paint(g);
            }
            // Scroll bars take coordinates in the page area.
            g.translate(marginX, marginY);
            if (rightScrollBar != null) {
                rightScrollBar.paint(g);
            }
            if (bottomScrollBar != null) {
                bottomScrollBar.paint(g);
            }
            g.translate(-marginX, -marginY);
            if (THJava.instance.ticker != null) {
                THJava.instance.ticker.paint(g);
            }
            // Painted in this order, so a dialog lies over the menu and the soft-key bar over all.
            if (activeScreen instanceof MenuScreen) {
                ((MenuScreen) activeScreen).drawList(g);
            }
            if (MenuController.activeMenu != null) {
                MenuController.activeMenu.paint(g);
            }
            if (DialogHelper.current != null) {
                DialogHelper.current.paint(g);
            }
            MenuController bar = MenuController.bar;
            if (bar != null) {
                int y = MenuController.scrollY, w = getWidth();
                g.setColor(0x24476C);
                g.fillRect(0, y, w, MenuController.footerHeight);
                g.setColor(0xFFFFFF);
                g.setFont(MenuController.boldFont);
                if (bar.getLabel(0) != null) {
                    g.drawString(bar.getLabel(0).toString(), 2, y + 2, Graphics.TOP | Graphics.LEFT);
                }
                if (bar.getLabel(1) != null) {
                    g.drawString(bar.getLabel(1).toString(), w - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
                }
                AnimationTask.paintClock(g);
            }
        } catch (Exception e) {
        }
    }

    private int action(int keyCode) {
        try {
            return getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    // soft keys -6 and -7; a screen gets its own commands unless a menu lies over it
    private void softKey(int slot) {
        if (MenuController.bar == null) {
            return;
        }
        int cmd = MenuController.bar.getCommand(slot);
        if (activeScreen instanceof MenuScreen && MenuController.activeMenu == null) {
            ((MenuScreen) activeScreen).handleCommand(cmd);
        } else {
            THJava.instance.handleCommand(cmd);
        }
        repaint();
    }

    /**
     * A key goes to the first of: the soft keys, the dialog, the screen, the menu (a character as
     * its shortcut, other keys as game actions), the '#' shortcuts of AnimationTask, and the page.
     */
    public void keyPressed(int keyCode) {
        if (!ready) {
            return;
        }
        int action = action(keyCode);
        try {
            // Soft keys are checked by raw code, before any dialog, screen or menu sees the key.
            if (keyCode == -6 || keyCode == -7) {
                softKey(keyCode == -6 ? 0 : 1);
            } else if (DialogHelper.current != null) {
                DialogHelper.current.handleKey(action);
            } else if (activeScreen instanceof MenuScreen) {
                ((MenuScreen) activeScreen).handleKey(keyCode, true);
                repaint();
            } else if (MenuController.activeMenu != null) {
                // Positive codes are characters for shortcuts. Negative device keys go as their
                // game action.
                THJava.menuController.handle(keyCode > 0 ? keyCode : action, this);
            } else if (!AnimationTask.handleKey(keyCode)) {
                pageKey(keyCode, action);
            }
        } catch (Exception e) {
        }
    }

    protected void keyRepeated(int keyCode) {
        int action = action(keyCode);
        // Only directions repeat. A held FIRE clicks once.
        if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
            keyPressed(keyCode);
        }
    }

    // '5' switches the layout mode, UP/DOWN move the focus, LEFT/RIGHT scroll, FIRE acts
    private void pageKey(int keyCode, int action) {
        if (keyCode == KEY_NUM5) {
            setLayoutMode(layoutMode == 0 ? 2 : 0);
        } else if (action == UP || action == DOWN) {
            moveFocus(action == DOWN ? 1 : -1);
        } else if (action == LEFT || action == RIGHT) {
            // Half a screen per press: a 240-wide view scrolls 120.
            scrollTo(scrollX + (action == RIGHT ? viewWidth : -viewWidth) / 2, scrollY);
        } else if (action == FIRE && focusedItem != null) {
            click(focusedItem);
        }
    }

    // acts on a widget as a tap on its centre
    private void click(Widget w) {
        w.handleClick((w.left + w.right) >> 1, (w.top + w.bottom) >> 1);
        repaint();
    }

    /**
     * To the next focus target in paint order, when it lies within one scroll step of the screen;
     * otherwise the page scrolls one step. With no focus, the first target on the screen is taken.
     */
    private void moveFocus(int dir) {
        int n = targets.size(), i = targets.indexOf(focusedItem);
        // At least the bar height and at most 3/4 of the view. With a 300 view and scrollFactor 0
        // the step is the bar height.
        int step = Math.max(FetchTask.barHeight, Math.min(scrollFactor, viewportHeight * 3 / 4));
        Widget next = null;
        if (i < 0) {
            for (int k = 0; k < n && next == null; k++) {
                Widget w = (Widget) targets.elementAt(dir > 0 ? k : n - 1 - k);
                // A target's page y leaves out its frame's own scroll.
                int y = w.top - w.owner.getScrollY();
                if (y >= scrollY && y < scrollY + viewportHeight) {
                    next = w;
                }
            }
        } else if (i + dir >= 0 && i + dir < n) {
            next = (Widget) targets.elementAt(i + dir);
            int y = next.top - next.owner.getScrollY();
            // A target more than one step off the screen is not jumped to. The page scrolls a step
            // instead.
            if (y < scrollY - step || y > scrollY + viewportHeight + step) {
                next = null;
            }
        }
        if (next == null) {
            scrollTo(scrollX, scrollY + dir * step);
        } else {
            focusedItem = next;
            // an entry of a start-page tab in focus is the one the menu's Delete acts on
            TabItem.current = next instanceof TabItem && ((TabItem) next).entry != null ? (TabItem) next : null;
            showItem(next);
        }
    }

    // scrolls the page so that w is on the screen, and shows it as the focus
    private void showItem(Widget w) {
        int x = w.left - w.owner.getScrollX(), y = w.top - w.owner.getScrollY();
        int sx = scrollX, sy = scrollY;
        // A widget taller than the view is aligned to its top.
        if (y < sy || w.getHeight() > viewportHeight) {
            sy = y;
        } else if (y + w.getHeight() > sy + viewportHeight) {
            sy = y + w.getHeight() - viewportHeight;
        }
        // Horizontally the page moves only when the widget is not fully in view, and then to its
        // left edge.
        if (x < sx || x + w.getWidth() > sx + viewWidth) {
            sx = x;
        }
        cursorX = x - sx + marginX;
        cursorY = y - sy + marginY;
        if (locked) {
            pendingRedraw = 1;
        }
        if (sx != scrollX || sy != scrollY) {
            scrollTo(sx, sy);
        }
        focusIndex = targets.indexOf(w);
        repaint();
    }

    // the active widgets of frame f, in page order
    private void collect(ErrorInfo f) {
        for (int i = 0; i < f.children.size(); i++) {
            Widget w = (Widget) f.children.elementAt(i);
            if (w instanceof ErrorInfo) {
                collect((ErrorInfo) w);
            } else if (w.type != 0) {
                targets.addElement(w);
            }
        }
    }

    // offers a tap at page point x, y to the widgets of frame f, the last painted first
    private boolean tap(ErrorInfo f, int x, int y) {
        // The last child painted lies on top, so it is asked first.
        for (int i = f.children.size() - 1; i >= 0; i--) {
            Widget w = (Widget) f.children.elementAt(i);
            if (w instanceof ErrorInfo) {
                if (tap((ErrorInfo) w, x, y)) {
                    return true;
                }
            } else if (w.type != 0 && w.handleClick(x + f.getScrollX(), y + f.getScrollY())) {
                focusedItem = w;
                focusIndex = targets.indexOf(w);
                return true;
            }
        }
        return false;
    }

    /**
     * A press goes to the soft-key bar, the dialog (which takes it), the menu (closed by a press
     * outside the bar), and the page. A screen is pressed on release, as its drag ends there.
     */
    protected void pointerPressed(int x, int y) {
        if (!ready) {
            return;
        }
        touchMode = true;
        dragTarget = null;
        dragX = x;
        dragY = y;
        // The bar takes a press even while a dialog or screen is open.
        if (MenuController.bar != null && y >= MenuController.scrollY) {
            softKey(x < getWidth() / 2 ? 0 : 1);
        } else if (DialogHelper.current != null || activeScreen != null) {
            // A dialog or screen gets nothing on press. A screen acts on release.
            return;
        } else if (MenuController.activeMenu != null) {
            THJava.instance.handleCommand(2);
        } else {
            PageLoader page = ScriptRunner.currentPage;
            cursorX = x;
            cursorY = y;
            try {
                if (page != null && page.root != null) {
                    // Screen point to page point: remove the margin, add the scroll.
                    tap(page.root, x - marginX + scrollX, y - marginY + scrollY);
                }
            } catch (Exception e) {
            }
            repaint();
        }
    }

    // a drag moves the screen's list, the bar a press claimed, or else the page
    protected void pointerDragged(int x, int y) {
        if (!ready || DialogHelper.current != null || MenuController.activeMenu != null) {
            return;
        }
        if (activeScreen instanceof MenuScreen) {
            ((MenuScreen) activeScreen).handleDrag(x, y);
        } else if (dragTarget != null) {
            dragTarget.onDrag(x - marginX + scrollX, y - marginY + scrollY);
            repaint();
        } else {
            // The page moves against the finger: dragging up 10 pixels scrolls down 10.
            scrollTo(scrollX + dragX - x, scrollY + dragY - y);
        }
        // Each drag event is taken as a delta from the one before.
        dragX = x;
        dragY = y;
    }

    protected void pointerReleased(int x, int y) {
        dragTarget = null;
        // A release on the bar is left alone, as its press already went to the soft key.
        if (ready && activeScreen instanceof MenuScreen && DialogHelper.current == null
                && (MenuController.bar == null || y < MenuController.scrollY)) {
            ((MenuScreen) activeScreen).handlePress(x, y);
            repaint();
        }
    }
}
