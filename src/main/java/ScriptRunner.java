/*
 * Decodes a binary command stream from the server into a page model, and builds the local start
 * page. runScriptLoop reads one opcode byte at a time from the shared static StreamReader. Some
 * opcodes it handles inline; the rest go to handleOpcode (state, dialogs, storage) or
 * handleDrawOpcode (page nodes). Operands are seven-bit var-ints, and positions are placed
 * relative to currentPage.last, the frame that is open at the time. The frame stack is kept by
 * opcodes 28 and 29, and nodes are added to the PageLoader in currentPage. Tags meant for the
 * server collect in a local string and are sent from the loop's finally block. openReader must run
 * before the loop, and initFonts before any text node is sized, because fontSizes and the page
 * fonts start out null.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Almost all state is static, so the page being decoded, the fonts, the storage and the reader are
 * shared by every instance. The instance fields hold only per-loop data: the progress counters,
 * the layout stage, the connection count and the color palette.
 */
public final class ScriptRunner {

    /**
     * Created in the constructor. It is cleared at every page start (opcode 1), and receives
     * history pages, favorites and key/value entries from the stream.
     */
    public static Storage storage;
    /**
     * Every decoded node is added here. It is replaced by a fresh PageLoader on opcode 1 and by a
     * locally built one in enterPage.
     */
    public static PageLoader currentPage = null;
    /**
     * Holds the first content page left for the start page, but only outside compact mode and only
     * while previousPage is still null. The two scroll bars and the four offsets below are saved
     * with it in enterPage.
     */
    public static PageLoader previousPage = null;
    public static ScrollBar savedBottomScrollBar = null;
    public static ScrollBar savedRightScrollBar = null;
    static int savedOffsetX = 0;
    static int savedOffsetY = 0;
    static int savedCursorX = 0;
    static int savedCursorY = 0;
    /**
     * Opcode 82 appends "<FW ...>" width reports here. Nothing in this class empties or sends it.
     */
    public static StringBuffer outputBuffer = new StringBuffer();
    /**
     * The three system fonts serve only to measure character widths for opcode 82. They are
     * reloaded by each constructor call.
     */
    private static Font smallFont;
    private static Font mediumFont;
    private static Font largeFont;
    /**
     * Set when a page starts or the start page is built. Progress updates in the loop run only
     * while it is true and a page exists.
     */
    public boolean running = false;
    public boolean waitingForInput = false;
    /**
     * Reset to false whenever an early relayout runs, in the loop or in opcode 12.
     */
    static boolean stopRequested = false;
    public static Graphics graphics = null;
    /**
     * Computed once at class load. It is 1 only when bit 16 of InputState.flags is clear and
     * BitmapFont reports support, and it is passed as the third argument of every BitmapFont built
     * here. Opcode 2 drops it to 0 and sets bit 16 when font storage runs out.
     */
    private static int lowMemoryMode = (InputState.flags & 16) == 0 && BitmapFont.isSupported(THJava.instance) ? 1 : 0;
    public static BitmapFont currentFont;
    private static BitmapFont smallPageFont;
    public static BitmapFont mediumPageFont;
    public static BitmapFont largePageFont;
    public static BitmapFont scaledPageFont;
    public static Level smallFontLevel;
    public static Level mediumFontLevel;
    public static Level largeFontLevel;
    /**
     * Holds three sizes, for small, medium and large. Opcode 19 compares incoming sizes against
     * entries 2 and 1, and initFonts fills the array before building any page font.
     */
    public static int[] fontSizes;
    /**
     * The single stream all readVarIntFromStream and readVarLong calls pull from. openReader
     * replaces it.
     */
    private static StreamReader reader = null;
    /**
     * Only opcode 44 advances it. It is the value runScriptLoop returns, and the numerator of the
     * progress percentage.
     */
    static long tickCount = 0L;
    long lastProgressTick = 0L;
    int retries = 0;
    /**
     * The number of ticks between progress updates. Opcode 1 sets it to the expected page length
     * divided by 50.
     */
    private int progressStep = 1;
    /**
     * Set together with updateUrl by opcode 37. isUpdateAvailable compares this against
     * appVersionString.
     */
    private static String offeredVersion = null;
    private static String updateUrl = null;
    /**
     * needReload is set after a stored page arrives (opcodes 68/69), and needRestart after new
     * font data (opcode 2). The next opcode 3 consumes both; opcode 90 reloads fonts while
     * needRestart is still set.
     */
    private static boolean needReload = false;
    private static boolean needRestart = false;
    public static String lastUrl = "";
    public static String lastSentMessage = "";
    /**
     * Counts the colors added since the last page start or start page. When the count reaches two,
     * that color becomes defaultColor.
     */
    private static int colorIndex = 0;
    public static int defaultColor = 0xFFFFFF;
    /**
     * Stage 0 counts messages toward the early relayout. Stage 1 means that relayout has happened
     * through the message count. Stage 2 means the first image data (opcode 12) triggered it, and
     * it is not repeated.
     */
    int earlyLayoutStage = 0;
    /**
     * The URL of the page being left, captured when a new page starts or the start page opens.
     * enterPage copies it onto the start page.
     */
    private static String pendingUrl = null;
    /**
     * The canvas layout mode saved by enterPage. Opcode 28 uses it to restore mode 2 when the next
     * root frame arrives.
     */
    static byte lastRenderMode = 0;
    public static byte currentTab = 2;
    static String platformUrl = null;
    /**
     * Read from the application descriptor at class load, and parsed as "major.minor" by
     * isUpdateAvailable.
     */
    static String appVersionString = THJava.instance.getAppProperty("MIDlet-Version");
    private static String lastTitleText = null;
    /**
     * Identifies the device data record set. It is loaded from record 1 of the store, or from the
     * 4-byte prefix of an opcode 81 request, and is written into the "<DD ...>" tag.
     */
    static int deviceDataId = 0;
    /**
     * Passed to MenuState.isStale in several places. The loop and several dialogs stop or stay
     * quiet once it is judged stale.
     */
    static long startTime = 0L;
    /**
     * The per-run color palette for opcode 18, indexed in order of arrival. It is emptied in the
     * loop's finally block, so indexes never carry over to the next run.
     */
    private Vector cachedColors;
    /**
     * Incremented by opcode 11 and decremented by opcode 41. If it is still nonzero when the loop
     * ends, the reader's unpack mode is closed there.
     */
    private int connectionCount;
    /**
     * saveClip fills these and restoreClip writes them back, so the two calls must be paired on
     * the same graphics.
     */
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;

    public static int getLowMemoryMode() {
        return lowMemoryMode;
    }

    /**
     * The page fonts load here only when THJava reports every token present for the current
     * coverage mode. Otherwise they stay null until ensureFontsLoaded runs them in enterPage.
     */
    public ScriptRunner() {
        this.connectionCount = 0;
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        storage = new Storage();
        if (THJava.allTokensPresent(InputState.coverageMode)) {
            initFonts();
        }

        // Paints immediately when the canvas has no buffer yet. Later code reads the buffer's
        // width and height without checking for null.
        if (THJava.canvas.getBuffer() == null) {
            THJava.repaintNow();
        }

        // The palette starts empty, and trimToSize keeps its initial capacity from holding memory
        // on the device.
        this.cachedColors = new Vector();
        this.cachedColors.trimToSize();
    }

    /**
     * Measures the cached page font for a size class: 0 is small, 1 is medium, and any other value
     * is large.
     */
    static int getFontHeight(int size) {
        return selectFont(size, false).getHeight();
    }

    /**
     * When bold is set, it builds a fresh bold BitmapFont under the Util lock on every call.
     * Otherwise it returns one of the three cached page fonts, which are null until initFonts has
     * run.
     */
    static BitmapFont selectFont(int size, boolean bold) {
        BitmapFont font;
        if (bold) {
            Util.acquireLock();
            font = new BitmapFont(size, 1, lowMemoryMode);
            Util.releaseLock();
        } else {
            font = size == 0 ? smallPageFont : (size == 1 ? mediumPageFont : largePageFont);
        }

        return font;
    }

    public static void setGraphics(Graphics graphics) {
        ScriptRunner.graphics = graphics;
    }

    /**
     * True only after opcode 91 with type 99 has marked the current page loaded.
     */
    public static boolean isJobActive() {
        return currentPage != null && currentPage.loaded;
    }

    /**
     * Empties the reader's buffer. While the session still reports open connections, it also
     * switches the reader back to direct reading.
     */
    public static void releaseReader() {
        if (reader != null) {
            reader.resetBuffer();
            if (THJava.session.connectionCount != 0) {
                reader.readDirect();
            }
        }

    }

    /**
     * Replaces the shared reader that every var-int helper and runScriptLoop read from. The stream
     * must be set before the loop starts.
     */
    public static StreamReader openReader(InputStream stream) {
        reader = new StreamReader(stream);
        return reader;
    }

    /**
     * Builds a "<XY,x,y,left,top,0>" tag from the root frame's scroll plus the canvas scroll, and
     * returns "" when no page or root frame exists.
     */
    public static final String buildPositionTag() {
        ErrorInfo root;
        if (currentPage != null && (root = currentPage.root) != null) {
            int x = root.getScrollX() + THJava.canvas.scrollX;
            int y;
            // The tool bar height is taken out of y, and y is clamped at zero. For example, root
            // scroll 5, canvas scroll 10 and bar 20 give -5, which becomes 0.
            if ((y = root.getScrollY() + THJava.canvas.scrollY - FetchTask.barHeight) < 0) {
                y = 0;
            }

            return new StringBuffer().append("<XY,").append(x).append(",").append(y).append(",").append(root.left).append(",").append(root.top).append(",0>\r\n").toString();
        } else {
            return "";
        }
    }

    /**
     * Reads a count, then for each entry a tag, a key and an optional value. table[0] holds the
     * keys and table[1] the values, with a null value when its length is 0. The method returns
     * null, not an empty table, when the count is 0.
     */
    private static byte[][][] readBinaryTable(StreamReader source) {
        byte[][][] table = null;
        int count;
        if ((count = readVarInt(source)) > 0) {
            table = new byte[2][][];
            table[0] = new byte[count][];
            table[1] = new byte[count][];

            for (int i = 0; i < count; ++i) {
                int tag = readVarInt(source);
                int keyLength = readVarInt(source);
                // The tag is stored as the first byte of the key array. For example, tag 3 with a
                // 2-byte key gives the array {3, k0, k1}.
                table[0][i] = new byte[keyLength + 1];
                table[0][i][0] = (byte) tag;
                source.readRange(table[0][i], 1, keyLength);
                int valueLength;
                if ((valueLength = readVarInt(source)) > 0) {
                    table[1][i] = new byte[valueLength];
                    source.readFully(table[1][i]);
                } else {
                    table[1][i] = null;
                }
            }
        }

        return table;
    }

    // Seven bits per byte, most significant first; a set high bit marks the last byte.
    final static int readVarInt(StreamReader source) {
        int value = 0;

        byte current;
        do {
            current = source.readByte();
            // Example: bytes 0x01 then 0x85 give (1 << 7) | 5 = 133. The value is not
            // range-checked, so bits shifted past the top of the int are lost.
            value = value << 7 | current & 127;
        } while ((current & 128) == 0);

        return value;
    }

    /**
     * The same var-int decoding as readVarInt, but always reading from the shared static reader.
     */
    private static int readVarIntFromStream() {
        int value = 0;

        byte current;
        do {
            current = reader.readByte();
            value = value << 7 | current & 127;
        } while ((current & 128) == 0);

        return value;
    }

    /**
     * The same encoding accumulated into a long. It is used for image ids, and to skip opcode 39's
     * operand.
     */
    private static long readVarLong() {
        long value = 0L;

        byte current;
        do {
            current = reader.readByte();
            value = value << 7 | current & 127;
        } while ((current & 128) == 0);

        return value;
    }

    /**
     * Forces coverage mode 1 and saves it, drops every loaded bitmap font and reloads the size
     * table. It then sends the current document state, so the server can resend content under the
     * new font settings.
     */
    public static void restartSession() {
        InputState.coverageMode = 1;
        InputState.save();
        BitmapFont.unloadAll();
        fontSizes = BitmapFont.getSizes();
        releaseReader();
        THJava.sendTagged(THJava.buildDocumentState());
    }

    /**
     * When BitmapFont reports the pack present for this font set, every collection entry with a
     * matching id and type 0 is switched to type 1. The font pack listeners are notified once for
     * each change.
     */
    private static void markPackInstalled(int fontSet, byte packId) {
        if (BitmapFont.hasPack(packId, fontSet)) {
            for (int i = 0; i < Storage.collections.size(); ++i) {
                ListItem item;
                if ((item = (ListItem) Storage.collections.elementAt(i)).id == packId && item.type == 0) {
                    item.type = 1;
                    Storage.fontPacksChanged();
                }
            }
        }

    }

    /**
     * Runs until a byte of -1 is read or startTime turns stale. Returns earlier when a handler
     * reports true, or on opcode 97 or a non-IO exception. The return value is always tickCount.
     * Whichever way it ends, the finally block flushes the collected tags, closes any open unpack,
     * and either opens the start page or makes sure the page has a root frame and a background.
     */
    public final long runScriptLoop() {
        this.waitingForInput = false;
        // Counts messages only while earlyLayoutStage is 0, to decide when to lay out a partly
        // received page.
        int messageCount = 0;
        // Stays -1 until opcode 91 sets it. Opcode 3 files the page into history only while it is
        // negative, and copies it to pageKind only when it is 2, 7 or 8.
        int pageType = -1;
        byte opcode = 0;
        // Tags for the server collect here and are sent in the finally block. Opcode 81 prepends,
        // opcode 77 appends, and opcode 75 moves them into THJava.pendingMessage instead.
        String outgoing = "";
        // When set, the finally block opens the start page on currentTab in place of patching the
        // current page.
        boolean startPagePending = false;
        boolean outOfMemory = false;
        // Fields from opcodes 4 and 6 are created only after an opcode 1 in this same run.
        boolean pageStarted = false;

        try {
            long startedAt = Util.nowMillis();
            // Opcode 28 sets this to (id + 1) << 16, so id 2 gives 196608. Each nested frame from
            // opcode 29 takes the next value.
            int frameId = 0;

            // Because readByte yields a signed byte, the value 0xFF also reads as -1 and ends the
            // loop.
            while ((opcode = reader.readByte()) != -1 && !MenuState.isStale(startTime)) {
                // With progressStep 0, which happens when the expected length is under 50, this
                // runs on every message.
                if (this.running && currentPage != null && tickCount - this.lastProgressTick >= this.progressStep) {
                    this.updateProgress();
                }

                if (this.earlyLayoutStage == 0) {
                    ++messageCount;
                    long elapsed = Util.nowMillis() - startedAt;
                    // The thresholds are 400 messages at any speed, 100 after 8 s, or 50 after 16
                    // s. For example, 120 messages arriving over 9 s trigger it.
                    if (messageCount >= 400 || messageCount >= 100 && elapsed > 8000L || messageCount >= 50 && elapsed > 16000L) {
                        // The first layout of a partial page happens only if the canvas has not
                        // rendered yet. The canvas stays locked unless the layout mode is 0.
                        if (!THJava.canvas.rendered) {
                            THJava.canvas.setLocked(true);
                            THJava.canvas.relayout();
                            if (THJava.canvas.layoutMode == 0) {
                                THJava.canvas.setLocked(false);
                            }

                            stopRequested = false;
                        }

                        this.earlyLayoutStage = 1;
                    }
                }

                switch (opcode) {
                    case 0:
                    case 2:
                    case 11:
                    case 17:
                    case 21:
                    case 30:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 44:
                    case 50:
                    case 68:
                    case 69:
                    case 70:
                    case 72:
                    case 73:
                    case 76:
                    case 82:
                    case 85:
                    case 87:
                    case 88:
                    case 92:
                    case 95:
                    case 98:
                    case 103:
                    case 104:
                        // A true result ends the loop at once. The finally block still runs.
                        if (this.handleOpcode(opcode)) {
                            return tickCount;
                        }
                        break;
                    // Starts a new page. It resets the canvas, menus, overlays and storage, and
                    // builds an empty PageLoader whose expected length drives the progress bar.
                    case 1: {
                        THJava.sysInfo = null;
                        pageStarted = true;
                        if (!ProgressBar.loading) {
                            THJava.instance.onTimerTick();
                        }

                        if (THJava.useCompactMode) {
                            OverlayNode.createOverlay();
                        }

                        THJava.clearRootPage();
                        CanvasView.scrollOffset = FetchTask.barHeight;
                        THJava.canvas.loading = true;
                        this.running = true;
                        THJava.currentMode = 0;
                        THJava.modeSub = 0;
                        // Shows the last requested URL in the fetch bar while the page loads.
                        if (THJava.fetchTask != null && lastUrl != null && !"".equals(lastUrl)) {
                            THJava.fetchTask.setText(lastUrl);
                        }

                        CanvasView.focusIndex = 0;
                        CanvasView.focusedItem = null;
                        MenuController.bar.set(StringTable.get(27), 6, 1);
                        THJava.canvas.repaint();

                        // Waits at most 20 × 50 ms, or one second, for a paint in progress to
                        // finish before the page state is torn down.
                        for (int wait = 0; wait < 20 && THJava.canvas.isRendering(); ++wait) {
                            Thread.sleep(50L);
                        }

                        if (THJava.canvas.layoutMode == 2) {
                            THJava.canvas.setLocked(true);
                        }

                        ConfigState.activeField = null;
                        if (CanvasView.activeScreen != null && CanvasView.activeScreen instanceof MenuScreen && !((MenuScreen) CanvasView.activeScreen).headerMode) {
                            CanvasView.menuOpen = false;
                            CanvasView.activeScreen.hide();
                        }

                        // The start page built by enterPage drops its address field and tab state
                        // here. A server page keeps its URL in pendingUrl instead.
                        if (THJava.liteMode) {
                            TabItem.current = null;
                            NetworkState.current = null;
                            NetworkState.addressField = null;
                            THJava.liteMode = false;
                        } else if (currentPage != null) {
                            pendingUrl = currentPage.getUrl();
                        }

                        DialogHelper.closeAll();
                        THJava.updateSoftKeys();
                        // Clears storage and runs gc before the new PageLoader is allocated, to
                        // give it room on small heaps.
                        storage.clear();
                        colorIndex = 0;
                        System.gc();
                        currentPage = null;
                        if (!THJava.useCompactMode) {
                            previousPage = null;
                        }

                        CanvasView.rightScrollBar = null;
                        CanvasView.bottomScrollBar = null;
                        // Of the three var-ints, only the second is kept, as the page's
                        // expectedLength.
                        readVarIntFromStream();
                        int expectedSize = readVarIntFromStream();
                        readVarIntFromStream();
                        currentPage = new PageLoader((byte) 0);
                        if (THJava.canvas.layoutMode == 0) {
                            InputState.options |= 16;
                        }

                        if (THJava.keepHistory) {
                            currentPage.replyLength = MenuState.lastLength;
                        }

                        currentPage.expectedLength = expectedSize;
                        // For example, an expected length of 10000 gives one progress update every
                        // 200 ticks.
                        this.progressStep = expectedSize / 50;
                        CanvasView.pageWidth = THJava.canvas.screenWidth;
                        this.earlyLayoutStage = 0;
                        CanvasView.rebuildLayout();
                        MenuState.finished = true;
                        THJava.canvas.resetScroll();
                        ConfigState.activeField = null;
                        CanvasView.focusedItem = null;
                        break;
                    }
                    // Ends a page. It receives the URL, the title (or the URL again when the title
                    // length is 0), the link table and the page data. These are attached to
                    // currentPage and, when pageType is still negative, filed into history with
                    // lastUrl as the referring address.
                    case 3: {
                        // A pending reload saves storage and input state first. Either flag
                        // rebuilds the fetch bar and clears both flags.
                        if (needReload || needRestart) {
                            if (needReload) {
                                InputState.dirty = true;
                                storage.save();
                                InputState.save();
                            }

                            needReload = false;
                            needRestart = false;
                            THJava.fetchTask = new FetchTask(THJava.canvas.screenWidth);
                            CanvasView canvas = THJava.canvas;
                            CanvasView.scrollOffset = FetchTask.barHeight - (-canvas.originY + canvas.scrollY);
                            ProgressBar.captionWidth = 0;
                            // On the start page the same fields are read only to keep the stream
                            // aligned, and are not kept. Then the start page is opened again and
                            // this case ends early.
                            if (THJava.liteMode) {
                                byte[] skippedUrl = new byte[readVarIntFromStream()];
                                reader.readFully(skippedUrl);
                                byte[] skippedTitle = new byte[readVarIntFromStream()];
                                reader.readFully(skippedTitle);
                                readBinaryTable(reader);
                                int skippedLength;
                                if ((skippedLength = readVarIntFromStream()) > 0) {
                                    byte[] skippedData = new byte[skippedLength];
                                    reader.readFully(skippedData);
                                }

                                startPagePending = true;
                                if (currentPage != null) {
                                    currentPage.paintRegion(-canvas.originX, -canvas.originY, canvas.viewWidth, canvas.viewportHeight);
                                }

                                if (!THJava.useCompactMode) {
                                    previousPage = null;
                                    savedBottomScrollBar = null;
                                    savedRightScrollBar = null;
                                }
                                break;
                            }
                        }

                        byte[] urlBytes = new byte[readVarIntFromStream()];
                        reader.readFully(urlBytes);
                        if (currentPage != null) {
                            currentPage.setUrl(BitmapFont.decode(urlBytes));
                        }

                        int titleLength;
                        byte[] titleBytes;
                        // A zero title length reuses the URL bytes as the title.
                        if ((titleLength = readVarIntFromStream()) > 0) {
                            titleBytes = new byte[titleLength];
                            reader.readFully(titleBytes);
                        } else {
                            titleBytes = urlBytes;
                        }

                        if (currentPage != null) {
                            if (pageType == 2 || pageType == 7 || pageType == 8) {
                                currentPage.pageKind = (byte) pageType;
                            }

                            currentPage.setTitle(BitmapFont.decode(titleBytes));
                        }

                        byte[][][] links = readBinaryTable(reader);
                        int dataLength = readVarIntFromStream();
                        byte[] pageData = null;
                        if (dataLength > 0) {
                            pageData = new byte[dataLength];
                            reader.readFully(pageData);
                        }

                        if (currentPage != null) {
                            currentPage.pageData = pageData;
                        }

                        // Only pages with no type from opcode 91 are added to history.
                        if (pageType < 0) {
                            storage.addPage(BitmapFont.decode(titleBytes), BitmapFont.decode(urlBytes), lastUrl, pageData, links);
                        }

                        if (THJava.fetchTask != null) {
                            THJava.fetchTask.setText("");
                        }
                        break;
                    }
                    // Opcode 4 is a text field; opcode 6 also carries a checked flag, and its
                    // length counts 2 extra bytes that are skipped afterwards.
                    case 4:
                    case 6: {
                        int extra = 0;
                        int style = 0;
                        int checkedFlag = 0;
                        if (opcode == 6) {
                            extra = 2;
                        }

                        // Halves each coordinate, rounding up: 7 becomes 4. y also gains the tool
                        // bar height when the open frame is at depth 0, so content sits below the
                        // bar.
                        int x = currentPage.last.left + (readVarIntFromStream() + 1 >> 1);
                        int y = currentPage.last.top + (readVarIntFromStream() + 1 >> 1) + (currentPage.last.depth == 0 ? FetchTask.barHeight : 0);
                        int width = readVarIntFromStream() + 1 >> 1;
                        int height = readVarIntFromStream() + 1 >> 1;
                        if (opcode == 6) {
                            style = readVarIntFromStream();
                        }

                        if (opcode == 4) {
                            readVarIntFromStream();
                            style = readVarIntFromStream();
                        } else {
                            checkedFlag = readVarIntFromStream();
                        }

                        int length;
                        // A length below the extra count skips the field entirely, text and table
                        // included. Opcode 6 still skips its 2 trailing bytes.
                        if ((length = readVarIntFromStream()) >= extra) {
                            byte[] text = new byte[length - extra];
                            reader.readRange(text, 0, length - extra);
                            readBinaryTable(reader);
                            if (pageStarted) {
                                ConfigState field;
                                if (opcode == 4) {
                                    field = new ConfigState(x, y, width, height, 4, text, currentPage.last, style);
                                } else {
                                    field = new ConfigState(x, y, width, height, 4, text, currentPage.last, style);
                                }

                                if (opcode == 6) {
                                    field.multiline = true;
                                    field.selected = checkedFlag == 1;
                                }

                                currentPage.addNode(field);
                            }
                        }

                        if (opcode == 6) {
                            reader.skip(2);
                        }
                        break;
                    }
                    case 5:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 18:
                    case 19:
                    case 20:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 86:
                    case 89:
                    case 93:
                    case 94:
                        // A true result ends the loop, the same as for handleOpcode.
                        if (this.handleDrawOpcode(opcode)) {
                            return tickCount;
                        }
                        break;
                    // Opens a frame by id. Parent ids of 5000 and above mark a fixed frame; for
                    // example, 5003 gives fixed parent 3. Parent 0 makes it the page root, sized
                    // to the canvas buffer.
                    case 28: {
                        int id = readVarIntFromStream();
                        int x = readVarIntFromStream() + 1 >> 1;
                        int y = readVarIntFromStream() + 1 >> 1;
                        int width = readVarIntFromStream() + 1 >> 1;
                        int height = readVarIntFromStream() + 1 >> 1;
                        int contentWidth = readVarIntFromStream() + 1 >> 1;
                        int contentHeight = readVarIntFromStream() + 1 >> 1;
                        int parentId = readVarIntFromStream();
                        int fixed = 0;
                        if (parentId >= 5000) {
                            fixed = 1;
                            parentId -= 5000;
                        }

                        frameId = id + 1 << 16;
                        if (parentId == 0) {
                            if (THJava.listVisible) {
                                MenuController.show(null);
                                MenuController.bar.set(StringTable.get(19), 1, 0);
                            }

                            THJava.prepareView();
                            // The root's content height grows by the tool bar height, because
                            // every depth-0 child is shifted down by that amount.
                            contentHeight += FetchTask.barHeight;
                            currentPage.pageWidth = contentWidth;
                            currentPage.pageHeight = contentHeight;
                            THJava.canvas.fitToScreen();
                            width = THJava.canvas.getBuffer().getWidth();
                            height = THJava.canvas.getBuffer().getHeight();
                            if (lastRenderMode != 0) {
                                THJava.canvas.setLayoutMode(2);
                                lastRenderMode = 0;
                            }

                            if (currentPage != null) {
                                currentPage.toggleSidebar();
                            }
                        } else {
                            // A child frame's position is made absolute from its parent's. An
                            // unknown parent leaves the position as sent.
                            ErrorInfo parent;
                            if ((parent = currentPage.nodeAt(parentId)) != null) {
                                x += parent.left;
                                y += parent.top + (parent.depth == 0 ? FetchTask.barHeight : 0);
                            }
                        }

                        ErrorInfo frame;
                        (frame = new ErrorInfo(id, x, y, width, height, contentWidth, contentHeight, parentId)).type = 1;
                        frame.fixed = (byte) fixed;
                        currentPage.addNode(frame);
                        break;
                    }
                    // An operand of 0 closes the open frame and returns to its parent. Any other
                    // value opens a nested frame as a child of the current one, positioned
                    // relative to it.
                    case 29: {
                        if (readVarIntFromStream() == 0) {
                            currentPage.last = currentPage.last.getParent();
                            break;
                        }

                        int x = currentPage.last.left + (readVarIntFromStream() + 1 >> 1);
                        int y = currentPage.last.top + (readVarIntFromStream() + 1 >> 1) + (currentPage.last.depth == 0 ? FetchTask.barHeight : 0);
                        int width = readVarIntFromStream() + 1 >> 1;
                        int height = readVarIntFromStream() + 1 >> 1;
                        int contentWidth = readVarIntFromStream() + 1 >> 1;
                        int contentHeight = readVarIntFromStream() + 1 >> 1;
                        ErrorInfo frame;
                        (frame = new ErrorInfo(frameId++, x, y, width, height, contentWidth, contentHeight, currentPage.last.depth + 1)).type = 1;
                        // The frame is registered as both a child and a sub-frame, and becomes
                        // last. Everything that follows is placed relative to it until a matching
                        // close.
                        currentPage.last.addChild(frame);
                        currentPage.last.addSubFrame(frame);
                        frame.setParent(currentPage.last);
                        currentPage.last = frame;
                        break;
                    }
                    // Scrolls the page, but only to a point inside the root's content. y is capped
                    // so the viewport never passes the bottom: content 1000 and viewport 300 turn
                    // a request for 900 into 700.
                    case 31: {
                        int x = readVarIntFromStream() + 1 >> 1;
                        int y = readVarIntFromStream() + 1 >> 1;
                        if (currentPage.root != null && x <= currentPage.root.contentWidth && y <= currentPage.root.contentHeight) {
                            if (y > currentPage.root.contentHeight - THJava.canvas.viewportHeight) {
                                y = currentPage.root.contentHeight - THJava.canvas.viewportHeight;
                            }

                            THJava.canvas.scrollTo(x, y);
                        }
                        break;
                    }
                    // Asks for a new session. The URL comes from the stream when present, else
                    // from the current page, else from lastUrl, and is queued as pending tags.
                    case 36:
                        if (THJava.session != null) {
                            int length = -1;
                            byte[] urlBytes = null;

                            try {
                                // A failed read is swallowed, so the fallback URLs are used.
                                if ((length = readVarIntFromStream()) > 0) {
                                    urlBytes = new byte[length];
                                    reader.readFully(urlBytes);
                                }
                            } catch (Exception e) {
                            }

                            String url = "";
                            if (length > 0) {
                                url = BitmapFont.decode(urlBytes);
                            } else if (currentPage != null) {
                                url = currentPage.getUrl();
                            }

                            if (url == null) {
                                url = lastUrl;
                            }

                            MenuState.pendingTags = MenuState.wrapUrl(url);
                            MenuState.sessionStarted = false;
                            THJava.errorCode = 2;
                            // While a send is in progress and no usable URL of more than 3 bytes
                            // came with the message, a dialog appears instead of an immediate
                            // restart.
                            if (MenuState.sending && (urlBytes == null || urlBytes.length <= 3)) {
                                DialogHelper.show(StringTable.get(118), StringTable.get(126), StringTable.get(19), 118, StringTable.get(20), 120).closable = false;
                            } else {
                                THJava.restartSession();
                            }
                        }
                        break;
                    // Four operands are discarded. Only action 1 opens the URL, through the
                    // platform, and an alert reports any failure.
                    case 42: {
                        int action = readVarIntFromStream();
                        readVarIntFromStream();
                        readVarIntFromStream();
                        readVarIntFromStream();
                        readVarIntFromStream();
                        byte[] urlBytes = new byte[readVarIntFromStream()];
                        reader.readFully(urlBytes);
                        String url = BitmapFont.decode(urlBytes);
                        if (action == 1) {
                            try {
                                THJava.instance.platformRequest(url);
                            } catch (Exception e) {
                                MenuState.showAlert(StringTable.get(51), new Choice(new StringBuffer().append("Failed to open media url = ").append(url).toString()));
                            }
                        }
                        break;
                    }
                    // Adds a favorite. An empty title falls back to the page title, or "".
                    case 43: {
                        byte[] urlBytes = null;
                        int urlLength;
                        if ((urlLength = readVarIntFromStream()) > 0) {
                            urlBytes = new byte[urlLength];
                            reader.readFully(urlBytes);
                        }

                        int titleLength;
                        String title;
                        if ((titleLength = readVarIntFromStream()) > 0) {
                            byte[] titleBytes = new byte[titleLength];
                            reader.readFully(titleBytes);
                            title = BitmapFont.decode(titleBytes);
                        } else if ((title = currentPage.getTitle()) == null) {
                            title = "";
                        }

                        // Titles over 25 characters keep 22 of them plus "..."; a 30-character
                        // title becomes 25 characters.
                        if (title.length() > 25) {
                            title = new StringBuffer().append(title.substring(0, 22)).append("...").toString();
                        }

                        storage.addFavorite(title, BitmapFont.decode(urlBytes));
                        break;
                    }
                    // Five var-ints and a length-prefixed block are read only to keep the stream
                    // aligned.
                    case 47: {
                        readVarIntFromStream();
                        readVarIntFromStream();
                        readVarIntFromStream();
                        readVarIntFromStream();
                        readVarIntFromStream();
                        int length;
                        if ((length = readVarIntFromStream()) >= 0) {
                            byte[] skipped = new byte[length];
                            reader.readFully(skipped);
                        }
                        break;
                    }
                    // Builds a ShapeNode from three points relative to the open frame. The tool
                    // bar offset reaches the third point's y through the separate offset argument.
                    case 71: {
                        int x1 = currentPage.last.left + (readVarIntFromStream() + 1 >> 1);
                        int y1 = currentPage.last.top + (readVarIntFromStream() + 1 >> 1) + (currentPage.last.depth == 0 ? FetchTask.barHeight : 0);
                        int x2 = currentPage.last.left + (readVarIntFromStream() + 1 >> 1);
                        int y2 = currentPage.last.top + (readVarIntFromStream() + 1 >> 1) + (currentPage.last.depth == 0 ? FetchTask.barHeight : 0);
                        int x3 = currentPage.last.left + (readVarIntFromStream() + 1 >> 1);
                        int y3 = currentPage.last.top + (readVarIntFromStream() + 1 >> 1);
                        int offset = currentPage.last.depth == 0 ? FetchTask.barHeight : 0;
                        ShapeNode shape = new ShapeNode(x1, y1, x2, y2, x3, y3 + offset, currentPage.last);
                        currentPage.addNode(shape);
                        break;
                    }
                    // Builds an input field with a button. Unlike most cases, the coordinates are
                    // halved by truncation. Nothing is created when the action length is 0.
                    case 74: {
                        int x = currentPage.last.left + (readVarIntFromStream() >> 1);
                        int y = currentPage.last.top + (readVarIntFromStream() >> 1) + (currentPage.last.depth == 0 ? FetchTask.barHeight : 0);
                        int width = readVarIntFromStream() >> 1;
                        int height = readVarIntFromStream() >> 1;
                        int actionLength;
                        if ((actionLength = readVarIntFromStream()) > 0) {
                            byte[] action = new byte[actionLength];
                            reader.readFully(action);
                            int labelLength = readVarIntFromStream();
                            byte[] label = null;
                            if (labelLength > 0) {
                                label = new byte[labelLength];
                                reader.readFully(label);
                            }

                            ShapeNode frame = new ShapeNode(x, y, width, height, currentPage.last);
                            // The field takes 60% of the width and the button the rest, less a
                            // 1-pixel gap. A width of 100 gives a field of 60 and a button at x +
                            // 61 that is 39 wide.
                            int fieldWidth = width * 60 / 100;
                            if (label == null) {
                                label = "".getBytes();
                            }

                            ConfigState field;
                            (field = new ConfigState(x, y, fieldWidth, height, 4, label, currentPage.last, 0)).embedded = true;
                            TextButton button = new TextButton(x + fieldWidth + 1, y, width - (fieldWidth + 1), height, action, currentPage.last);
                            currentPage.addNode(frame);
                            currentPage.addNode(field);
                            currentPage.addNode(button);
                        }
                        break;
                    }
                    // Shows a message dialog unless the session is stale. Any menu screen is
                    // hidden first.
                    case 75: {
                        byte[] message = new byte[readVarIntFromStream()];
                        reader.readFully(message);
                        if (!MenuState.isStale(startTime)) {
                            if (CanvasView.activeScreen != null) {
                                CanvasView.menuOpen = false;
                                CanvasView.activeScreen.hide();
                            }

                            // Tags gathered so far are moved in front of THJava.pendingMessage, so
                            // the finally block does not send them now.
                            if (outgoing.length() > 0) {
                                THJava.pendingMessage = new StringBuffer().append(outgoing).append(THJava.pendingMessage).toString();
                                outgoing = "";
                            }

                            DialogHelper.show(new Choice(""), new Choice(message), StringTable.get(149), 135, StringTable.get(18), 20).show();
                        }
                        break;
                    }
                    // Subtype 1 loads a string table. Any other subtype sets the language id and
                    // reads a '|' separated list of languages.
                    case 77: {
                        if (readVarIntFromStream() == 1) {
                            int version = readVarIntFromStream();
                            byte languageId = (byte) readVarIntFromStream();
                            byte[] table = new byte[readVarIntFromStream()];
                            reader.readFully(table);
                            StringTable.load(table, version, languageId);
                            // A fresh table with no page yet, but with unsaved input or stored
                            // favorites, leads to the start page after the loop.
                            if (currentPage == null && (InputState.dirty || storage.favorites.size() != 0)) {
                                startPagePending = true;
                            }

                            // With no language list known, a "<LN ...>" request for it is queued.
                            if (Storage.languages.size() == 0) {
                                outgoing = new StringBuffer().append(outgoing).append("<LN 0 10 ").append(Storage.languageId).append(">\r\n").toString();
                            }
                            break;
                        }

                        Storage.languageId = (byte) readVarIntFromStream();
                        readVarIntFromStream();
                        byte[] list = new byte[readVarIntFromStream()];
                        reader.readFully(list);
                        Vector parts;
                        int count = (parts = THJava.splitString(BitmapFont.decode(list), "|")).size();

                        try {
                            Storage.languages.removeAllElements();

                            // The list is read in groups of four: title, id, version and flags. A
                            // malformed number stops parsing, keeps the entries read so far, and
                            // still notifies the listeners.
                            for (int i = 0; i < count; i += 4) {
                                ListItem item;
                                (item = new ListItem()).title = parts.elementAt(i).toString();
                                item.id = Integer.valueOf(parts.elementAt(i + 1).toString()).byteValue();
                                item.version = Integer.valueOf(parts.elementAt(i + 2).toString()).byteValue();
                                item.flags = Integer.valueOf(parts.elementAt(i + 3).toString()).byteValue();
                                // A newer version of the selected language clears bit 4 of
                                // InputState.flags.
                                if (StringTable.selectedId == item.id && StringTable.version < item.version) {
                                    InputState.flags &= ~4;
                                }

                                Storage.languages.addElement(item);
                            }
                        } catch (Exception e) {
                        }

                        Storage.languagesChanged();
                        break;
                    }
                    // Replaces the server part of the favorites, and opens the start page again if
                    // it is showing.
                    case 79: {
                        byte[] data = new byte[readVarIntFromStream()];
                        reader.readFully(data);
                        loadRecordList(data, 0, storage.favorites);
                        if (currentPage != null && currentPage.pageKind == 1) {
                            startPagePending = true;
                        }
                        break;
                    }
                    // The same for the search engine list, stored in Storage.searchEngines.
                    case 80: {
                        byte[] data = new byte[readVarIntFromStream()];
                        reader.readFully(data);
                        loadRecordList(data, 1, Storage.searchEngines);
                        if (currentPage != null && currentPage.pageKind == 1) {
                            startPagePending = true;
                        }
                        break;
                    }
                    // Source 0 collects new device properties from a request, and source 1
                    // re-reads the stored ones. A non-null result becomes a "<DD id length data>"
                    // tag, sent before everything else gathered.
                    case 81: {
                        String deviceData = null;
                        int source;
                        if ((source = readVarIntFromStream()) == 0) {
                            byte[] request = new byte[readVarIntFromStream()];
                            reader.readFully(request);
                            deviceData = collectDeviceData(request);
                        } else if (source == 1) {
                            deviceData = readDeviceData();
                        }

                        if (deviceData != null) {
                            String tags = "";
                            // An empty result sends no "<DD" tag, but a pending THJava.lastUrl is
                            // still sent.
                            if (deviceData.length() > 0) {
                                tags = new StringBuffer().append(tags).append("<DD ").append(deviceDataId).append(" ").append(deviceData.length()).append(" ").append(deviceData).append(">\r\n").toString();
                            }

                            if (THJava.lastUrl != null) {
                                tags = new StringBuffer().append(tags).append(THJava.lastUrl).toString();
                                THJava.lastUrl = null;
                            }

                            outgoing = new StringBuffer().append(tags).append(outgoing).toString();
                        }
                        break;
                    }
                    // Clears the saved state. After new font data, it saves input state, reloads
                    // the fonts and purges fonts of other coverage modes.
                    case 90:
                        THJava.savedState = null;
                        // An OutOfMemoryError while reloading is flagged before it is rethrown, so
                        // the outer handler and the finally block report it.
                        if (needRestart) {
                            try {
                                InputState.save();
                                initFonts();
                            } catch (OutOfMemoryError e) {
                                outOfMemory = true;
                                throw e;
                            }

                            BitmapFont.purgeExcept(InputState.coverageMode);
                            if (currentPage == null) {
                                startPagePending = true;
                            }
                        }
                        break;
                    // Records the page type for opcode 3. Type 99 marks the page loaded, which
                    // isJobActive reports. Read errors are ignored.
                    case 91:
                        try {
                            int type = readVarIntFromStream();
                            readVarIntFromStream();
                            pageType = type;
                            if (type == 99) {
                                currentPage.loaded = true;
                            }
                        } catch (Exception e) {
                        }
                        break;
                    // Queues entries of URL, title and extra text for a ViewHolder thread,
                    // starting one if none is active. This opcode always ends the loop.
                    case 97: {
                        int count = readVarIntFromStream();
                        if (ViewHolder.active == null) {
                            new Thread(new ViewHolder()).start();
                            Thread.yield();
                        }

                        for (int i = 0; i < count; ++i) {
                            byte[] urlBytes = new byte[readVarIntFromStream()];
                            reader.readFully(urlBytes);
                            String url = BitmapFont.decode(urlBytes);
                            int titleLength = readVarIntFromStream();
                            lastTitleText = null;
                            if (titleLength > 0) {
                                byte[] titleBytes = new byte[titleLength];
                                reader.readFully(titleBytes);
                                lastTitleText = BitmapFont.decode(titleBytes);
                            }

                            int extraLength = readVarIntFromStream();
                            String extra = "";
                            if (extraLength > 0) {
                                byte[] extraBytes = new byte[extraLength];
                                reader.readFully(extraBytes);
                                extra = BitmapFont.decode(extraBytes);
                            }

                            // Flags waiting for input, which opcode 98 later clears when it stops
                            // the ViewHolder.
                            this.waitingForInput = true;
                            String[] entry = {url, lastTitleText, extra};
                            ViewHolder.active.enqueue(entry);
                        }

                        return tickCount;
                    }
                    default:
                        break;
                }
            }
        } catch (OutOfMemoryError e) {
            // Opcode 12 has already freed memory and skipped the rest of its image, so the error
            // goes on to the caller unchanged.
            if (opcode == 12) {
                throw e;
            }

            // Frees memory first. freeMemory(1) runs only when freeMemory(0) fails and opcode 90
            // had flagged the shortage; otherwise the flag is cleared so the finally block sends
            // no report.
            THJava.ensureFreeMemory(THJava.lowMemoryThreshold, null);
            if (!CanvasView.freeMemory(0) && outOfMemory) {
                CanvasView.freeMemory(1);
            } else {
                outOfMemory = false;
            }
        } catch (Exception e) {
            // End of stream ends the loop normally. Other IO errors are rethrown unchecked, and
            // any other exception just returns tickCount. The finally block still runs in every
            // case.
            if (e instanceof IOException) {
                if (!(e instanceof EOFException)) {
                    throw sneakyThrow(e);
                }
            } else {
                return tickCount;
            }
        } finally {
            // Connections opened by opcode 11 and not closed by opcode 41 have their unpack ended
            // and their buffer cleared here.
            if (this.connectionCount != 0) {
                reader.endUnpack();
                reader.resetBuffer();
                this.connectionCount = 0;
            }

            if (this.cachedColors != null) {
                this.cachedColors.removeAllElements();
            }

            // Opening the start page takes priority. Otherwise a page with no root or fewer than 7
            // root children is patched so it can still be drawn.
            if (startPagePending) {
                MenuState.openStartPage(currentTab, false);
            } else if (currentPage != null && (currentPage.root == null || currentPage.root.children.size() < 7)) {
                int width = THJava.canvas.getBuffer().getWidth();
                int height = THJava.canvas.getBuffer().getHeight();
                if (currentPage.root == null) {
                    currentPage.pageWidth = width;
                    currentPage.pageHeight = height;
                    ErrorInfo frame;
                    (frame = new ErrorInfo(0, 0, 0, width, height, width, height, 0)).type = 1;
                    currentPage.addNode(frame);
                }

                int count = currentPage.root.children.size();

                int index;
                for (index = 0; index < count && !(currentPage.root.children.elementAt(index) instanceof ShapeNode); ++index) {
                }

                // Pages without any shape get a white background.
                if (count == index) {
                    currentPage.addNode(new ColorRegion(0xFFFFFF));
                    currentPage.addNode(new ShapeNode(0, 0, width, height, currentPage.last));
                }
            }

            // The tags collected during the run are sent in one message, after the page is
            // settled.
            if (outgoing.length() > 0) {
                THJava.sendTagged(outgoing);
            }

            // An unrecovered memory shortage is reported with state 5, and input state is saved.
            if (outOfMemory) {
                THJava.sendWithState("", 5);
                InputState.save();
            }

        }

        return tickCount;
    }

    /**
     * Reads a big-endian 2-byte length (bytes 0x01 0x02 give 258) followed by that many settings
     * bytes, then saves them. Errors leave the earlier settings unchanged.
     */
    private static void readSettings() {
        try {
            int length;
            if ((length = reader.readUnsignedByte() << 8 | reader.readUnsignedByte()) > 0) {
                InputState.settingsData = new byte[length];
                reader.readFully(InputState.settingsData);
                InputState.save();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Maps a menu command byte to a loader request.
     */
    private static void handleMenuCommand(int command) {
        int size = storage.favorites.size();
        // Commands 1 and 2 need favorites whose last entry is not of kind 2. Otherwise a dialog is
        // shown and no request starts; for command 2 with that condition met, nothing happens at
        // all.
        if (command != 1 && command != 2 || size != 0 && ((Bookmark) storage.favorites.elementAt(size - 1)).kind != 2) {
            switch (command) {
                case 0:
                case 1:
                case 3:
                case 13:
                    if (command != 0) {
                        readSettings();
                    }

                    // Command 13 reads settings like 1 and 3, then proceeds as command 0, so it is
                    // sent with request type 5.
                    if (command == 13) {
                        command = 0;
                    }

                    // The request types are 5 for command 0, 6 for 1, and 7 for 3.
                    startLoader(command, (byte) (command == 0 ? 5 : (command == 1 ? 6 : 7)));
                    return;
                case 7:
                    // Command 7 starts a request only when the reader yields packets.
                    if (MenuState.readPackets(reader)) {
                        startLoader(command, (byte) 8);
                        return;
                    }
                    break;
                case 10:
                    InputState.settingsData = null;
                    startLoader(command, (byte) 11);
                    return;
                case 14:
                    readSettings();
                    startLoader(command, (byte) 8);
                    break;
                default:
                    break;
            }
            return;
        }

        DialogHelper.show(StringTable.get(57), StringTable.get(244), 1, command == 1 ? 202 : 0, 0);
    }

    /**
     * Builds the header and total length for a MenuState loader, and runs it on its own thread
     * with notifyOnSuccess set. Commands 0 and 1 give a payload-sized header; commands 3, 7, 10
     * and 14 use fixed headers. Any exception is caught here.
     */
    private static void startLoader(int command, byte requestType) {
        try {
            MenuState loader = null;
            DataInputStream input = null;
            if (command != 0 && command != 1) {
                if (command == 3 || command == 7 || command == 10 || command == 14) {
                    byte[] header;
                    // Commands 7 and 14 also send one payload byte, 2 or 5, through a
                    // DataInputStream.
                    if (command != 7 && command != 14) {
                        header = "<MC>\r\n<FN 4 fvrt>\r\n<FD 5 ".getBytes();
                    } else {
                        byte[] payload;
                        (payload = new byte[1])[0] = (byte) (command == 7 ? 2 : 5);
                        input = new DataInputStream(new ByteArrayInputStream(payload));
                        header = "<MC>\r\n<FN 4 fvrt>\r\n<FD 6 ".getBytes();
                    }

                    // This is 1 plus the 9 characters of ">\r\n<BW>\r\n" plus 4, or 14. Adding the
                    // one payload byte for commands 7 and 14 gives 15.
                    int length = 1 + ">\r\n<BW>\r\n".length() + 4;
                    int available = input != null ? input.available() : 0;
                    loader = new MenuState(input, header, length + available);
                }
            } else {
                // Command 1 measures its packets; command 0 uses the saved settings length, or 0.
                storage.payloadLength = command == 1 ? MenuState.writePackets(null) : (InputState.settingsData != null ? InputState.settingsData.length : 0);
                int length = 1 + storage.payloadLength + 4;
                // The length in the header is 1 + payload + 4; a 100-byte payload gives 105. The
                // total passed on adds 9 for the trailer, giving 114.
                byte[] header = new StringBuffer().append("<MC>\r\n<FN 4 fvrt>\r\n<FD ").append(length).append(" ").toString().getBytes();
                int total = length + ">\r\n<BW>\r\n".length();
                loader = new MenuState(null, header, total);
            }

            loader.requestType = requestType;
            loader.notifyOnSuccess = true;
            (new Thread(loader)).start();
        } catch (Exception e) {
            (new StringBuffer()).append("ex ").append(e).toString();
        }

    }

    /**
     * Compares an offered "M.m" version with the installed one. Only the first character is read
     * as the major number, and the text after the second character as the minor. Parse errors
     * propagate to the caller.
     */
    public static boolean isUpdateAvailable() {
        if (offeredVersion != null && updateUrl != null) {
            int offeredMajor = Integer.parseInt(offeredVersion.substring(0, 1));
            int offeredMinor = Integer.parseInt(offeredVersion.substring(2));
            // The installed minor ends at the next dot after position 2, or at the end of the
            // string. "2.12.3" gives "12", and "2.3" gives "3".
            int minorEnd = appVersionString.indexOf(".", 2) < 0 ? appVersionString.length() : Math.max(appVersionString.indexOf(".", 2), 3);
            int installedMajor = Integer.parseInt(appVersionString.substring(0, 1));
            int installedMinor = Integer.parseInt(appVersionString.substring(2, minorEnd));
            // A higher major always wins. With equal majors, the offered minor must be strictly
            // higher: offered 2.5 beats 2.3 but not 2.12.
            if (offeredMajor == installedMajor && offeredMinor > installedMinor || offeredMajor > installedMajor) {
                return true;
            }
        }

        return false;
    }

    /**
     * Shows the offered version inside two localized strings, with a custom yes label. updateUrl
     * is stored in platformUrl, the same field opcode 30 fills before its own dialog.
     */
    public static void showUpdateDialog() {
        Choice message = Choice.concat(Choice.concat(StringTable.get(95), new Choice(offeredVersion)), StringTable.get(96));
        platformUrl = updateUrl;
        DialogHelper.show(StringTable.get(57), message, 3, 110, 111).yesLabel = StringTable.get(194);
    }

    /**
     * Shows the update dialog only when a newer version has been offered, and reports whether it
     * did.
     */
    private static boolean checkUpdateAndShow() {
        if (isUpdateAvailable()) {
            showUpdateDialog();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the clip from the static graphics set through setGraphics; it fails while that is
     * still null.
     */
    public static void saveClip() {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
    }

    public static void restoreClip() {
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Rebuilds every page, menu and dialog font under the Util lock. The old fonts are unloaded
     * and gc runs before the new ones are allocated.
     */
    public static void initFonts() {
        fontSizes = null;
        Util.acquireLock();
        smallFontLevel = null;
        mediumFontLevel = null;
        largeFontLevel = null;
        BitmapFont.unloadAll();
        // Collecting before the new allocations leaves the largest free heap for the bitmap fonts.
        System.gc();
        fontSizes = BitmapFont.getSizes();
        smallPageFont = new BitmapFont(fontSizes[0], 0, lowMemoryMode);
        mediumPageFont = new BitmapFont(fontSizes[1], 0, lowMemoryMode);
        largePageFont = new BitmapFont(fontSizes[2], 0, lowMemoryMode);
        // Screens up to 160 pixels wide use the medium size for the scaled font, and wider screens
        // the large one.
        scaledPageFont = new BitmapFont(fontSizes[THJava.canvas.screenWidth <= 160 ? 1 : 2], 0, lowMemoryMode);
        currentFont = smallPageFont;
        MenuController.normalFont = MenuController.createFont(0);
        MenuController.boldFont = MenuController.createFont(1);
        if (MenuController.bar != null) {
            MenuController.bar.reset();
        }

        MenuScreen.listFont = MenuController.normalFont;
        MenuScreen.titleFont = MenuController.boldFont;
        DialogHelper.bodyFont = MenuController.normalFont;
        DialogHelper.headerFont = MenuController.boldFont;
        // Opcode 19 inserts these Level nodes to switch font size within a page.
        smallFontLevel = new Level(fontSizes[0]);
        mediumFontLevel = new Level(fontSizes[1]);
        largeFontLevel = new Level(fontSizes[2]);
        Util.releaseLock();
    }

    /**
     * The check covers only the three page fonts, so resetFonts is enough to force a reload on the
     * next call.
     */
    static void ensureFontsLoaded() {
        if (smallPageFont == null || mediumPageFont == null || largePageFont == null) {
            initFonts();
        }

    }

    /**
     * Reports progress as a percentage capped at 100 minus the ticker's base. With base 20, tick
     * 500 and an expected length of 1000, it reports 500 × 80 / 1000 = 40.
     */
    private void updateProgress() {
        int limit = 100 - THJava.instance.ticker.base;
        int percent;
        if ((percent = (int) (tickCount * limit / currentPage.expectedLength)) > limit) {
            percent = limit;
        }

        THJava.instance.updateProgress(percent);
        this.lastProgressTick = tickCount;
    }

    /**
     * Builds the local start page for a tab. The page has an address field, a search field, a go
     * button, two separator lines and two tab headers. The page being left is parked first, as an
     * overlay in compact mode or as previousPage otherwise.
     */
    final void enterPage(int tab) {
        PageLoader page = currentPage;
        currentPage = null;
        if (THJava.useCompactMode && !THJava.liteMode) {
            // In mode 1 the old page is wrapped in a pending overlay, keyed by the current page
            // number, and its mode and sub-mode are packed as mode << 16 | sub.
            if (THJava.currentMode == 1) {
                OverlayNode overlay;
                (overlay = new OverlayNode()).page = page;
                overlay.priority = THJava.currentPage;
                OverlayNode.pending = overlay;
                OverlayNode.defaultValue = THJava.currentMode << 16 | THJava.modeSub;
                THJava.currentMode = 0;
                System.gc();
            } else {
                OverlayNode.defaultValue = THJava.currentPage;
            }
        }

        currentTab = (byte) tab;
        if (!THJava.initialized) {
            THJava.startIdleTimer();
        }

        ensureFontsLoaded();
        THJava.fetchTask = new FetchTask(THJava.canvas.screenWidth);
        CanvasView canvas = THJava.canvas;
        CanvasView.scrollOffset = FetchTask.barHeight - (-canvas.originY + canvas.scrollY);
        ProgressBar.captionWidth = 0;
        int top = FetchTask.barHeight;
        this.running = true;
        // In compact mode the overlay keeps the scroll bars, scroll origin and cursor, and the old
        // page is unloaded to free memory.
        if (THJava.useCompactMode && !THJava.liteMode) {
            if (OverlayNode.find(THJava.currentPage) != null || OverlayNode.pending != null) {
                OverlayNode overlay;
                if (OverlayNode.pending != null) {
                    overlay = OverlayNode.pending;
                } else {
                    overlay = OverlayNode.find(THJava.currentPage);
                }

                overlay.bottomScrollBar = CanvasView.bottomScrollBar;
                overlay.rightScrollBar = CanvasView.rightScrollBar;
                if (page != null && page.root != null) {
                    overlay.originX = page.root.getScrollX() + THJava.canvas.scrollX;
                    overlay.originY = page.root.getScrollY() + THJava.canvas.scrollY;
                    overlay.cursorX = THJava.canvas.cursorX;
                    overlay.cursorY = THJava.canvas.cursorY;
                    // Outside layout mode 0, the origin is stored without the tool bar height and
                    // clamped at zero.
                    if (canvas.layoutMode != 0) {
                        overlay.originY -= FetchTask.barHeight;
                        overlay.originY = overlay.originY < 0 ? 0 : overlay.originY;
                    }

                    page.unload();
                }
            }

            OverlayNode.select(-1);
        } else {
            // Without compact mode, the mode and sub-mode are saved before both are reset.
            THJava.savedPage = THJava.currentMode;
            THJava.savedSub = THJava.modeSub;
            THJava.currentMode = 0;
            THJava.modeSub = 0;
        }

        CanvasView.focusIndex = 0;
        CanvasView.focusedItem = null;
        String title = "";
        byte[] pageData = null;
        if (page != null) {
            // Only the first content page (pageKind 0) is remembered. Scroll offsets are stored
            // relative to the canvas origin, and the cursor y gains the bar height outside layout
            // mode 0.
            if (!THJava.useCompactMode && previousPage == null && page.pageKind == 0) {
                previousPage = page;
                savedBottomScrollBar = CanvasView.bottomScrollBar;
                savedRightScrollBar = CanvasView.rightScrollBar;
                savedOffsetX = THJava.canvas.scrollX - THJava.canvas.originX;
                savedOffsetY = THJava.canvas.scrollY - THJava.canvas.originY;
                savedCursorX = THJava.canvas.cursorX;
                savedCursorY = THJava.canvas.cursorY;
                if (THJava.canvas.layoutMode != 0) {
                    savedCursorY += FetchTask.barHeight;
                }
            }

            if (page != null) {
                pendingUrl = page.getUrl();
                title = page.title;
                pageData = page.pageData;
            }
        }

        colorIndex = 0;
        if (!THJava.liteMode) {
            lastRenderMode = (byte) THJava.canvas.layoutMode;
        }

        // The start page is always built in layout mode 0. The previous mode was kept in
        // lastRenderMode.
        if (THJava.canvas.layoutMode != 0) {
            THJava.canvas.setLayoutMode(0);
        }

        // Uses the medium page font, which ensureFontsLoaded has just made sure exists.
        currentFont = selectFont(1, false);
        currentPage = new PageLoader((byte) 1);
        THJava.liteMode = true;
        // The scroll is reset only while bit 2 of CanvasView.options is clear.
        if ((CanvasView.options & 2) < 2) {
            THJava.canvas.resetScroll();
        }

        int pageWidth = THJava.canvas.screenWidth;
        int screenHeight = THJava.canvas.getBuffer().getHeight();
        storage.favorites.size();
        int recentCount = storage.recentPages.size();
        int lineHeight = selectFont(2, false).getHeight();
        int rows = Math.max(storage.favorites.size(), recentCount);
        rows += 10;
        // The rows are the longer of favorites and recent pages, plus 10. With 5 favorites, 3
        // recent, line height 14 and bar 20, this gives 15 × 24 + 20 + 30 = 410, but never less
        // than the screen height.
        int pageHeight = Math.max(rows * (lineHeight + 10) + FetchTask.barHeight + 30, screenHeight);
        int tabHeight = selectFont(2, false).getHeight();
        currentPage.pageWidth = pageWidth;
        currentPage.pageHeight = pageHeight;
        if (pendingUrl != null) {
            currentPage.url = pendingUrl;
            currentPage.title = title;
            currentPage.pageData = pageData;
        }

        int width = THJava.canvas.getBuffer().getWidth();
        int height = THJava.canvas.getBuffer().getHeight();
        ErrorInfo frame;
        (frame = new ErrorInfo(0, 0, 0, width, height, pageWidth, pageHeight, 0)).type = 1;
        currentPage.addNode(frame);
        ColorRegion white = new ColorRegion(0xFFFFFF);
        currentPage.addNode(white);
        ShapeNode background = new ShapeNode(0, 0, pageWidth, pageHeight, currentPage.last);
        currentPage.addNode(background);
        // The fields sit 14 pixels below the tool bar.
        top += 14;
        int rowTop = top;
        int fieldTop = top;
        ErrorInfo root = frame;
        int available;
        // The button is a tenth of the usable width, clamped to 19..25, plus 9 when more than one
        // search engine exists.
        int buttonWidth = Math.min(Math.max((available = THJava.canvas.screenWidth - 12) / 10, 19), 25);
        if (Storage.searchEngines.size() > 1) {
            buttonWidth += 9;
        }

        int third;
        // The rest is split into thirds: two for the address field and one for search. On a
        // 240-pixel screen, usable width is 228 and the button 22, so address is 136 wide at x 4,
        // search is 68 wide at x 144, and the go button sits at x 212.
        int addressWidth = (third = (available - buttonWidth) / 3) << 1;
        ConfigState address;
        (address = new ConfigState(4, fieldTop, addressWidth, 0, 0, BitmapFont.encode("www."), currentPage.last, 0)).type = 1;
        currentPage.addNode(address);
        NetworkState.addressField = address;
        ConfigState search;
        (search = new ConfigState(addressWidth + 8, fieldTop, third, 0, 6, BitmapFont.encode(""), currentPage.last, 0)).type = 1;
        currentPage.addNode(search);
        TabItem goButton;
        (goButton = new TabItem(addressWidth + 8 + third, fieldTop, buttonWidth, address.getHeight(), null, root, THJava.emptyString, THJava.canvas.goIcon, false, false)).kind = 4;
        goButton.type = 1;
        goButton.setFont(2, false);
        goButton.setColor(0xA8DCE8);
        currentPage.addNode(goButton);
        currentPage.goButton = goButton;
        // The two separator lines are 1 pixel each, dark then light, drawn 4 and 5 pixels below
        // the address row. The tab headers start 10 pixels below that row.
        int separatorTop = rowTop + (address.getHeight() + 4);
        ColorRegion dark = new ColorRegion(0x808080);
        ColorRegion light = new ColorRegion(0xC0C0C0);
        currentPage.addNode(dark);
        ShapeNode darkLine = new ShapeNode(0, separatorTop + 4, THJava.canvas.screenWidth, 1, currentPage.last);
        currentPage.addNode(darkLine);
        currentPage.addNode(light);
        ShapeNode lightLine = new ShapeNode(0, separatorTop + 5, THJava.canvas.screenWidth, 1, currentPage.last);
        currentPage.addNode(lightLine);
        separatorTop += 10;
        int half = width / 2;
        // Node count in the low half, frame count in the high half.
        int counts = currentPage.root.children.size() + 2 | currentPage.root.frames.size() + 2 << 16 & ~0xffff;
        // Both tabs receive the same packed counts. For example, 8 children and 1 frame give 10 |
        // 3 << 16 = 196618.
        NetworkState favoritesTab;
        (favoritesTab = new NetworkState(0, separatorTop, half - 2, tabHeight + 6, (byte) 0, tab == 0, counts, frame)).type = 1;
        currentPage.addNode(favoritesTab);
        NetworkState historyTab;
        (historyTab = new NetworkState(half, separatorTop, half - 2, tabHeight + 6, (byte) 2, tab == 2, counts, frame)).type = 1;
        currentPage.addNode(historyTab);
        NetworkState.layoutAll();
        CanvasView.rebuildLayout();
        THJava.updateSoftKeys();
        THJava.canvas.setLocked(false);
    }

    /**
     * The same var-int decoding as readVarInt, over a plain InputStream. At end of stream, read()
     * gives -1, whose low byte has the high bit set, so the loop stops instead of spinning.
     */
    final static int readVarIntFromInput(InputStream stream) {
        try {
            int value = 0;

            byte current;
            do {
                current = (byte) stream.read();
                value = value << 7 | current & 127;
            } while ((current & 128) == 0);

            return value;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Loads a server-supplied favorites list (listType 0) or search engine list (1) from a 4-byte
     * big-endian version followed by var-int framed entries. On any failure the version stored in
     * the finally block is 0.
     */
    private static void loadRecordList(byte[] data, int listType, Vector list) {
        int version = 0;

        try {
            // For example, the bytes 0, 0, 1, 2 give version 258.
            version = data[0] << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | data[3] & 0xFF;
            ByteArrayInputStream input = new ByteArrayInputStream(data, 4, data.length - 4);
            // Earlier server entries, of kind 2, are removed first, so locally added favorites
            // survive while server ones are replaced.
            if (listType == 0) {
                for (int i = list.size() - 1; i >= 0; --i) {
                    if (((Bookmark) list.elementAt(i)).kind == 2) {
                        list.removeElementAt(i);
                    }
                }

                Storage.favoritesTitle = "";
                // A state of 0 means no list follows. The finally block still stores the version
                // and saves.
                if ((Storage.favoritesState = readVarIntFromInput(input)) == 0) {
                    return;
                }

                int titleLength;
                if ((titleLength = readVarIntFromInput(input)) > 0) {
                    byte[] titleBytes = new byte[titleLength];
                    input.read(titleBytes);
                    Storage.favoritesTitle = BitmapFont.decode(titleBytes);
                } else {
                    Storage.favoritesTitle = "";
                }
            }

            int count = readVarIntFromInput(input);
            // Search engines are replaced wholesale. Engine 0 is selected when any engine arrives,
            // and -1 otherwise.
            if (listType == 1) {
                Storage.searchEngines.removeAllElements();
                if (count > 0) {
                    Storage.selectedEngine = 0;
                } else {
                    Storage.selectedEngine = -1;
                }
            }

            for (int i = 0; i < count; ++i) {
                Bookmark entry = new Bookmark();
                byte[] titleBytes = new byte[readVarIntFromInput(input)];
                input.read(titleBytes);
                entry.title = BitmapFont.decode(titleBytes);
                if (listType == 0) {
                    byte[] urlBytes = new byte[readVarIntFromInput(input)];
                    input.read(urlBytes);
                    entry.url = BitmapFont.decode(urlBytes);
                    entry.kind = 2;
                }

                entry.weight = readVarIntFromInput(input);
                entry.data = new byte[readVarIntFromInput(input)];
                input.read(entry.data);
                // Inserting at index i puts the server entries in order ahead of the entries that
                // were kept.
                list.insertElementAt(entry, i);
            }
        } catch (Exception e) {
            version = 0;
        } finally {
            // Favorites are marked dirty and saved, and engine listeners are notified, whether or
            // not parsing succeeded.
            if (listType == 0) {
                Storage.favoritesVersion = version;
                Storage.favoritesDirty = true;
                storage.save();
            }

            if (listType == 1) {
                Storage.enginesVersion = version;
                Storage.enginesChanged();
            }

        }

    }

    /**
     * Rebuilds the device property string from the record store. Record 1 holds the id, and each
     * later record holds a property name or a single space. The result has the form "~v1~v2~", or
     * "" when the store has one record or less or cannot be read.
     */
    static String readDeviceData() {
        String result = "";

        try {
            RecordStore store;
            int count;
            if ((count = (store = InputState.openStore("devicedata", true, false)).getNumRecords()) > 1) {
                result = "~";
                deviceDataId = Integer.parseInt(new String(store.getRecord(1)));

                for (int i = 2; i <= count; ++i) {
                    String value;
                    // A placeholder space trims to empty and gives an empty value. A property the
                    // system does not have, or reports as "null", also gives "".
                    if ((value = (new String(store.getRecord(i))).trim()).length() > 0 && ((value = System.getProperty(value)) == null || value.equals("null"))) {
                        value = "";
                    }

                    result = new StringBuffer().append(result).append(value).append("~").toString();
                }
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }

        if (result == null) {
            return "";
        }

        return result;
    }

    /**
     * Parses a request made of a 4-byte id and a '~' wrapped list of property names, stores the id
     * and each name in a new "devicedata" store, and returns the values found. The result is null
     * when the list is not wrapped in '~'.
     */
    private static String collectDeviceData(byte[] data) {
        String result = "";
        RecordStore store = null;

        try {
            int id = data[0] << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | data[3] & 0xFF;
            result = "~";
            String spec = new String(data, 4, data.length - 4);
            boolean done = false;
            int length = spec.length();
            // Both the first and the last character must be '~' before any record is written.
            if (spec.charAt(length - 1) == '~' && spec.charAt(0) == '~') {
                String rest = spec.substring(spec.indexOf('~') + 1);
                store = InputState.openStore("devicedata", true, true);
                byte[] idBytes = Integer.toString(id).getBytes();
                store.addRecord(idBytes, 0, idBytes.length);
                deviceDataId = id;

                // '|' ends an optional property, '~' a required one.
                while (!done) {
                    int pipe = rest.indexOf('|');
                    int tilde = rest.indexOf('~');
                    if (pipe == -1 && tilde == -1) {
                        break;
                    }

                    String key;
                    String property;
                    if (pipe != -1 && pipe < tilde) {
                        if ((property = System.getProperty(key = rest.substring(0, pipe))) != null && (property.equals("null") || property.equals(""))) {
                            property = null;
                        }
                    } else if ((property = System.getProperty(key = rest.substring(0, tilde))) == null || property.equals("null")) {
                        property = " ";
                    }

                    // An optional property that is missing adds neither a record nor a value. A
                    // required one that is missing is stored as a single space and adds an empty
                    // value, so readDeviceData later produces the same positions.
                    if (property != null) {
                        byte[] record;
                        if (property.equals(" ")) {
                            record = property.getBytes();
                        } else {
                            record = key.getBytes();
                        }

                        store.addRecord(record, 0, record.length);
                        result = new StringBuffer().append(result).append(property.trim()).append("~").toString();
                        pipe = tilde;
                    }

                    if (pipe + 1 >= length) {
                        done = true;
                        continue;
                    }

                    length -= pipe + 1;
                    rest = rest.substring(pipe + 1);
                }

                store.closeRecordStore();
                return result;
            }

            return null;
        } catch (Exception e) {
            // Any exception closes the store. Only record store errors drop the store and return
            // "". Other errors return the partial result.
            InputState.closeStore(store);
            if (e instanceof RecordStoreException) {
                // a store that could not take every record is not kept, nor sent in part
                InputState.deleteStore("devicedata");
                result = "";
            }
        }

        return result;
    }

    /**
     * Clears the page fonts so the next ensureFontsLoaded rebuilds them. Levels and menu fonts are
     * left as they are.
     */
    public static void resetFonts() {
        smallPageFont = null;
        mediumPageFont = null;
        largePageFont = null;
        currentFont = null;
    }

    /**
     * Handles the non-drawing opcodes. A true result tells runScriptLoop to stop and return.
     */
    private boolean handleOpcode(int opcode) {
        switch (opcode) {
            // The payload reaches the application only when the var-int that follows matches
            // Util.checksum of the data. Otherwise it is dropped silently.
            case 0: {
                byte[] data = new byte[readVarIntFromStream()];
                reader.readFully(data);
                if (readVarIntFromStream() == Util.checksum(data)) {
                    THJava.instance.handleResponse(data);
                }
                break;
            }
            // Font data. A nonzero part number stores one chunk in a record store named after the
            // pack and part, and marks a restart as needed. Part 0 requests a restart only when
            // the font set changes.
            case 2: {
                int fontSet = readVarIntFromStream();
                byte pack = (byte) readVarIntFromStream();
                int part;
                if ((part = readVarIntFromStream()) != 0) {
                    needRestart = true;
                    int length;
                    byte[] data = new byte[length = readVarIntFromStream()];
                    reader.readFully(data);
                    RecordStore store = null;
                    String storeName;
                    // Pack 0 is the base font data; any other pack gets its own store for each
                    // part.
                    if (pack == 0) {
                        storeName = new StringBuffer().append("FontData").append(part).toString();
                    } else {
                        storeName = new StringBuffer().append("FontDatalpk").append(pack).append("_").append(part).toString();
                    }

                    try {
                        (store = InputState.openStore(storeName, true, true)).addRecord(data, 0, length);
                        if (pack > 0) {
                            markPackInstalled(fontSet, pack);
                        }
                    } catch (RecordStoreFullException e) {
                        // When storage is full, fonts of the other sets are purged and the write
                        // is tried once more.
                        InputState.closeStore(store);
                        BitmapFont.purgeExcept(fontSet);

                        try {
                            (store = InputState.openStore(storeName, true, true)).addRecord(data, 0, length);
                            if (pack > 0) {
                                markPackInstalled(fontSet, pack);
                            }
                        } catch (Exception retryError) {
                            InputState.closeStore(store);
                            // A second full store for set 1 in low memory mode turns that mode off
                            // for good by setting flag bit 16. It purges every font and restarts
                            // the session. A failed pack is removed in any case.
                            if (retryError instanceof RecordStoreFullException && fontSet == 1 && lowMemoryMode != 0) {
                                lowMemoryMode = 0;
                                InputState.flags |= 16;
                                BitmapFont.purgeExcept(-1);
                                restartSession();
                                this.waitingForInput = true;
                                this.running = false;
                            }

                            if (pack > 0) {
                                BitmapFont.removePack(pack);
                            }
                        }
                    } catch (Exception e) {
                        // Any other storage error restarts the session with a default URL when
                        // none is pending.
                        InputState.closeStore(store);
                        if (pendingUrl == null) {
                            pendingUrl = "www.google.com";
                        }

                        restartSession();
                        this.waitingForInput = true;
                        this.running = false;
                        // This break skips the coverage mode update below, so a failed write
                        // leaves the old mode in place.
                        break;
                    }

                    InputState.closeStore(store);
                } else if (InputState.coverageMode != fontSet) {
                    needRestart = true;
                }

                InputState.coverageMode = (byte) fontSet;
                break;
            }
            // Starts the reader on its own thread for a new connection. The count is balanced by
            // opcode 41 or by the loop's finally block.
            case 11:
                try {
                    reader.prepare();
                    (new Thread(reader)).start();
                    ++this.connectionCount;
                } catch (Exception e) {
                }
                break;
            case 17:
                THJava.currentMode = readVarIntFromStream();
                THJava.modeSub = readVarIntFromStream();
                break;
            // Like opcodes 0 and 32, this acts only when the trailing checksum matches.
            case 21: {
                byte[] data = new byte[readVarIntFromStream()];
                reader.readFully(data);
                if (readVarIntFromStream() == Util.checksum(data)) {
                    // every request opens its own connection, so the next one goes to the new host
                    MenuState.setServerHost(BitmapFont.decode(data));
                }
                break;
            }
            // Offers to open a URL. An empty URL only updates lastTitleText. The dialog uses
            // command 109 and stores the URL in platformUrl.
            case 30: {
                byte[] data = new byte[readVarIntFromStream()];
                reader.readFully(data);
                String url = BitmapFont.decode(data);
                int titleLength = readVarIntFromStream();
                lastTitleText = null;
                if (titleLength > 0) {
                    byte[] titleBytes = new byte[titleLength];
                    reader.readFully(titleBytes);
                    lastTitleText = BitmapFont.decode(titleBytes);
                }

                if (url.length() > 0) {
                    platformUrl = url;
                    Choice message = Choice.concat(StringTable.get(194), Choice.concat(Choice.concat(new Choice(": "), new Choice(platformUrl)), Choice.concat(new Choice("\n"), StringTable.get(94))));
                    DialogHelper.show(StringTable.get(57), message, 3, 109, 0).yesLabel = StringTable.get(195);
                }
                break;
            }
            case 32: {
                byte[] data = new byte[readVarIntFromStream()];
                reader.readFully(data);
                if (readVarIntFromStream() == Util.checksum(data)) {
                    InputState.applyConfig(BitmapFont.decode(data));
                }
                break;
            }
            // Shows a server dialog and always ends the loop. Type 0 is a plain message, type 7 a
            // comma-separated choice list, and types 2 to 4 go to an ActionRequest; any other type
            // uses the label and command pairs read below.
            case 33: {
                int itemCount = 0;
                CanvasView.menuOpen = false;
                int type;
                if ((type = readVarIntFromStream()) == 7) {
                    itemCount = readVarIntFromStream();
                }

                byte[] data = new byte[readVarIntFromStream()];
                reader.readFully(data);
                if (type == 0) {
                    Choice message = new Choice(data);
                    DialogHelper.show(StringTable.get(57), message, type == 0 ? 1 : 3, type == 6 ? 0 : 114, 115);
                    return true;
                }

                // Splits on commas into at most itemCount entries; "a,b,c" gives three choices.
                if (type == 7) {
                    String list = BitmapFont.decode(data);
                    String[] items = new String[itemCount];
                    int comma = 0;
                    int start = 0;
                    int count = 0;

                    while (comma != -1) {
                        comma = list.indexOf(',', start);
                        items[count++] = list.substring(start, comma != -1 ? comma : list.length());
                        start = comma + 1;
                    }

                    Choice[] choices = new Choice[count];

                    for (int i = 0; i < count; ++i) {
                        choices[i] = new Choice(items[i]);
                    }

                    (new MenuScreen(choices, StringTable.get(157))).show();
                    return true;
                }

                // Labels are string table indexes, each paired with the command it sends. Type 3
                // carries one more operand, which is discarded.
                int leftLabel = readVarIntFromStream();
                int leftCommand = readVarIntFromStream();
                int rightLabel = readVarIntFromStream();
                int rightCommand = readVarIntFromStream();
                if (type == 3) {
                    readVarIntFromStream();
                }

                // Types 2, 3 and 4 become ActionRequest types 12, 13 and 14.
                if (type != 2 && type != 3 && type != 4) {
                    Choice message = new Choice(data);
                    DialogHelper.show(StringTable.get(57), message, StringTable.get(leftLabel), leftCommand, StringTable.get(rightLabel), rightCommand);
                } else {
                    CanvasView.show(new ActionRequest(type + 10, data, null).build());
                }
                return true;
            }
            // A non-empty message asks for confirmation through commands 107 and 108, unless busy
            // or stale. An empty one runs command 107 at once when not busy.
            case 34: {
                int length;
                if ((length = readVarIntFromStream()) > 0) {
                    byte[] data = new byte[length];
                    reader.readFully(data);
                    if (!MenuState.busy && !MenuState.isStale(startTime)) {
                        Choice message = Choice.concat(new Choice(data), StringTable.get(192));
                        DialogHelper.show(StringTable.get(57), message, 3, 107, 108).yesLabel = StringTable.get(195);
                    }
                } else if (!MenuState.busy) {
                    // The direct path marks the runner as waiting, like opcode 35 does.
                    this.waitingForInput = true;
                    THJava.instance.handleCommand(107);
                }
                return true;
            }
            // Sends "<NT>" once and sets busy, so repeats are ignored until busy is cleared.
            case 35:
                if (!MenuState.busy && !MenuState.isStale(startTime)) {
                    MenuState.busy = true;
                    this.waitingForInput = true;
                    THJava.sendTagged("<NT>\r\n");
                }
                return true;
            // Records the offered version and its URL, and shows the update dialog only if that
            // version is newer.
            case 37: {
                byte[] versionBytes = new byte[readVarIntFromStream()];
                reader.readFully(versionBytes);
                byte[] nameBytes = new byte[readVarIntFromStream()];
                reader.readFully(nameBytes);
                offeredVersion = BitmapFont.decode(versionBytes);
                updateUrl = BitmapFont.decode(nameBytes);
                checkUpdateAndShow();
                break;
            }
            case 38:
                THJava.currentPage = readVarIntFromStream();
                THJava.fbCounter = readVarIntFromStream();
                break;
            // The var-long operand is read and discarded.
            case 39:
                readVarLong();
                break;
            // Hands the URL to the platform. Failure shows an alert rather than ending the run.
            case 40: {
                int length;
                if ((length = readVarIntFromStream()) > 0) {
                    byte[] data = new byte[length];
                    reader.readFully(data);
                    String url = BitmapFont.decode(data);

                    try {
                        THJava.instance.platformRequest(url);
                    } catch (Exception e) {
                        MenuState.showAlert(StringTable.get(51), new Choice("This device does not support the mailto link"));
                    }
                }
                return true;
            }
            // Closes one connection. The number of bytes skipped afterwards depends on the
            // reader's pending count: 3 when it was 8 or more, 4 otherwise.
            case 41:
                try {
                    int pending = reader.pendingCount;
                    reader.endUnpack();
                    reader.readDirect();
                    --this.connectionCount;
                    if (pending >= 8) {
                        reader.skip(3);
                        break;
                    }

                    reader.skip(4);
                } catch (Exception e) {
                }
                break;
            // A tick marker. It advances the count that progress and the return value use, and
            // ends this run of the loop.
            case 44:
                tickCount += 1L;
                return true;
            case 50: {
                byte[] data = new byte[readVarIntFromStream()];
                reader.readFully(data);
                BitmapFont.decode(data);
                break;
            }
            // The length-prefixed block is read and discarded. With no break, execution continues
            // into the stored-page handling of opcode 69.
            case 68: {
                byte[] skipped = new byte[readVarIntFromStream()];
                reader.readFully(skipped);
            }
            // Stores a page with its title, URL, links and data. needReload makes the next opcode
            // 3 save storage and input state.
            case 69: {
                byte[] urlBytes = new byte[readVarIntFromStream()];
                reader.readFully(urlBytes);
                int titleLength;
                byte[] titleBytes;
                if ((titleLength = readVarIntFromStream()) > 0) {
                    titleBytes = new byte[titleLength];
                    reader.readFully(titleBytes);
                } else {
                    titleBytes = urlBytes;
                }

                byte[][][] links = readBinaryTable(reader);
                int dataLength = readVarIntFromStream();
                byte[] pageData = null;
                if (dataLength > 0) {
                    pageData = new byte[dataLength];
                    reader.readFully(pageData);
                }

                storage.addStoredPage(BitmapFont.decode(titleBytes), BitmapFont.decode(urlBytes), pageData, links);
                needReload = true;
                break;
            }
            // Stores count key/value pairs, each a length-prefixed key followed by a var-int
            // value.
            case 70: {
                int count = readVarIntFromStream();

                while (count-- > 0) {
                    byte[] keyBytes = new byte[readVarIntFromStream()];
                    reader.readFully(keyBytes);
                    int value = readVarIntFromStream();
                    String key = BitmapFont.decode(keyBytes);
                    storage.putEntry(key, value);
                }
                break;
            }
            case 73:
                MenuState.sending = true;
                break;
            // Reads a font pack list of entries "title|id" or "title|id|flags", separated by '|'.
            // An id already in Storage.collections is skipped, and new entries start with type 0
            // until markPackInstalled switches them to 1.
            case 76: {
                readVarIntFromStream();
                Storage.fontPackVersion = (byte) readVarIntFromStream();
                int count = readVarIntFromStream();
                byte[] data = new byte[readVarIntFromStream()];
                reader.readFully(data);
                String list = BitmapFont.decode(data);
                boolean found = false;

                for (int i = 0; i < count; ++i) {
                    int nameEnd = list.indexOf('|');
                    ListItem item;
                    (item = new ListItem()).title = list.substring(0, nameEnd);
                    int idEnd;
                    if ((idEnd = (list = list.substring(nameEnd + 1)).indexOf('|')) == -1) {
                        item.id = Integer.valueOf(list).byteValue();
                    } else {
                        item.id = Integer.valueOf(list.substring(0, idEnd)).byteValue();
                        int flagsEnd;
                        if ((flagsEnd = (list = list.substring(idEnd + 1)).indexOf('|')) != -1) {
                            item.flags = Integer.valueOf(list.substring(0, flagsEnd)).byteValue();
                            list = list.substring(flagsEnd + 1);
                        } else {
                            item.flags = Integer.valueOf(list).byteValue();
                        }
                    }

                    // found is reset after each entry, so every incoming entry is checked against
                    // the whole collection.
                    item.type = 0;
                    int size = Storage.collections.size();

                    for (int j = 0; j < size; ++j) {
                        if (((ListItem) Storage.collections.elementAt(j)).id == item.id) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        Storage.collections.addElement(item);
                    }

                    found = false;
                }

                Storage.fontPacksChanged();
                break;
            }
            // Reports character widths for the small, medium and large system fonts, as "<FW
            // w:w:w;w:w:w>". Codes 65 to 66 give two triples. Errors leave whatever was already
            // appended.
            case 82:
                try {
                    int first = readVarIntFromStream();
                    int last = readVarIntFromStream();
                    outputBuffer.append("<FW ");

                    for (int code = first; code <= last; ++code) {
                        char character = (char) code;
                        if (code > first) {
                            outputBuffer.append(";");
                        }

                        outputBuffer.append(smallFont.charWidth(character)).append(":").append(mediumFont.charWidth(character)).append(":").append(largeFont.charWidth(character));
                    }

                    outputBuffer.append(">\r\n");
                } catch (Exception e) {
                }
                break;
            case 85: {
                byte[] data = new byte[readVarIntFromStream()];
                reader.readFully(data);
                AnimationTask.load(data, false);
                break;
            }
            case 88:
                readVarIntFromStream();
                break;
            // A decoded value is stored as the key string and saved at once.
            case 92: {
                byte[] data = new byte[readVarIntFromStream()];
                reader.readFully(data);
                String value;
                if ((value = BitmapFont.decode(data)) != null) {
                    InputState.keyString = value;
                    InputState.save();
                }
                break;
            }
            // One operand is discarded. The next raw byte, not a var-int, is the menu command.
            case 95:
                readVarIntFromStream();
                handleMenuCommand(reader.readByte());
                break;
            // Stops and drops the ViewHolder started by opcode 97, then yields so its thread can
            // finish.
            case 98:
                this.waitingForInput = false;
                if (ViewHolder.active != null) {
                    ViewHolder.active.stop();
                    ViewHolder.active = null;
                    Thread.yield();
                }
                break;
            case 103: {
                byte[] skipped = new byte[readVarIntFromStream()];
                reader.readFully(skipped);
                break;
            }
            // Replaces the history list and writes each entry to a record store, serialized by
            // Storage. A full store or any other error stops the writing silently, and the store
            // is always closed.
            case 104: {
                int count = readVarIntFromStream();
                if (THJava.historyList != null) {
                    THJava.historyList.removeAllElements();
                    THJava.historyList = null;
                }

                THJava.historyList = new Vector();

                for (int i = 0; i < count; ++i) {
                    Bookmark entry;
                    (entry = new Bookmark()).table = readBinaryTable(reader);
                    entry.weight = readVarIntFromStream();
                    // A weight of exactly 20 becomes 40 on high-resolution devices and 25
                    // elsewhere. Other weights are kept.
                    if (entry.weight == 20) {
                        if (THJava.highResolution) {
                            entry.weight += 20;
                        } else {
                            entry.weight += 5;
                        }
                    }

                    THJava.historyList.addElement(entry);
                }

                if (THJava.historyList != null) {
                    String storeName = "BoltHelpDb";
                    RecordStore store = null;

                    try {
                        store = InputState.openStore(storeName, true, true);
                        int size = THJava.historyList.size();

                        for (int i = 0; i < size; ++i) {
                            Bookmark entry = (Bookmark) THJava.historyList.elementAt(i);
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            byte[] record = Storage.serialize(entry, false);
                            output.write(record, 0, record.length);
                            store.addRecord(output.toByteArray(), 0, output.toByteArray().length);
                        }
                    } catch (RecordStoreFullException e) {
                    } catch (Exception e) {
                    } finally {
                        InputState.closeStore(store);
                    }
                }
                break;
            }
            default:
                break;
        }

        return false;
    }

    /**
     * Handles the opcodes that add nodes to the page. All of them are placed relative to
     * currentPage.last. Only opcode 16 returns true and ends the loop.
     */
    private boolean handleDrawOpcode(int opcode) {
        switch (opcode) {
            // A field of kind 5 with its text. A zero length still builds an empty field.
            case 5: {
                int x = currentPage.last.left + (readVarIntFromStream() + 1 >> 1);
                int y = currentPage.last.top + (readVarIntFromStream() + 1 >> 1) + (currentPage.last.depth == 0 ? FetchTask.barHeight : 0);
                int width = readVarIntFromStream() + 1 >> 1;
                int height = readVarIntFromStream() + 1 >> 1;
                readVarIntFromStream();
                int style = readVarIntFromStream();
                int length;
                if ((length = readVarIntFromStream()) >= 0) {
                    byte[] text = new byte[length];
                    reader.readFully(text);
                    ConfigState field = new ConfigState(x, y, width, height, 5, text, currentPage.last, style);
                    currentPage.addNode(field);
                }
                break;
            }
            // Needs two non-empty parts, and joins them into one sprite of type 4. If either part
            // is empty, the trailing operand is not read.
            case 7: {
                int x = currentPage.last.left + (readVarIntFromStream() + 1 >> 1);
                int y = currentPage.last.top + (readVarIntFromStream() + 1 >> 1) + (currentPage.last.depth == 0 ? FetchTask.barHeight : 0);
                int kind = readVarIntFromStream();
                int firstLength;
                if ((firstLength = readVarIntFromStream()) != 0) {
                    byte[] first = new byte[firstLength];
                    reader.readFully(first);
                    int secondLength;
                    if ((secondLength = readVarIntFromStream()) != 0) {
                        byte[] second = new byte[secondLength];
                        reader.readFully(second);
                        // Both parts joined with a zero byte between them.
                        byte[] combined = new byte[firstLength + secondLength + 1];
                        System.arraycopy(first, 0, combined, 0, firstLength);
                        combined[firstLength] = 0;
                        System.arraycopy(second, 0, combined, firstLength + 1, secondLength);
                        // The trailing operand is read and discarded.
                        readVarIntFromStream();
                        Sprite sprite;
                        (sprite = new Sprite(x, y, combined, currentPage.last, (byte) kind)).type = 4;
                        currentPage.addNode(sprite);
                    }
                }
                break;
            }
            // A sprite whose trailing block is read and discarded. A zero data length adds
            // nothing.
            case 8: {
                int x = currentPage.last.left + (readVarIntFromStream() + 1 >> 1);
                int y = currentPage.last.top + (readVarIntFromStream() + 1 >> 1) + (currentPage.last.depth == 0 ? FetchTask.barHeight : 0);
                int kind = readVarIntFromStream();
                readVarIntFromStream();
                int length;
                if ((length = readVarIntFromStream()) != 0) {
                    byte[] data = new byte[length];
                    reader.readFully(data);
                    int extraLength;
                    if ((extraLength = readVarIntFromStream()) > 0) {
                        byte[] skipped = new byte[extraLength];
                        reader.readFully(skipped);
                    }

                    Sprite sprite = new Sprite(x, y, data, currentPage.last, (byte) kind);
                    currentPage.addNode(sprite);
                }
                break;
            }
            // Sprites with different types. Opcodes 10 and 89 give type 1, opcode 93 gives type 5,
            // and opcode 9 gives type 3 and becomes THJava.sysInfo. Opcode 89 has one more leading
            // operand.
            case 9:
            case 10:
            case 89:
            case 93: {
                int x = currentPage.last.left + (readVarIntFromStream() + 1 >> 1);
                int y = currentPage.last.top + (readVarIntFromStream() + 1 >> 1) + (currentPage.last.depth == 0 ? FetchTask.barHeight : 0);
                if (opcode == 89) {
                    readVarIntFromStream();
                }

                byte kind = (byte) readVarIntFromStream();
                readVarIntFromStream();
                int length;
                if ((length = readVarIntFromStream()) != 0) {
                    byte[] data = new byte[length];
                    reader.readFully(data);
                    int extraLength;
                    if ((extraLength = readVarIntFromStream()) > 0) {
                        byte[] skipped = new byte[extraLength];
                        reader.readFully(skipped);
                    }

                    Sprite sprite = new Sprite(x, y, data, currentPage.last, kind);
                    if (opcode != 10 && opcode != 89) {
                        if (opcode == 93) {
                            sprite.type = 5;
                        } else if (opcode == 9) {
                            THJava.sysInfo = sprite;
                            sprite.type = 3;
                        }
                    } else {
                        sprite.type = 1;
                    }

                    currentPage.addNode(sprite);
                    // sysInfo may also be left over from an earlier opcode 9 in the same page,
                    // since only opcode 1 clears it. Its data is blanked and its type set to 0
                    // whenever storage does not know the page URL.
                    if (THJava.sysInfo != null) {
                        storage.checkUrl(currentPage.getUrl());
                        if (!storage.urlKnown) {
                            THJava.sysInfo.data = BitmapFont.encode("");
                            THJava.sysInfo.type = 0;
                        }
                    }
                }
                break;
            }
            // Image data for a later Panel, keyed by a var-long id. The first image also triggers
            // the early layout, unless the message count already did.
            case 12: {
                if (this.earlyLayoutStage < 2) {
                    this.earlyLayoutStage = 2;
                    if (!THJava.canvas.rendered) {
                        THJava.canvas.setLocked(true);
                        THJava.canvas.relayout();
                        if (THJava.canvas.layoutMode == 0) {
                            THJava.canvas.setLocked(false);
                        }

                        stopRequested = false;
                    }
                }

                readVarIntFromStream();
                readVarIntFromStream();
                short width = (short) readVarIntFromStream();
                short height = (short) readVarIntFromStream();
                long imageId = readVarLong();
                int length;
                if ((length = readVarIntFromStream()) > 0) {
                    byte[] data = null;
                    int offset = 0;

                    try {
                        data = new byte[length];
                        // Read in chunks of 1 to 10 KB so the progress bar can advance.
                        int chunk;
                        int clamped;
                        // Each chunk is twice length / (1 + length × 100 / expected). For length
                        // 20000 and expected 100000, 20000 / 21 = 952 doubles to 1904, which is
                        // clamped into 1024..10240.
                        int step = (clamped = (chunk = length / (1 + length * 100 / currentPage.expectedLength) << 1) < 1024 ? 1024 : chunk) > 10240 ? 10240 : clamped;

                        do {
                            int count = step > length - offset ? length - offset : step;
                            reader.readRange(data, offset, count);
                            offset += count;
                            this.updateProgress();
                        } while (offset < length);
                    } catch (OutOfMemoryError e) {
                        // The unread bytes are skipped so the next opcode lines up, and the error
                        // then rises to runScriptLoop, which rethrows it for this opcode.
                        THJava.ensureFreeMemory(THJava.lowMemoryThreshold, null);
                        reader.skip(length - offset);
                        throw e;
                    } catch (Exception e) {
                        // IO errors skip the rest and rethrow unchecked. Other exceptions are
                        // swallowed, and the entry below is still created with what was read.
                        if (e instanceof IOException) {
                            reader.skip(length - offset);
                            throw sneakyThrow(e);
                        }
                    }

                    CacheEntry entry = new CacheEntry(data, imageId, width, height);
                    // Bytes 1 to 3 of the data are compared with "PNG" to mark PNG images.
                    if (data != null && length > 4 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
                        entry.isPng = true;
                    }

                    currentPage.addCacheEntry(entry);
                }
                break;
            }
            // Places a cached image by id. Opcode 15 has an extra operand and a link flag and sets
            // type 1; opcodes 13 and 94 are identical.
            case 13:
            case 15:
            case 94: {
                long imageId = readVarLong();
                int x = currentPage.last.left + (readVarIntFromStream() + 1 >> 1);
                int y = currentPage.last.top + (readVarIntFromStream() + 1 >> 1) + (currentPage.last.depth == 0 ? FetchTask.barHeight : 0);
                if (opcode == 15) {
                    readVarIntFromStream();
                }

                Panel panel = new Panel(x, y, imageId, currentPage.last);
                if (opcode == 15) {
                    panel.type = 1;
                    if (readVarIntFromStream() != 0) {
                        panel.linked = true;
                    }
                }

                currentPage.addNode(panel);
                break;
            }
            // The same as opcode 13, but with a width and height that stretch the image.
            case 14: {
                long imageId = readVarLong();
                int x = currentPage.last.left + (readVarIntFromStream() + 1 >> 1);
                int y = currentPage.last.top + (readVarIntFromStream() + 1 >> 1) + (currentPage.last.depth == 0 ? FetchTask.barHeight : 0);
                int width = readVarIntFromStream() + 1 >> 1;
                int height = readVarIntFromStream() + 1 >> 1;
                Panel panel;
                (panel = new Panel(x, y, imageId, currentPage.last)).setRight(width);
                panel.setBottom(height);
                panel.scaled = true;
                currentPage.addNode(panel);
                break;
            }
            // Finishes the page, sizing its scale to the page height plus the footer. It ends the
            // loop after a gc.
            case 16:
                if (currentPage != null) {
                    currentPage.setScale(currentPage.pageHeight + MenuController.footerHeight);
                }

                THJava.canvas.finishPage();
                System.gc();
                return true;
            case 18: {
                int index;
                ColorRegion color;
                // An index below the palette size reuses that color. Otherwise an RGB value
                // follows, masked to 24 bits, and is appended at the end whatever index was sent.
                if ((index = readVarIntFromStream()) < this.cachedColors.size()) {
                    color = (ColorRegion) this.cachedColors.elementAt(index);
                } else {
                    int rgb = readVarIntFromStream() & 0xFFFFFF;
                    color = new ColorRegion(rgb);
                    this.cachedColors.addElement(color);
                }

                ++colorIndex;
                currentPage.addNode(color);
                // The second color after the count was reset becomes the default color.
                if (colorIndex == 2) {
                    defaultColor = color.color;
                }
                break;
            }
            // Picks the largest page font whose size is at or below the halved size. With sizes
            // {12, 16, 20}, a raw value of 33 gives 17, which selects medium. The matching Level
            // node is added so the change applies from here on.
            case 19: {
                int size = readVarIntFromStream() + 1 >> 1;
                readVarIntFromStream();
                if (size >= fontSizes[2]) {
                    currentFont = selectFont(2, false);
                    currentPage.addNode(largeFontLevel);
                    break;
                }

                if (size >= fontSizes[1]) {
                    currentFont = selectFont(1, false);
                    currentPage.addNode(mediumFontLevel);
                    break;
                }

                currentFont = selectFont(0, false);
                currentPage.addNode(smallFontLevel);
                break;
            }
            // Rectangles. Opcode 20 is added directly, as shape type 3 when both arc values are
            // nonzero. Opcode 86 gets shape type 2 and goes to the page's pending list instead of
            // its nodes.
            case 20:
            case 86: {
                int x = currentPage.last.left + (readVarIntFromStream() + 1 >> 1);
                int y = currentPage.last.top + (readVarIntFromStream() + 1 >> 1) + (currentPage.last.depth == 0 ? FetchTask.barHeight : 0);
                int width = readVarIntFromStream() + 1 >> 1;
                int height = readVarIntFromStream() + 1 >> 1;
                ShapeNode shape = new ShapeNode(x, y, width, height, currentPage.last);
                if (opcode == 20) {
                    int arcWidth = readVarIntFromStream();
                    int arcHeight = readVarIntFromStream();
                    if (arcWidth != 0 && arcHeight != 0) {
                        shape.x3 = (short) arcWidth;
                        shape.y3 = arcHeight;
                        shape.shapeType = 3;
                    }

                    currentPage.addNode(shape);
                    break;
                }

                shape.shapeType = 2;
                currentPage.pending.addElement(shape);
                break;
            }
            // A button with an action. Its coordinates are halved by truncation, and its link
            // table is read and discarded. A zero length adds nothing.
            case 23: {
                int x = currentPage.last.left + (readVarIntFromStream() >> 1);
                int y = currentPage.last.top + (readVarIntFromStream() >> 1) + (currentPage.last.depth == 0 ? FetchTask.barHeight : 0);
                int width = readVarIntFromStream() >> 1;
                int height = readVarIntFromStream() >> 1;
                readVarIntFromStream();
                readVarIntFromStream();
                int length;
                if ((length = readVarIntFromStream()) != 0) {
                    byte[] action = new byte[length];
                    reader.readFully(action);
                    readBinaryTable(reader);
                    TextButton button = new TextButton(x, y, width, height, action, currentPage.last);
                    currentPage.addNode(button);
                }
                break;
            }
            // A single-choice list. The selected index arrives 1-based and is stored 0-based.
            case 24: {
                int x = currentPage.last.left + (readVarIntFromStream() + 1 >> 1);
                int y = currentPage.last.top + (readVarIntFromStream() + 1 >> 1) + (currentPage.last.depth == 0 ? FetchTask.barHeight : 0);
                int width = readVarIntFromStream() + 1 >> 1;
                int height = readVarIntFromStream() + 1 >> 1;
                readVarIntFromStream();
                short selected = (short) readVarIntFromStream();
                int length;
                byte[] items = new byte[length = readVarIntFromStream()];
                if (length > 0) {
                    reader.readFully(items);
                }

                DropDownList list = new DropDownList(x, y, width, height, items, selected - 1, currentPage.last, false);
                currentPage.addNode(list);
                break;
            }
            // A list with the final flag set. Its selected index is kept as sent.
            case 25: {
                int x = currentPage.last.left + (readVarIntFromStream() + 1 >> 1);
                int y = currentPage.last.top + (readVarIntFromStream() + 1 >> 1) + (currentPage.last.depth == 0 ? FetchTask.barHeight : 0);
                int width = readVarIntFromStream() + 1 >> 1;
                int height = readVarIntFromStream() + 1 >> 1;
                short selected = (short) readVarIntFromStream();
                byte[] items = new byte[readVarIntFromStream()];
                reader.readFully(items);
                DropDownList list = new DropDownList(x, y, width, height, items, selected, currentPage.last, true);
                currentPage.addNode(list);
                break;
            }
            // A check box, drawn 2 pixels above the given y.
            case 26: {
                byte[] label = new byte[readVarIntFromStream()];
                reader.readFully(label);
                int x = currentPage.last.left + (readVarIntFromStream() >> 1);
                int y = currentPage.last.top + (readVarIntFromStream() >> 1) + (currentPage.last.depth == 0 ? FetchTask.barHeight : 0);
                int checked = readVarIntFromStream();
                CheckBox box = new CheckBox(x, y - 2, label, checked == 1, currentPage.last, true);
                currentPage.addNode(box);
                break;
            }
            // Like opcode 26, but with the flag false. The box is also added to the page's radio
            // buttons so they can be grouped.
            case 27: {
                byte[] label = new byte[readVarIntFromStream()];
                reader.readFully(label);
                int x = currentPage.last.left + (readVarIntFromStream() >> 1);
                int y = currentPage.last.top + (readVarIntFromStream() >> 1) + (currentPage.last.depth == 0 ? FetchTask.barHeight : 0);
                int checked = readVarIntFromStream();
                CheckBox box = new CheckBox(x, y - 2, label, checked == 1, currentPage.last, false);
                currentPage.radioButtons.addElement(box);
                currentPage.addNode(box);
                break;
            }
            default:
                break;
        }

        return false;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so any Throwable, checked or not, leaves unchanged.
        // The method never returns; callers write throw sneakyThrow(e) only so the compiler sees
        // the path end.
        throw (T) thrown;
    }
}
