/*
 * Runs the application as a MIDlet and dispatches its commands. The constructor detects device
 * traits, shows the canvas and starts a thread whose run() loads settings, strings and the
 * session, then either reopens the start page or sets up the menu bar and timers. User actions
 * arrive as integer codes in handleCommand, which builds menus, opens screens or sends tagged text
 * requests. Every outgoing request goes through sendMessage: it may switch locally between cached
 * pages, adds state tags such as FB, LN and queued output, then runs a MenuState request on its
 * own thread. Nearly all state sits in static fields shared with the other classes, and memory
 * pressure is handled by ensureFreeMemory pruning page widgets.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Implements Runnable so the same instance serves as the startup thread body; the constructor
 * starts it once and restartSession starts it again when no session has begun.
 */
public final class THJava extends MIDlet implements Runnable {
    public static boolean wirelessSupported = false;

    public static Vector historyList = null;

    public static boolean debugMode = false;
    public static boolean pickingBookmark = false;
    /**
     * One tenth of the heap size seen at class load after subtracting 140000 bytes. For a
     * 2,000,000-byte heap this is 186,000, the free-memory target used after out-of-memory errors.
     */
    public static int lowMemoryThreshold = (int) ((Runtime.getRuntime().totalMemory() - 140000) / 10);

    public static boolean isP910 = false;
    /**
     * Set by detectDevice: 1 only when the bundled test image loads and the platform string does
     * not contain "j2me", otherwise 0.
     */
    public static int imageSupportMode = 0;
    public static boolean isIntentJte = false;
    public static boolean isSony = false;
    public static boolean isP9xx = false;
    /**
     * Cleared together with rootPage by clearRootPage, which switchPage calls before changing
     * pages.
     */
    public static boolean launchPending = false;
    public static ErrorInfo rootPage = null;
    public static boolean isLoading = false;
    public static boolean isNokia = false;
    public static boolean autoSave = true;
    public static boolean liteMode = false;
    /**
     * Set to 1 by ensureFreeMemory when pruning throws; case 118 builds its error menu from codes
     * 1 and 2, and sendErrorReport sends the value as ERRORTYPE.
     */
    static int errorCode = 0;
    public static int requestGuard = 1;
    public static boolean showHelpItems = true;
    /**
     * Assigned in the constructor before the startup thread begins, because run() and the static
     * helpers reach the MIDlet through it.
     */
    public static THJava instance;
    public static MenuController menuController;

    public static CanvasView canvas = null;
    public static boolean initialized = false;
    /**
     * Whole decoded text of the latest response; its first five characters hold the status code. A
     * non-null value means at least one response has arrived, which Stop (case 6), the timer tick
     * and updateSoftKeys check.
     */
    public String lastResponse;
    /**
     * Created in the constructor only after the canvas is shown; onTimerTick and updateProgress
     * read its status, base and lastPainted values.
     */
    public ProgressBar ticker;
    /**
     * Stays null until run() creates it on the first pass; handleCommand ignores every command
     * while it is null, and run() uses null to decide whether to initialise.
     */
    public static ScriptRunner session = null;
    /**
     * Index of the cached page now shown, or -1 for none. A GB tag aims at currentPage - 1 and a
     * GF tag at currentPage + 1.
     */
    public static int currentPage = -1;
    /**
     * Sent as the second number of every FB tag. updateSoftKeys offers Back in lite mode only
     * while it is positive, and the Advanced menu adds the forward item only when it differs from
     * currentPage.
     */
    public static int fbCounter = 0;
    /**
     * savedPage and savedSub are copied back into currentMode and modeSub when the lite-mode back
     * command restores the previous page.
     */
    public static int savedPage = 0;
    public static int savedSub = 0;
    /**
     * switchPage sets currentMode and modeSub from the high and low 16 bits of
     * OverlayNode.defaultValue after a pending overlay, and to 0 otherwise; modes 1 and 2 enable
     * the result commands 27, 29 and 30.
     */
    public static int currentMode = 0;
    public static int modeSub = 0;
    /**
     * True while the bookmark list opened by command 34 is on screen; command 35 and case 2 clear
     * it.
     */
    public static boolean listVisible = false;
    /**
     * The screen commands are all created again, with current labels, by rebuildCommands.
     */
    public static Command cmdPrimary = null;
    private static Command cmdSecondary = null;
    public static Command cmdBack = null;
    public static Command cmdCancel = null;
    private static Command cmdSave = null;
    private static Command cmdBookmarkAdd = null;
    public static Command cmdBookmarkGo = null;
    public static Command cmdClear = null;
    public static Command cmdExit = null;
    public static Command cmdMenu = null;
    /**
     * Alternative label for the first settings item, used when a forced layout mode 2 is in
     * effect; rebuildCommands reloads it from the string table.
     */
    private static Choice homeTitle = StringTable.get(36);
    /**
     * Shared empty label, used to blank a soft key and as the default text of dialogs.
     */
    public static final Choice emptyString = new Choice("");
    /**
     * Progress of sending the key string: 0 not yet sent, 1 being added to a message, 2 sent or
     * announced as empty; only sendKeyedData moves it.
     */
    public byte keyState = 0;
    /**
     * When set and a session has started, the next sendMessage call forces the request over https
     * and clears the flag, so it applies to one request only.
     */
    public static boolean pendingRefresh = false;
    /**
     * Created lazily by prepareView with the screen width and then kept.
     */
    public static FetchTask fetchTask = null;
    /**
     * The idle timer is one-shot and replaced on every start; the refresh timer, started in
     * initSession, repeats every 30 seconds after a 2-second delay.
     */
    private static Timer idleTimer = null;
    private static Timer refreshTimer = null;
    private static AnimationTask idleTask = null;
    private static AnimationTask refreshTask = null;

    public static Sprite sysInfo = null;

    /**
     * With compact mode, pages are cached as OverlayNodes, so GB and GF can switch locally and
     * requests carry an FB tag naming the page shown.
     */
    public static boolean useCompactMode = true;
    // flag sent with the <DR> checkbox reply
    public static boolean extendedMode = false;
    // screens wider than 176 pixels get the large help pages
    public static boolean highResolution = false;
    // each page records the size of the reply that brought it
    public static boolean keepHistory = false;

    /**
     * Set by the Stop command and cleared again by the next sendMessage call.
     */
    private static boolean commandPending = false;

    /**
     * Holds the message withheld while bit 1 of InputState.flags is clear; command 135 sets that
     * bit and sends it. A second withheld message replaces the first.
     */
    public static String pendingMessage = null;
    public static String lastUrl = null;
    /**
     * Last FZ and LP tags sent by sendWithState; later requests that lack their own FZ tag queue
     * it again so the server side stays in step.
     */
    public static String savedState = null;
    public static String appName;

    // recreates the screen commands and normalises the user agent setting
    public static void rebuildCommands() {
        // Old commands are removed before new objects replace them, so the canvas does not keep
        // the previous instances next to the new ones; nothing is removed when no canvas exists
        // yet.
        if (canvas != null) {
            if (cmdPrimary != null) {
                canvas.removeCommand(cmdPrimary);
            }
            if (cmdSecondary != null) {
                canvas.removeCommand(cmdSecondary);
            }
            if (cmdBack != null) {
                canvas.removeCommand(cmdBack);
            }
            if (cmdCancel != null) {
                canvas.removeCommand(cmdCancel);
            }
            if (cmdSave != null) {
                canvas.removeCommand(cmdSave);
            }
            if (cmdBookmarkAdd != null) {
                canvas.removeCommand(cmdBookmarkAdd);
            }
            if (cmdBookmarkGo != null) {
                canvas.removeCommand(cmdBookmarkGo);
            }
            if (cmdClear != null) {
                canvas.removeCommand(cmdClear);
            }
            if (cmdExit != null) {
                canvas.removeCommand(cmdExit);
            }
        }
        // The last argument is the priority, so lower numbers sort first.
        cmdPrimary = new Command(StringTable.get(47).toString(), Command.OK, 1);
        // Labels are read from the string table on each call, so rebuilding picks up whatever
        // strings are loaded now.
        cmdSecondary = new Command(StringTable.get(47).toString(), Command.OK, 1);
        cmdBack = new Command(StringTable.get(26).toString(), Command.BACK, 2);
        cmdCancel = new Command(StringTable.get(20).toString(), Command.BACK, 3);
        cmdSave = new Command(StringTable.get(50).toString(), Command.OK, 1);
        cmdBookmarkAdd = new Command(Choice.concat(Choice.concat(StringTable.get(57), new Choice(" ")), StringTable.get(21)).toString(), Command.OK, 5);
        cmdBookmarkGo = new Command(Choice.concat(Choice.concat(StringTable.get(57), new Choice(" ")), StringTable.get(22)).toString(), Command.OK, 6);
        cmdClear = new Command(StringTable.get(93).toString(), Command.OK, 4);
        cmdExit = new Command(StringTable.get(225).toString(), Command.OK, 2);
        // Keeps userAgent to one of two table values. A value whose first 11 characters match
        // entry 98 exactly, case included, becomes entry 98. Any other non-empty value becomes
        // entry 99.
        if (InputState.userAgent != null && InputState.userAgent.length() != 0) {
            // If entry 98 is shorter than 11 characters, regionMatches returns false and the agent
            // becomes entry 99.
            if (InputState.userAgent.regionMatches(false, 0, StringTable.get(98).toString(), 0, 11)) {
                InputState.userAgent = StringTable.get(98).toString();
            } else {
                InputState.userAgent = StringTable.get(99).toString();
            }
        } else {
            InputState.userAgent = StringTable.get(98).toString();
        }
        homeTitle = StringTable.get(36);
        // Exceptions from reopening the start page or restarting the timer are swallowed, so the
        // new commands and user agent stay in place.
        try {
            // Only a page of kind 1 is reopened here, for the current tab, with false as the
            // second argument.
            if (ScriptRunner.currentPage != null && ScriptRunner.currentPage.pageKind == 1) {
                MenuState.openStartPage(ScriptRunner.currentTab, false);
            }
            updateSoftKeys();
            startIdleTimer();
        } catch (Exception e) {
        }
    }

    /**
     * detectDevice runs before the canvas exists, and highResolution is taken from the canvas
     * width right after it is shown. Any exception or out-of-memory error in this sequence is
     * swallowed, so the startup thread may not be started.
     */
    public THJava() {
        session = null;
        try {
            detectDevice();
            instance = this;
            CanvasView.show(canvas = new CanvasView());
            highResolution = canvas.getWidth() > 176;
            repaintNow();
            ticker = new ProgressBar();
            Thread t = new Thread(instance);
            t.start();
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }
    }

    // sets up the menu bar and starts the refresh timer
    public static synchronized void initSession() {
        // Called from run() on the first pass and guarded there by the initialized flag. bar.set
        // takes a label, a command code and a slot: slot 0 gets label 19 with command 1, which
        // opens the main menu, and slot 1 is blanked.
        menuController = new MenuController();
        canvas.attach(instance);
        MenuController.bar.set(emptyString, 0, 1);
        MenuController.bar.set(StringTable.get(19), 1, 0);
        rebuildCommands();
        initialized = true;
        try {
            startIdleTimer();
            refreshTimer = new Timer();
            refreshTask = new AnimationTask(1);
            // The refresh task first fires 2 seconds from now and then every 30 seconds; failures
            // to schedule are ignored.
            refreshTimer.schedule(refreshTask, 2000, 30000);
        } catch (Exception e) {
        }
    }

    // a code has 26 characters; the hex values at offsets 12, 14 and 16 are range-checked
    public static boolean isValidCode(String code) {
        if (code.length() != 26)
            return false;

        if (code.length() > 12) {
            // getBytes uses the default encoding, so these are byte offsets; they match character
            // offsets only for single-byte text.
            String tm = new String(code.getBytes(), 12, 2);
            String th = new String(code.getBytes(), 14, 2);
            String td = new String(code.getBytes(), 16, 2);

            // Integer.parseInt throws NumberFormatException for a pair that is not hexadecimal,
            // and that exception leaves this method uncaught.
            int total_minutes = Integer.parseInt(tm, 16);
            int total_hours = Integer.parseInt(th, 16);
            int total_days = Integer.parseInt(td, 16);

            // Worked case: a pair "6C" parses to 108 and passes the minutes check, "0C" parses to
            // 12 and fails the hours range 0 to 11, and "00" fails the days range 1 to 31.
            if (total_minutes < 108 || total_hours < 0 || total_hours > 11 || total_days <= 0 || total_days > 31)
                return false;
        }
        return true;
    }

    // the first five characters of the last response hold the status code
    public final int getStatusCode() {
        // Stays -1 when lastResponse is null, shorter than five characters or not a number, since
        // every such failure is caught.
        int code = -1;
        try {
            code = Integer.parseInt(lastResponse.substring(0, 5));
        } catch (Exception e) {
        }
        return code;
    }

    public final void handleResponse(byte[] message) {
        // lastResponse keeps the whole decoded message, including the status prefix.
        lastResponse = BitmapFont.decode(message);
        // Messages of five bytes or fewer leave responseText unchanged. Otherwise bytes 5 to the
        // end become the text, decoded with the default encoding.
        if (message.length > 5) {
            String text;
            InputState.responseText = text = new String(message, 5, message.length - 5);
            // initialResponseText keeps the first non-empty response text; later responses do not
            // replace it.
            if (InputState.initialResponseText == null || InputState.initialResponseText.equals(""))
                InputState.initialResponseText = text;
        }
    }

    //switches active page
    private static void switchPage(int index) {
        clearRootPage();
        // Both the outgoing and the requested page are looked up in the cache by their index.
        OverlayNode currentNode = OverlayNode.find(currentPage);
        OverlayNode newMarker = OverlayNode.find(index);
        CanvasView myCanvas = canvas;

        //find out if there is a page waiting to be shown
        int pending = 0;
        // A pending overlay takes priority over the requested index, and the outgoing page's
        // scroll state is not saved in that case.
        if (OverlayNode.pending != null) {
            currentNode = null;
            newMarker = OverlayNode.pending;
            pending = 1;
            currentMode = 1;
        }

        // With no cached node and no pending overlay nothing changes, although the root page has
        // already been cleared.
        if (newMarker == null) {
            return;
        }

        //store current page information
        if (currentNode != null) {
            currentNode.bottomScrollBar = CanvasView.bottomScrollBar;
            currentNode.rightScrollBar = CanvasView.rightScrollBar;
            if (ScriptRunner.currentPage != null) {
                ErrorInfo pageObj = ScriptRunner.currentPage.root;
                if (pageObj != null) {
                    // The saved origin is the page root's own scroll plus the canvas scroll, so
                    // scrollTo can later restore the same absolute position.
                    int px = pageObj.getScrollX() + myCanvas.scrollX;
                    int py = pageObj.getScrollY() + myCanvas.scrollY;
                    currentNode.originX = px;
                    currentNode.originY = py;
                    currentNode.cursorX = myCanvas.cursorX;
                    currentNode.cursorY = myCanvas.cursorY;
                }
                // The outgoing page is unloaded before currentPage is replaced, after its position
                // has been stored.
                ScriptRunner.currentPage.unload();
            }
        }

        ScriptRunner.currentPage = newMarker.page;
        canvas.resetPage();

        // The multiplication runs before the integer division; with a 600-pixel page and a 3/4
        // ratio the factor becomes 450.
        CanvasView.scrollFactor = ScriptRunner.currentPage.root.contentHeight * CanvasView.scaleNumerator / CanvasView.scaleDenominator; //scale the scroll factor according to page size
        canvas.layoutPage();

        //update the default page
        if (pending == 0) {
            // Only a normal switch records the new page as the default; a pending overlay is not
            // selected.
            OverlayNode.select(newMarker.priority);
        }

        currentPage = newMarker.priority;
        currentMode = 0;
        modeSub = 0;
        if (pending != 0) {
            // The default value packs two numbers: 0x00010003 gives currentMode 1 and modeSub 3.
            currentMode = ((OverlayNode.defaultValue >> 16) & 0xffff);
            modeSub = (OverlayNode.defaultValue & 0xffff);
        }

        //update other page attributes
        CanvasView.rightScrollBar = newMarker.rightScrollBar;
        CanvasView.bottomScrollBar = newMarker.bottomScrollBar;
        // Page storage and the loaded image are cleared so nothing from the previous page carries
        // over.
        ScriptRunner.storage.clear();
        CanvasView.loadedImage = null;  //clear any loaded image

        //display initialization
        updateSoftKeys();
        // The page is rendered once with fullRender on and both flags are switched off afterwards,
        // so later paints take the normal path.
        myCanvas.setRendering(false);
        myCanvas.prepare();
        CanvasView.fullRender = true;
        myCanvas.setRendering(true);
        myCanvas.render();
        myCanvas.setRendering(false);
        CanvasView.fullRender = false;

        // forcedMode, set by the lite-mode back command, is used up by one switch: that switch
        // lays out in mode 2 and the field returns to 0.
        if (myCanvas.forcedMode != 0) {
            myCanvas.forcedMode = 0;
            myCanvas.setLayoutMode(2);
        } else
            myCanvas.setLayoutMode(0);

        // The saved cursor is restored before scrolling to the saved origin.
        myCanvas.cursorX = newMarker.cursorX;
        myCanvas.cursorY = newMarker.cursorY;

        myCanvas.scrollTo(newMarker.originX, newMarker.originY);

        // -2 keeps the checks for a non-negative default in sendMessage and the back command from
        // matching any cached page until a normal switch sets it again.
        if (pending != 0) {             //reset the default to the 'real' page
            OverlayNode.defaultValue = -2;
            OverlayNode.clearPending();
        } else
            OverlayNode.defaultValue = currentPage;

        repaintNow();
        System.gc();
    }

    public static void sendMessage(String message, int flags) {
        try {
            // Flag bits: 0x1 clear means notify on success, 0x2 clear means send at once, 0x4
            // skips a check, 0x8 allows a local page switch, 0x10 forces https, 0x20 marks busy
            // and 0x40 shares the previous cache. For example 40 is 0x28, a local switch plus
            // busy.
            boolean pageChange = (flags & 0x8) != 0;
            int targetPage = -1;
            if (pageChange) {
                // GB aims at the previous index and GF at the next; a message with neither tag
                // does no local switch.
                if (message.indexOf("<GB") >= 0) {
                    targetPage = currentPage - 1;
                } else if (message.indexOf("<GF") >= 0) {
                    targetPage = currentPage + 1;
                } else {
                    pageChange = false;
                }
                // Only a non-negative target is checked for a cached node; if none exists the
                // message goes to the server instead.
                if (targetPage >= 0) {
                    if (OverlayNode.find(targetPage) == null) {
                        pageChange = false;
                    }
                }
                //perform local page switch
                if (pageChange) {
                    // The local switch replaces the request entirely, so nothing is sent.
                    switchPage(targetPage);
                    return;
                }
            }

            // The message is recorded before tags are added; command 140 resends it from
            // lastSentMessage.
            ScriptRunner.lastSentMessage = message;

            //clear any pending command
            if (OverlayNode.cleared || commandPending) {
                commandPending = false;
            }
            // A request may carry an FB page tag only when no input is awaited and it is not a DR
            // or SE message.
            boolean canFlip = !(session.waitingForInput || message.indexOf("<DR") >= 0 || message.indexOf("<SE") >= 0);

            if (session != null && ScriptRunner.currentPage != null) {
                // A fixed page, or one at level 2 or more, cannot be flipped, and the request is
                // prefixed with FB -9 -9 instead.
                if (ScriptRunner.currentPage.fixedLevel >= 2 || ScriptRunner.currentPage.fixed) {
                    canFlip = false;
                    //set base to negative value if the page is fixed
                    message = "<FB -9 -9>\r\n" + message;
                }
            }
            // In lite mode any message without one of these five tags loses its FB tag and, unless
            // input is awaited, gets an HP prefix.
            if (liteMode && message.indexOf("<mc") < 0 && message.indexOf("<url") < 0 && message.indexOf("<BS") < 0 && message.indexOf("<ST") < 0 && message.indexOf("<LN") < 0) {
                canFlip = false;
                if (!session.waitingForInput) {
                    message = "<HP>\r\n" + message;
                }
            }
            // Until bit 1 of InputState.flags is set, every message except a QT or EU one is held
            // in pendingMessage and only EU is sent; command 135 sets the bit and sends the held
            // text.
            if ((InputState.flags & 1) != 1 && (message.toUpperCase().indexOf("<QT>") == -1) && (message.toUpperCase().indexOf("<EU>") == -1)) {
                pendingMessage = message;
                message = "<EU>\r\n";
            } else {
                // The FB tag names the page shown and fbCounter: page 2 with counter 5 gives FB 2
                // 5. Lite mode uses the default page when it is non-negative; with no page at all
                // no tag is added.
                if (canFlip && useCompactMode) {
                    if (liteMode && OverlayNode.defaultValue >= 0) {
                        message = "<FB " + OverlayNode.defaultValue + " " + fbCounter + ">\r\n" + message;
                    } else if (currentPage >= 0) {
                        message = "<FB " + currentPage + " " + fbCounter + ">\r\n" + message;
                    }
                } else {
                    // Outside compact mode, a request after a stop still carries the page tag
                    // unless it already has an HP tag.
                    if (ScriptRunner.stopRequested && !useCompactMode) {
                        if (message.indexOf("<HP") < 0) {
                            if (currentPage >= 0) {
                                message = "<FB " + currentPage + " " + fbCounter + ">\r\n" + message;
                            }
                        }
                    }
                }
            }
            // The LN tag is added unless bit 4 of the flags is set or one is present. With
            // selectedId 3 it reads LN 1 10 3.
            if ((InputState.flags & 4) != 4 && message.indexOf("<LN 1") == -1) {
                message += "<LN 1 " + 10 + " " + StringTable.selectedId + ">\r\n";
            }
            // Buffered output joins this request and the buffer is emptied, except when the
            // message contains EU; the buffer is then kept for a later send.
            if (ScriptRunner.outputBuffer.length() > 0) {
                //check if EU is not in the buffer
                if (!(message.indexOf("<EU>") > -1)) {
                    message += ScriptRunner.outputBuffer.toString();
                    //flush
                    ScriptRunner.outputBuffer.delete(0, ScriptRunner.outputBuffer.length());
                }
            }

            //append the latest link page to update local resource cache
            if (savedState != null && message.indexOf("<FZ") < 0) {
                MenuState.removePendingTag("<FZ");
                MenuState.removePendingTag("<LP");
                MenuState.appendPending(savedState);
            }

            // The active request is captured before the new one is built so flag 0x40 can reuse
            // its cache.
            MenuState previous = MenuState.active;
            MenuState request = new MenuState(message);
            request.notifyOnSuccess = (flags & 1) == 0;
            request.autoSend = (flags & 2) == 0;
            request.skipCheck = (flags & 4) == 4;
            request.forceHttps = (flags & 0x10) == 16;
            if ((flags & 0x20) == 0x20) {
                MenuState.busy = true;
            }
            if ((flags & 0x40) != 0) {
                // Without a previous cache, flag 0x40 gets a new empty OverlayNode.
                if (previous != null && previous.cache != null) {
                    request.cache = previous.cache;
                } else {
                    request.cache = new OverlayNode();
                }
            }

            // pendingRefresh is used up only after a session has started; before that it stays
            // set.
            if (pendingRefresh && MenuState.sessionStarted) {
                request.forceHttps = true;
                pendingRefresh = false;
            }

            // Every request runs on its own thread, and the yield gives a request sent at once a
            // chance to start right away.
            Thread thread = new Thread(request);
            thread.start();
            if (request.autoSend) {
                Thread.yield();
            }
        } catch (Exception e) {

        } catch (OutOfMemoryError e) {
            // Out of memory drops this request and prunes the current page down to the low-memory
            // threshold.
            ensureFreeMemory(lowMemoryThreshold, null);
        }
    }

    public static void sendToBase(String message, int mode) {
        // The position tag goes before the message, ahead of any prefixes sendMessage adds.
        sendMessage(ScriptRunner.buildPositionTag() + message, mode);
    }

    public static void sendTagged(String message) {
        int mode = 0;
        // Messages with an NT tag share the previous request's cache through flag 0x40; all other
        // flags stay clear.
        if (message.indexOf("<NT") >= 0) {
            mode = 0x40;
        }
        sendMessage(message, mode);
    }

    public static void sendPlain(String message) {
        // Flag 0x2 is the only one set, so autoSend is false and the thread is started without a
        // yield.
        sendMessage(message, 0x2);
    }

    public static void recoverFromLowMemory() {
        // The current page is asked to free 45000 bytes before the wider pruning, then the view is
        // scrolled to the top and rendered again.
        ScriptRunner.currentPage.freeMemory(45000);
        //clean as much memory as you can
        ensureFreeMemory(lowMemoryThreshold, null);
        //paint the current page
        CanvasView.resetScroll(0);
        canvas.setRendering(true);
        canvas.render();
        canvas.setRendering(false);
        canvas.repaint();
        System.gc();
    }

    protected final void startApp() {
    }

    public final void run() {
        try {
            // The setup runs on the first pass only; when restartSession starts the thread again
            // with a session present, it goes straight to the start-page check.
            if (session == null) {
                InputState.init();
                InputState.load();
                canvas.readDeviceAttributes();
                StringTable.load();
                // When bit 0x1 of stateFlags is set, every record store whose name contains
                // FontData is deleted before the fonts are used.
                if ((InputState.stateFlags & 0x1) == 1) {
                    String[] rsList = RecordStore.listRecordStores();
                    for (int i = 0; rsList != null && i < rsList.length; i++) {
                        if (rsList[i].indexOf("FontData") != -1)
                            InputState.deleteStore(rsList[i]);
                    }
                }
                session = new ScriptRunner();
                //make sure there is a default user agent and server
                if (InputState.userAgent == null || InputState.userAgent.length() == 0)
                    InputState.userAgent = StringTable.get(98).toString();

                // A missing host gets a built-in default so the first request has somewhere to go.
                if (InputState.serverHost == null || InputState.serverHost.length() <= 0) {
                    InputState.serverHost = "us.server.example";
                }
            }

            if (!MenuState.finished) {
                // Resuming reopens the start page and returns before initSession, when a resume is
                // requested or subscriptions exist, bit 0x1 of stateFlags is clear and bit 0x4 of
                // flags is set.
                if ((InputState.resumeRequested || ScriptRunner.storage.subscriptions.size() != 0) &&
                        (InputState.stateFlags & 0x1) == 0 &&
                        (InputState.flags & 0x4) != 0) {
                    MenuState.openStartPage(ScriptRunner.currentTab, true);
                    return;
                }
            }

            // initSession runs once; later passes skip it.
            if (!initialized) {
                initSession();
            }
            (new MenuState()).post(true);
        } catch (Exception ex) {
        } catch (OutOfMemoryError e) {
            // Out of memory during startup falls back to freeing page memory and rendering again.
            recoverFromLowMemory();
        }
    }

    /**
     * Preferences, subscriptions and history are saved before the image cache is cleared and the
     * stores are closed; without storage nothing happens.
     */
    public static final void releaseResources() {
        if (ScriptRunner.storage != null) {
            Storage.savePreferences();
            Storage.saveSubscriptions();
            Storage.saveHistory();
            ScriptRunner.storage.clearImageCache();
            ScriptRunner.storage.closeStores();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        //force to close current stream
        if (MenuState.sessionStarted) {
            StreamReader.current = null;
            ScriptRunner.releaseReader();
            ScriptRunner.currentPage = null;
            BitmapFont.unloadAll();
            //send a quit command
            sendMessage("<QT>\r\n", 0x2);
        }

        // Any exit state other than 9 marks the pending data and history for writing by
        // releaseResources.
        if (InputState.exitState != 9) {
            Storage.flushPending = true;
            Storage.historyPending = true;
        }

        InputState.save();
        //clean up objects
        releaseResources();
        //allow other threads to exit
        MenuState.finished = false;
    }

    // timer callback for idle updates
    public final void onTimerTick() {
        // The loading flag keeps ticks from overlapping; it is set here and cleared elsewhere when
        // loading ends.
        if (!ProgressBar.loading) {
            ProgressBar.loading = true;
            // Progress above 20 is reset to base 0 and repainted at 0.
            if (ticker.status > 20) {
                ticker.base = 0;
                updateProgress(0);
            }

            // When every font token of the coverage mode is present, something is to be resumed or
            // subscribed, and a response has arrived, slot 1 becomes Stop with command 6 and the
            // idle timer stops.
            if (allTokensPresent(InputState.coverageMode) && (InputState.resumeRequested || ScriptRunner.storage.subscriptions.size() > 0) && instance.lastResponse != null) {
                MenuController.bar.set(StringTable.get(27), 6, 1);
                resetMenuState();
            }
        }
    }

    public final void updateProgress(int percent) {
        // The shown value is percent plus the current base.
        ticker.setValue(percent + ticker.base);
        if (canvas.isShown()) {
            //repaint on reset, near completion or after a change of at least two points
            if (percent == 0 || ticker.status >= 90 || ticker.status - ticker.lastPainted >= 2) {
                canvas.repaint();
            }
        }
        else if (ticker.status - ticker.lastPainted >= 15)
            canvas.repaint();
    }

    //displays an alert with a given title and message
    public static void showAlert(String title, String line) {
        // The alert has no image and never times out, so the user must dismiss it.
        Alert alert = new Alert(title, line, null, AlertType.CONFIRMATION);
        alert.setTimeout(Alert.FOREVER);
        CanvasView.show(alert);
    }

    // split a string into tokenz using the seperator specified
    public static Vector splitString(String inStr, String spl) {
        Vector tokens = new Vector();
        int seek = 0;
        int txtlen = inStr.length();
        int sploc = 0;
        int spllen = spl.length();
        // Each piece between separators is trimmed. "a, b,,c" split on "," gives a, b, an empty
        // string and c.
        while ((sploc = inStr.indexOf(spl, seek)) != -1) {
            tokens.addElement(inStr.substring(seek, sploc).trim());
            seek = sploc + spllen;
        } // end while
        // now, add the rest of the string back
        if (seek < txtlen) {
            tokens.addElement(inStr.substring(seek).trim());
        }
        return tokens;
    }

    static void showItemMenu(Widget comp) {
        int total = Storage.searchEngines.size();
        // Widget coordinates are turned into screen coordinates by subtracting the owner's and the
        // canvas scroll and adding the canvas margin.
        int xMod = comp.left - comp.owner.getScrollX();
        int x = xMod - canvas.scrollX + canvas.marginX;
        int yMod = comp.top - comp.owner.getScrollY();
        int y = yMod - canvas.scrollY + canvas.marginY;
        // setup menu for interaction
        resetMenuState();
        MenuController.bar.set(StringTable.get(44), 101, 0);
        MenuController.bar.set(StringTable.get(20), 2, 1);

        MenuBuilder menu = new MenuBuilder(total, x, y, ScriptRunner.selectFont(2, false));
        // The popup is two fifths of the view width: 240 pixels give 96.
        int menuWidth = (canvas.viewWidth << 1) / 5;
        menu.setWidth(menuWidth);
        menu.setPopup();
        menu.setCompact();
        // Only engines with a title get a row, and each row keeps its index into searchEngines, so
        // a choice maps back to the stored list.
        for (int i = 0; i < total; i++) {
            Bookmark link = (Bookmark) (Storage.searchEngines.elementAt(i));
            if (link.title != null) {
                menu.addLink(147, link, i);
            }
        }
        menu.setHighlight(Storage.selectedEngine);
        MenuController.show(menu);
        canvas.repaint();
    }

    /**
     * The name, contact and problem fields are sent empty; fields are separated by ^ inside one SE
     * tag.
     */
    private static void sendErrorReport() {
        String problem = "";
        String name = "";
        String phone = "";

        StringBuffer msg = new StringBuffer();
        msg.append("<SE ");
        msg.append("NAME: ").append(name);
        msg.append("^PHONENUMBER / EMAIL:").append(phone);
        msg.append("^OTHERS:").append(problem);
        msg.append("^ERRORTYPE:").append(errorCode);
        msg.append("^PLATFORM NAME:").append(Util.platform);

        String url = ScriptRunner.currentPage.getUrl();
        // When the page has no URL or only one character, the last URL the runner saw is reported
        // instead.
        if (url == null || url.length() <= 1)
            url = ScriptRunner.lastUrl;
        msg.append("^URL:").append(url);
        msg.append("^SERVER:").append(InputState.serverHost);

        msg.append(">\r\n");

        // The SE tag stops sendMessage from adding an FB tag to this report.
        sendTagged(msg.toString());
    }

    static void restartSession() {
        try {
            // With a live session only a refresh is sent; otherwise the active request is cleared,
            // loading is marked and run() starts again on a new thread.
            CanvasView.show(canvas);
            //we do not need to reload the startup page
            if (MenuState.sessionStarted) {
                sendTagged("<RF>\r\n");
                return;
            }
            MenuState.active = null;
            ProgressBar.loading = true;
            new Thread(instance).start();
        } catch (Exception ex) {
        } catch (OutOfMemoryError e) {
            ensureFreeMemory(lowMemoryThreshold, null);
        }
    }

    public final void handleCommand(int command) {
        try {
            // An open dialog sees every command first, the idle timer is stopped, and after the
            // switch the Menu label and the timer return unless a case cleared setTimer or a
            // dialog is open.
            if (session == null)
                return;
            boolean setTimer = true;

            if (CanvasView.activeDialog != null) {
                CanvasView.activeDialog.onCommand(command);
            }

            stopIdleTimer();
            switch (command) {
                case 0:
                    //cancel menu
                    setTimer = false;
                    break;

                case 1://Menu
                    // The main menu is built only when no menu is open. Slot 0 gets label 44 with
                    // command 101 and slot 1 label 20 with command 2; index tracks the next row
                    // position.
                    if (MenuController.activeMenu == null) {
                        resetMenuState();
                        MenuController.bar.set(StringTable.get(44), 101, 0);
                        int index = 0;
                        MenuController.bar.set(StringTable.get(20), 2, 1);
                        MenuBuilder menu = new MenuBuilder(-1, 0, MenuController.menuOffset);

                        // The lite menu has two fixed items and then items that depend on the
                        // network mode and the current tab kind.
                        if (liteMode) {
                            index++;
                            menu.addShortcutItem(3, StringTable.get(58), '3', 0, null);
                            index++;
                            menu.addItem(157, StringTable.get(109), 1, null);

                            if (TabItem.current != null && NetworkState.current.mode == 2) {
                                if (TabItem.current.kind == 0) {
                                    index++;
                                    menu.addItem(98, StringTable.get(116), 2, null);
                                } else if (TabItem.current.kind != 10 && TabItem.current.kind != 11) {
                                    index++;
                                    menu.addItem(98, StringTable.get(117), 2, null);
                                }
                                if (TabItem.current.kind == 0 || TabItem.current.kind == 1 || TabItem.current.kind == 10) {
                                    menu.addItem(105, StringTable.get(45), index++, null);
                                }
                            } else if (NetworkState.current.mode != 1 && !ScriptRunner.isJobActive()) {
                                index++;
                                menu.addItem(98, StringTable.get(117), 2, null);
                            }
                            // The extra item needs favorites in mode 0, or in mode 2 subscriptions
                            // whose last entry is not at status 2, together with a tab kind and
                            // network availability that match.
                            if (NetworkState.current.mode == 0 && ScriptRunner.storage.favorites.size() > 0 ||
                                    NetworkState.current.mode == 2 && ScriptRunner.storage.subscriptions.size() > 0
                                    && ((Bookmark) ScriptRunner.storage.subscriptions.elementAt(ScriptRunner.storage.subscriptions.size() - 1)).status != 2
                                    && (TabItem.current == null
                                    || (TabItem.current.kind == 0 || TabItem.current.kind == 1 || TabItem.current.kind == 5)
                                    && (NetworkState.isAvailable(0) || NetworkState.isAvailable(1))
                                    || (TabItem.current.kind == 11 || TabItem.current.kind == 10) && NetworkState.isAvailable(10))) {
                                menu.addItem(106, StringTable.get(46), index++, null);
                            }
                        } else {
                            // Full mode on platform mode 0 puts the shortcut items in an overflow
                            // submenu when a result mode or saved groups exist; other cases keep
                            // them at the top level.
                            if (Util.getPlatformMode() == 0 && !ScriptRunner.isJobActive()) {
                                if (currentMode <= 0 && ScriptRunner.storage.groupCount <= 0) {
                                    index++;
                                    menu.addShortcutItem(28, StringTable.get(58), '3', 0, null);
                                    index++;
                                    menu.addItem(157, StringTable.get(109), 1, null);
                                } else {    //place into an overflow menu
                                    int subIndex = 0;
                                    MenuBuilder overflow = new MenuBuilder(-1, 0, 0);

                                    index++;
                                    menu.addItem(-1, StringTable.get(24), 0, overflow);

                                    index++;
                                    menu.addItem(157, StringTable.get(109), 1, null);

                                    subIndex++;
                                    overflow.addShortcutItem(28, StringTable.get(58), '3', 0, null);

                                    // Mode 2 adds the alternate-results item; mode 1 adds item 27
                                    // and, when modeSub exceeds 1, alternate results too.
                                    if (currentMode == 2) {
                                        subIndex++;
                                        overflow.addItem(29, StringTable.get(86), 1, null);
                                    } else if (currentMode == 1) {
                                        subIndex++;
                                        overflow.addItem(27, StringTable.get(251), 1, null);
                                        if (modeSub > 1) {
                                            subIndex++;
                                            overflow.addItem(29, StringTable.get(86), 2, null);
                                        }
                                    }
                                    if (ScriptRunner.storage.groupCount > 0) {
                                        overflow.addGroupItem(StringTable.get(154), subIndex, CanvasView.groupImage);
                                    }
                                }
                            } else {
                                index++;
                                menu.addShortcutItem(28, StringTable.get(58), '3', 0, null);
                                index++;
                                menu.addItem(157, StringTable.get(109), 1, null);
                            }

                            // The options submenu is added only on platform mode 0 and when no job
                            // is active.
                            if (Util.getPlatformMode() == 0) {
                                if (!session.running && !ScriptRunner.isJobActive()) {
                                    index++;
                                    menu.addItem(98, StringTable.get(117), 2, null);
                                }
                                MenuBuilder options = new MenuBuilder(-1, 0, MenuController.menuOffset);
                                options.addShortcutItem(24, StringTable.get(30), '*', 0, null);
                                options.addShortcutItem(8, StringTable.get(78), '0', 1, null);

                                if (!ScriptRunner.isJobActive())
                                    menu.addShortcutItem(-1, StringTable.get(140), '1', index++, options);
                            }

                            MenuBuilder adv = new MenuBuilder(-1, 0, 0);
                            menu.addItem(-1, StringTable.get(35), index++, adv);
                            int advIndex = 0;
                            if (!ScriptRunner.isJobActive()) {
                                advIndex++;
                                adv.addItem(183, StringTable.get(222), 0, null);
                            }
                            adv.addItem(7, StringTable.get(28), advIndex++, null);
                            // The forward item appears only when the page shown differs from
                            // fbCounter.
                            if (currentPage != fbCounter) {
                                adv.addShortcutItem(4, StringTable.get(25), '9', advIndex++, null);
                            }
                            // Mode 1 offers item 27; otherwise a shown page on platform mode 0
                            // offers back.
                            if (currentMode == 1) {
                                adv.addItem(27, StringTable.get(29), advIndex++, null);
                            } else if (currentPage >= 0 && Util.getPlatformMode() == 0) {
                                adv.addItem(5, StringTable.get(26), advIndex++, null);
                            }
                            if (InputState.answer != 0 && !ScriptRunner.isJobActive()) {
                                adv.addItem(18, StringTable.get(41), advIndex, null);
                            }
                        }

                        // addExtraItems returns how many rows it added, so index moves past them.
                        index += MenuLayout.addExtraItems(menu, index);
                        MenuBuilder settings = new MenuBuilder(-1, 0, 0);
                        if (!ScriptRunner.isJobActive()) {
                            menu.addItem(-1, StringTable.get(31), index++, settings);
                        }
                        int settingsIndex = 0;

                        // Label 37 is used unless a forced layout mode 2 applies, or lite mode has
                        // last render mode 2, when the home title is used.
                        if (THJava.canvas.forcedMode != 2 && (!liteMode || ScriptRunner.lastRenderMode != 2)) {
                            settingsIndex++;
                            settings.addShortcutItem(15, StringTable.get(37), '5', 0, null);
                        } else {
                            settingsIndex++;
                            settings.addShortcutItem(15, homeTitle, '5', 0, null);
                        }

                        settingsIndex++;
                        settings.addItem(26, StringTable.get(11), 1, null);
                        settingsIndex++;
                        settings.addItem(32, StringTable.get(42), 2, null);
                        settingsIndex++;
                        settings.addItem(11, StringTable.get(32), 3, null);
                        settingsIndex++;
                        settings.addItem(12, StringTable.get(260), 4, null);
                        // The user-agent row shows label 130 while entry 98 is active and label
                        // 131 otherwise.
                        if (StringTable.get(98).toString().equals(InputState.userAgent)) {
                            settingsIndex++;
                            settings.addItem(13, StringTable.get(130), 5, null);
                        } else {
                            settingsIndex++;
                            settings.addItem(13, StringTable.get(131), 5, null);
                        }

                        settingsIndex++;
                        settings.addItem(144, StringTable.get(157), 6, null);

                        // The language row appears only when more than one language is stored.
                        if (Storage.languages.size() > 1) {
                            settingsIndex++;
                            settings.addItem(146, StringTable.get(168), 7, null);
                        }
                        settings.addItem(38, StringTable.get(43), settingsIndex++, null);
                        settings.addItem(181, StringTable.get(224), settingsIndex, null);
                        menu.addItem(17, StringTable.get(38), index++, null);
                        menu.addItem(104, StringTable.get(18), index, null);

                        menu.finish();
                        MenuController.show(menu);
                        setTimer = false;
                    }
                    break;

                case 2:
                    // When a yes/no dialog is waiting and neither key-flag combination is fully
                    // set, its yes and no labels return with commands 9001 and 9002; otherwise the
                    // idle timer restarts.
                    if (DialogHelper.current != null &&
                            (CanvasView.keyFlags & 0x000c) != 0x000c && (CanvasView.keyFlags & 0x000a) != 0x000a) {
                        //display yes-no menu
                        CanvasView.activeDialog = null;
                        MenuController.bar.set(DialogHelper.current.yesLabel, 9001, 0);
                        MenuController.bar.set(DialogHelper.current.noLabel, 9002, 1);
                        CanvasView.activeDialog = DialogHelper.current;
                    } else
                        startIdleTimer();
                    listVisible = false;
                    MenuController.show(null);
                    updateSoftKeys();
                    setTimer = false;
                    break;

                case 3:
                case 28:
                    // Lite mode edits the address field; the text input then opens with scope 0.
                    if (liteMode) ConfigState.activeField = NetworkState.addressField;
                    showTextInput(0);
                    setTimer = false;
                    break;

                case 4: {
                    String message = ScriptRunner.buildPositionTag() + "<GF>\r\n";
                    // Compact mode sends with flags 40, which is 0x28, so a cached next page opens
                    // locally and the request is marked busy.
                    if (useCompactMode) {
                        sendMessage(message, 40);
                        break;
                    }
                    sendTagged(message);
                    break;
                }

                case 5:
                    // Lite mode routes this to the back command 113; full mode sends action 13 to
                    // the canvas.
                    if (liteMode) {
                        THJava.instance.handleCommand(113);
                        break;
                    }
                    CanvasView.actionPending = true;
                    THJava.canvas.sendAction(13);
                    break;

                case 6:
                    // Stopping is possible only after a first response. stopRequested is set again
                    // after the cancel, as the stopped request's finish() may clear it meanwhile;
                    // the next request clears it.
                    if (THJava.instance.lastResponse != null) {
                        // The stop applies only after a first response; it cancels the request,
                        // ends any wait for input and clears the busy and loading flags.
                        ScriptRunner.stopRequested = true;

                        if (ViewHolder.active != null) {
                            ViewHolder.active.stop();
                        }

                        commandPending = true;
                        MenuState.cancel();
                        if (session.waitingForInput) {
                            session.waitingForInput = false;
                        }
                        MenuState.busy = false;
                        ProgressBar.loading = false;
                        MenuState.reportStatus();

                        updateSoftKeys();
                        setTimer = false;
                        if (MenuController.activeMenu == null) {
                            startIdleTimer();
                        }

                        ScriptRunner.stopRequested = true;
                    }
                    break;

                case 7:
                    // A refresh is sent as a tagged message.
                    sendTagged("<RF>\r\n");
                    break;

                case 8:
                    // Start-page commands are ignored while something is loading; 8 opens tab 2,
                    // 10 the current tab, 24 tab 0 and 102 tab 1.
                    if (!ProgressBar.loading) {
                        MenuState.openStartPage(2, true);
                    }
                    break;

                case 10:
                    if (!ProgressBar.loading) {
                        MenuState.openStartPage(ScriptRunner.currentTab, true);
                    }
                    break;

                case 11: {
                    Choice[] histItems = {StringTable.get(88), StringTable.get(87)};
                    // The history setting screen starts at the current mode and reports back with
                    // id 11.
                    new MenuScreen(histItems, StringTable.get(32), InputState.mode, 11).show();
                    break;
                }

                case 12:
                    // The confirm dialog answers with command 112 and gets label 45 on its yes
                    // key.
                    DialogHelper.show(StringTable.get(48), StringTable.get(49), 3, 112, 0).yesLabel = StringTable.get(45);
                    break;

                case 13: { //toggle user agent
                    String agent;
                    // A 20-character agent is sent as UA 14 followed by the text, since the length
                    // is written in hex.
                    if (StringTable.get(98).toString().equals(InputState.userAgent)) {
                        agent = StringTable.get(99).toString();
                    } else {
                        agent = StringTable.get(98).toString();
                    }
                    InputState.setUserAgent(agent);
                    String userAgent = InputState.userAgent;
                    // Compact mode drops the cached pages. In lite mode the new agent is only
                    // queued as a pending tag, replacing an earlier one, and only once a session
                    // has started.
                    if (useCompactMode) {
                        OverlayNode.removeAbove(-1);
                    }
                    if (liteMode) {
                        if (MenuState.sessionStarted) {
                            MenuState.removePendingTag("<UA");
                            MenuState.appendPending("<UA " + Integer.toHexString(userAgent.length()) + " " + userAgent + ">\r\n");
                        }
                        updateSoftKeys();
                        break;
                    }
                    sendTagged("<UA " + Integer.toHexString(userAgent.length()) + " " + userAgent + ">\r\n");
                    break;
                }

                case 14:
                    THJava.canvas.showDetails();
                    break;

                case 15:
                case 16:
                    if (liteMode) {
                        // 2 minus the mode flips 0 and 2 into each other and leaves 1 unchanged.
                        ScriptRunner.lastRenderMode = (byte) (2 - ScriptRunner.lastRenderMode);
                        updateSoftKeys();
                    }
                    // the same key as the settings shortcut
                    THJava.canvas.keyPressed(Canvas.KEY_NUM5);
                    break;

                case 17: {
                    //calculate the size of the menu
                    int histDisplaySize = 1;
                    // The help menu holds the stored entries, an optional help item, an optional
                    // update item and a closing item.
                    if (!liteMode && showHelpItems) {
                        histDisplaySize++;
                    }
                    if (ScriptRunner.isUpdateAvailable()) {
                        histDisplaySize++;
                    }

                    //read the help entries from the record store once
                    if (historyList == null) {
                        String dbName = "BoltHelpDb";
                        RecordStore historyStore = null;
                        try {
                            historyStore = InputState.openStore(dbName, false, false);
                            int size = historyStore.getNumRecords();
                            if (size > 0) {
                                historyList = new Vector();
                                for (int i = 0; i < size; i++) {
                                    // Record IDs start at 1, so entry i is record i + 1.
                                    byte[] data = historyStore.getRecord(i + 1);
                                    historyList.addElement(Storage.deserialize(data, false));
                                }
                            }
                        } catch (RecordStoreFullException rsfe) {
                        } catch (Exception e) {
                        } finally {
                            InputState.closeStore(historyStore);
                        }
                    }

                    if (historyList != null) {
                        // With 3 stored entries, help items shown and no update the menu has 5
                        // rows.
                        histDisplaySize += historyList.size();
                    }
                    Choice[] histItemTexts = new Choice[histDisplaySize];
                    int[] histItemCommands = new int[histDisplaySize];
                    int loc = 0;

                    if (historyList != null) {
                        for (int i = 0; i < historyList.size(); i++) {
                            Bookmark history = (Bookmark) historyList.elementAt(i);
                            histItemTexts[loc] = new Choice(history.table, (byte) 0);
                            histItemCommands[loc++] = history.weight;
                        }
                    }

                    if (!liteMode && showHelpItems) {
                        histItemTexts[loc] = StringTable.get(160);
                        histItemCommands[loc++] = 7;
                    }

                    if (ScriptRunner.isUpdateAvailable()) {
                        histItemTexts[loc] = StringTable.get(261);
                        histItemCommands[loc++] = 9;
                    }

                    // The last row always carries command 6.
                    histItemTexts[loc] = StringTable.get(148);
                    histItemCommands[loc] = 6;
                    new MenuScreen(histItemCommands, histItemTexts, StringTable.get(38)).show();
                    break;
                }

                case 18:
                    // The list opens only after a session has started.
                    if (MenuState.sessionStarted)
                        THJava.canvas.showList();
                    break;

                case 20:
                case 104:
                    // The app stays alive when the current dialog has id 37; otherwise it is
                    // destroyed.
                    destroyApp(true);
                    if (DialogHelper.current != null && DialogHelper.current.getId() == 37) {
                        break;
                    }
                    notifyDestroyed();
                    break;

                case 24:
                    if (!ProgressBar.loading) {
                        MenuState.openStartPage(0, true);
                    }
                    break;

                case 26:
                    // The coverage screen preselects the row at coverageMode - 1 and reports back
                    // with id 16.
                    new MenuScreen(new Choice[]{StringTable.get(12), StringTable.get(89), StringTable.get(16), StringTable.get(13), StringTable.get(14), StringTable.get(17)}, StringTable.get(11), InputState.coverageMode - 1, 16)
                            .show();
                    break;

                case 27:
                    // On platform mode above 0 this acts as command 10.
                    if (Util.getPlatformMode() > 0) {
                        THJava.instance.handleCommand(10);
                        break;
                    }
                    // Result navigation needs mode 1 and no busy request, and marks the request
                    // busy so a second press is ignored.
                    if (currentMode == 1 && !MenuState.busy) {
                        String message = "";
                        if ("".indexOf("<url") < 0) {
                            message = "<CN 0>\r\n";
                        }
                        MenuState.busy = true;
                        sendTagged(message);
                    }
                    break;

                case 29://alternate results
                    // Mode 2 sends CN 1; mode 1 with a nonzero modeSub sends CN 3.
                    if (currentMode > 0 && !MenuState.busy) {
                        if (currentMode == 2) {
                            MenuState.busy = true;
                            sendTagged("<CN 1>\r\n");
                            break;
                        }
                        if (currentMode == 1 && modeSub > 0) {
                            MenuState.busy = true;
                            sendTagged("<CN 3>\r\n");
                        }
                    }
                    break;

                case 30:        //more results
                    // More results need a result mode and no busy request.
                    if (currentMode > 0 && !MenuState.busy) {
                        MenuState.busy = true;
                        sendTagged("<CN 2>\r\n");
                    }
                    break;

                case 31:
                    CanvasView.show(new ActionRequest(2, null, null).build());
                    updateSoftKeys();
                    break;

                case 32: {
                    Choice[] infoItems = {StringTable.get(90), StringTable.get(89), StringTable.get(91), StringTable.get(172)};
                    // The info screen preselects row 3 when no answer is stored, otherwise answer
                    // - 1.
                    new MenuScreen(infoItems, StringTable.get(42), (InputState.answer == 0) ? 3 : InputState.answer - 1, 17).show();
                    break;
                }

                case 34: {
                    resetMenuState();
                    MenuController.bar.set(StringTable.get(44), 101, 0);
                    MenuController.bar.set(StringTable.get(20), 2, 1);
                    int size = ScriptRunner.storage.favorites.size();
                    int i = 0;
                    // The list has one row per favorite plus a final row, sits a third of the
                    // screen height from the left and is two thirds of that height wide.
                    MenuBuilder bmenu = new MenuBuilder(size + 1, THJava.canvas.screenHeight / 3, MenuController.menuOffset);
                    bmenu.setWidth((THJava.canvas.screenHeight << 1) / 3);
                    // Only favorites with a title get a row, but i counts all, so the final row
                    // lands at index size.
                    for (; i < size; i++) {
                        Bookmark bmark = (Bookmark) ScriptRunner.storage.favorites.elementAt(i);
                        if (bmark.title != null) {
                            bmenu.addLink(35, bmark, i);
                        }
                    }
                    bmenu.addItem(24, StringTable.get(139), i, null);
                    MenuController.show(bmenu);
                    setTimer = false;
                    listVisible = true;
                    THJava.canvas.repaint();
                    break;
                }

                case 35:
                    listVisible = false;
                    break;

                case 38: {
                    Choice[] entItems = {StringTable.get(90), StringTable.get(89), StringTable.get(91)};
                    // The entry screen preselects entrySetting - 1 and reports back with id 26.
                    new MenuScreen(entItems, StringTable.get(43), InputState.entrySetting - 1, 26).show();
                    break;
                }

                case 91:
                    new TextInputScreen((byte) 0).start();
                    updateSoftKeys();
                    setTimer = false;
                    break;

                case 96:
                    // The action screen opens only in lite mode on a tab of kind 0.
                    if (liteMode && TabItem.current != null && TabItem.current.kind == 0) {
                        CanvasView.show(new ActionRequest(1, null, null).build());
                        updateSoftKeys();
                    }
                    break;

                case 98:
                    // The action screen opens only when no menu is open.
                    if (MenuController.activeMenu == null) {
                        repaintNow();
                        CanvasView.show(new ActionRequest(1, null, null).build());
                        updateSoftKeys();
                    }
                    break;

                case 99:
                    CanvasView.show(new ActionRequest(2, null, null).build());
                    updateSoftKeys();
                    break;

                case 101:
                    // Hands key action 8 to the menu controller with the canvas.
                    menuController.handle(8, THJava.canvas);
                    setTimer = false;
                    break;

                case 102:
                    if (!ProgressBar.loading) {
                        MenuState.openStartPage(1, false);
                    }
                    break;

                case 105: {
                    Choice text = THJava.emptyString;
                    // The dialog text depends on the tab and tab kind; the yes key gets label 45
                    // and the result is command 151 for the current tab item.
                    if (2 == ScriptRunner.currentTab) {
                        if (TabItem.current != null && TabItem.current.kind == 10) {
                            text = StringTable.get(205);
                        } else {
                            text = StringTable.get(204);
                        }
                    } else if (3 == ScriptRunner.currentTab) {
                        text = StringTable.get(205);
                    }
                    DialogHelper.showFor(StringTable.get(57), text, 3, 151, 0, TabItem.current).yesLabel = StringTable.get(45);
                    break;
                }

                case 106:
                    // Mode 0 without favorites shows an information dialog instead of the confirm
                    // dialog with command 152.
                    if (NetworkState.current != null) {
                        Choice text = THJava.emptyString;
                        if (2 == ScriptRunner.currentTab) {
                            if (TabItem.current != null) {
                                if (TabItem.current.kind != 11 && TabItem.current.kind != 10) {
                                    text = StringTable.get(134);
                                } else {
                                    text = StringTable.get(136);
                                }
                            } else {
                                text = StringTable.get(250);
                            }
                        } else if (ScriptRunner.currentTab == 0) {
                            text = StringTable.get(135);
                        }
                        if (NetworkState.current.mode == 0 && (ScriptRunner.storage.favorites == null || ScriptRunner.storage.favorites.size() <= 0)) {
                            DialogHelper.show(StringTable.get(57), StringTable.get(191), 1, 0, 0);
                            break;
                        }
                        DialogHelper.show(StringTable.get(57), text, 3, 152, 0).yesLabel = StringTable.get(46);
                    }
                    break;

                case 107:
                    MenuState.active = null;
                    // 112 is 0x70: a shared cache, busy and https; 48 is 0x30, busy and https
                    // without the cache.
                    if (useCompactMode) {
                        sendMessage("<SR 1>\r\n", 112);
                        break;
                    }
                    sendMessage("<SR 1>\r\n", 48);
                    break;

                case 108:
                    sendTagged("<SR 0>\r\n");
                    break;

                case 110:
                    // Command 110 clears the reminder, saves, and then continues into the 109
                    // steps below.
                    InputState.reminderTime = 0L;
                    InputState.save();

                case 109:
                    try {
                        // platformRequest returns true when the MIDlet must exit before the
                        // request can proceed; command 110 exits in any case.
                        if (THJava.instance.platformRequest(ScriptRunner.platformUrl) || command == 110) {
                            THJava.instance.destroyApp(true);
                            THJava.instance.notifyDestroyed();
                        }
                        ScriptRunner.platformUrl = null;
                    } catch (Exception e) {
                    }
                    break;

                case 111:
                    // Stores the current time as the reminder.
                    InputState.reminderTime = Util.nowMillis();
                    InputState.save();
                    break;

                case 112:
                    // The KD tag is sent without autoSend, and only once a session has started.
                    if (MenuState.sessionStarted) {
                        sendPlain("<KD>\r\n");
                    }
                    break;

                case 113:
                    if (liteMode) { //go back 1 page
                        // Lite mode outside compact mode restores the saved previous page, scroll
                        // bars, mode and position, then leaves lite mode.
                        if (ScriptRunner.previousPage != null && THJava.canvas != null && !useCompactMode) {
                            CanvasView localCanvas = THJava.canvas;
                            ScriptRunner.currentPage = ScriptRunner.previousPage;
                            CanvasView.bottomScrollBar = ScriptRunner.savedBottomScrollBar;
                            CanvasView.rightScrollBar = ScriptRunner.savedRightScrollBar;
                            leaveLiteMode();
                            ScriptRunner.previousPage = null;
                            ScriptRunner.savedBottomScrollBar = null;
                            ScriptRunner.savedRightScrollBar = null;
                            currentMode = savedPage;
                            modeSub = savedSub;
                            updateSoftKeys();
                            localCanvas.setRendering(false);
                            localCanvas.scrollTo(ScriptRunner.savedOffsetX, ScriptRunner.savedOffsetY);
                            // With pageHeight 1000, viewport 300 and a saved Y of 800, 800 is past
                            // 700, so scrollY becomes 800 plus the margin.
                            if (ScriptRunner.lastRenderMode != 0 && ScriptRunner.savedOffsetY > ScriptRunner.currentPage.pageHeight - localCanvas.viewportHeight) {
                                localCanvas.scrollY = Math.min(ScriptRunner.currentPage.pageHeight, ScriptRunner.savedOffsetY) + localCanvas.marginY;
                            }
                            // The saved page coordinates are turned into screen coordinates by
                            // adding the saved cursor, subtracting the scroll and adding the
                            // margin.
                            localCanvas.cursorX = ScriptRunner.savedOffsetX + ScriptRunner.savedCursorX - localCanvas.scrollX + localCanvas.marginX;
                            localCanvas.cursorY = ScriptRunner.savedOffsetY + ScriptRunner.savedCursorY - localCanvas.scrollY + localCanvas.marginY;
                            // A nonzero render mode is applied once without smooth scrolling and
                            // then reset to 0.
                            if (ScriptRunner.lastRenderMode != 0) {
                                localCanvas.smoothScroll = false;
                                localCanvas.setLayoutMode(ScriptRunner.lastRenderMode);
                                ScriptRunner.lastRenderMode = 0;
                            } else
                                localCanvas.setLayoutMode(ScriptRunner.lastRenderMode);

                            repaintNow();
                            break;
                        }
                        // Compact mode returns to the cached default page or a pending overlay and
                        // passes the render mode on as forcedMode, which switchPage uses once.
                        if (useCompactMode && (OverlayNode.defaultValue >= 0 && OverlayNode.find(OverlayNode.defaultValue) != null || OverlayNode.pending != null)) {
                            //return to the previous page
                            leaveLiteMode();
                            THJava.canvas.forcedMode = ScriptRunner.lastRenderMode;
                            ScriptRunner.lastRenderMode = 0;
                            switchPage(OverlayNode.defaultValue);
                            break;
                        }
                        // With nothing cached to return to, the server is asked with ST.
                        sendTagged("<ST>\r\n");
                        break;
                    }
                    // Full mode goes back with GB when beyond page 0 and not busy; compact mode
                    // adds 0x8 so a cached previous page opens locally.
                    if (currentPage > 0) {
                        if (!MenuState.busy) {
                            int mode = 0x20;
                            if (useCompactMode) {
                                mode = 0x28;
                            }
                            sendToBase("<GB>\r\n", mode);
                        }
                        break;
                    }
                    // On page 0 or with no page, back reopens the start page of the current tab.
                    MenuState.openStartPage(ScriptRunner.currentTab, true);
                    break;

                case 114:
                    sendTagged("<DR 1>\r\n");
                    break;

                case 115:
                    sendTagged("<DR 0>\r\n");
                    break;

                case 118:
                    if (DialogHelper.current != null) {
                        MenuBuilder errorMenu = null;
                        // Error codes 2 and 1 get a two-row menu with commands 119 and 121; any
                        // other code shows no menu.
                        if (errorCode == 2) {
                            errorMenu = new MenuBuilder(2, 0, MenuController.menuOffset);
                            errorMenu.addItem(119, StringTable.get(120), 0, null);
                            errorMenu.addItem(121, StringTable.get(119), 1, null);
                        } else if (errorCode == 1) {
                            errorMenu = new MenuBuilder(2, 0, MenuController.menuOffset);
                            errorMenu.addItem(119, StringTable.get(101), 0, null);
                            errorMenu.addItem(121, StringTable.get(119), 1, null);
                        }
                        CanvasView.activeDialog = null;
                        MenuController.bar.set(StringTable.get(44), 101, 0);
                        MenuController.bar.set(StringTable.get(20), 2, 1);
                        CanvasView.activeDialog = DialogHelper.current;
                        MenuController.show(errorMenu);
                    }
                    // Returning here skips the timer restart at the end.
                    return;

                case 119:
                    // The dialog closes, the report is sent, tab 2's start page opens and the
                    // session restarts; command 120 does the same without the report.
                    DialogHelper.dismiss();
                    sendErrorReport();
                    MenuState.openStartPage(2, false);
                    restartSession();
                    break;

                case 120:
                    DialogHelper.dismiss();
                    MenuState.openStartPage(2, false);
                    restartSession();
                    break;

                case 121:
                    // Runs the cancel command first and then shows action screen 0.
                    handleCommand(2);
                    CanvasView.show(new ActionRequest(0, null, null).build());
                    break;

                case 122:
                    DialogHelper.dismiss();
                    sendErrorReport();
                    break;

                case 135:
                    // Consent is recorded and saved before the held message is sent, so
                    // sendMessage no longer replaces it with EU.
                    InputState.flags |= 1;
                    InputState.save();
                    sendTagged(pendingMessage);
                    pendingMessage = null;
                    break;

                case 138: {
                    // One row per saved group name, reporting back with id 24.
                    Choice[] statements = new Choice[ScriptRunner.storage.groupCount];
                    for (int i = 0; i < ScriptRunner.storage.groupCount; i++) {
                        statements[i] = new Choice(ScriptRunner.storage.groupNames[i]);
                    }
                    new MenuScreen(statements, StringTable.get(154), 0, 24).show();
                    break;
                }

                case 140:
                    // Resends the last recorded message once, clearing it first; with nothing
                    // recorded it refreshes.
                    InputState.mode = 0;
                    if (ScriptRunner.lastSentMessage != "") {
                        String msg = ScriptRunner.lastSentMessage;
                        ScriptRunner.lastSentMessage = "";
                        sendTagged(msg);
                        break;
                    }
                    sendTagged("<RF>\r\n");
                    break;

                case 144: { //Collections
                    int size;
                    // One row per collection title, reporting back with id 25.
                    Choice[] collections = new Choice[size = Storage.collections.size()];
                    for (int i = 0; i < size; i++) {
                        collections[i] = new Choice(((ListItem) Storage.collections.elementAt(i)).title);
                    }
                    new MenuScreen(collections, StringTable.get(157), 0, 25).show();
                    break;
                }

                case 146: {
                    int size;
                    Choice[] selected = new Choice[size = Storage.languages.size()];
                    int sel = 0;
                    for (int i = 0; i < size; i++) {
                        ListItem tempItem = (ListItem) Storage.languages.elementAt(i);
                        selected[i] = new Choice(tempItem.title);
                        // The row of the selected language is preselected; with no match row 0
                        // stays.
                        if (tempItem.id == StringTable.selectedId) {
                            sel = i;
                        }
                    }
                    new MenuScreen(selected, StringTable.get(168), sel, 27).show();
                    break;
                }

                case 150:
                case 151:
                case 152:
                    // 151 maps to action 0, 152 to action 1, and 150 to action 2 and then to 0.
                    NetworkState.setAction(command == 151 ? 0 : command == 152 ? 1 : 2);
                    if (command == 150)
                        NetworkState.setAction(0);
                    NetworkState.apply();

                    // Command 151 also switches the canvas to layout mode 1 and refreshes it.
                    if (command == 151) {
                        CanvasView view = THJava.canvas;
                        view.setLayoutMode(1);
                        view.refreshLayout(1);
                    }

                    updateSoftKeys();
                    break;

                case 153:
                    break;

                case 157:
                    // On a page of kind 1 the page's search field becomes the field to edit before
                    // input opens with scope 6.
                    if (ScriptRunner.currentPage != null && ScriptRunner.currentPage.pageKind == 1 && ScriptRunner.currentPage.root != null) {
                        ConfigState.activeField = ScriptRunner.currentPage.root.searchField();
                    }
                    showTextInput(6);
                    setTimer = false;
                    break;

                case 180:
                case 183: {
                    TextInputScreen input = new TextInputScreen();
                    // On platform mode 0 the input starts with the current page URL.
                    if (ScriptRunner.currentPage != null && Util.getPlatformMode() == 0) {
                        input.textBox.setString(ScriptRunner.currentPage.getUrl());
                    }
                    input.start();
                    break;
                }

                case 181:
                    // Sends the coordinate and BS tags through the key handshake.
                    sendKeyedData("<XY,0,0,0,0,0>\r\n<BS>\r\n");
                    break;

                case 191:
                    if (MenuController.activeMenu == null) {
                    }
                    break;

                case 198:
                    updateSoftKeys();
                    setTimer = false;
                    break;

                case 203:
                    // The action screen opens only when wireless messaging was found at startup.
                    if (THJava.wirelessSupported) {
                        CanvasView.show(new ActionRequest(8, null, null).build());
                    }
                    break;

                default:
                    break;
            }

            //the timer might be re-started for new commands
            if (setTimer && CanvasView.activeDialog == null) {
                MenuController.bar.set(StringTable.get(19), 1, 0);
                startIdleTimer();
            }
        } catch (Exception ex) {

        } catch (OutOfMemoryError e) {
            //recover from an error
            ensureFreeMemory(THJava.lowMemoryThreshold, null);
            //paint the current page
            CanvasView.resetScroll(0);
        }
    }

    // reads the size of a record store and deletes it afterwards
    private static int getRecordStoreSize(String name) {
        int size = 0;
        try {
            // Returns 0 when the store cannot be opened; if getSize throws, the store is neither
            // closed nor deleted.
            RecordStore rs = InputState.openStore(name, false, false);
            size = rs.getSize();
            InputState.closeStore(rs);
            InputState.deleteStore(name);
        } catch (Exception ex) {
        }
        return size;
    }

    public static final void checkHistoryLimit(int minReserve) {
        // The size check runs first, so every call deletes the History store. A reserve of 5000
        // against a 3000-byte store, or a reserve of -1, purges fonts, drops coverage to 1 and
        // queues the document state.
        if (minReserve > getRecordStoreSize("History") || minReserve == -1) {
            BitmapFont.purgeExcept(-1);
            InputState.coverageMode = 1;
            MenuState.appendPending(buildDocumentState());
        }
    }

    //returns the amount of free java memory
    static long getFreeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    //tries to free memory by releasing objects of the current page
    public static final void ensureFreeMemory(int minReserve, ErrorInfo reference) {
        if (ScriptRunner.currentPage == null) {
            return;
        }

        System.gc();
        try {
            // Compact mode first drops all cached pages when memory is short.
            if (useCompactMode) {  //clear only non active pages
                if (Runtime.getRuntime().freeMemory() < minReserve) {
                    OverlayNode.removeAbove(-1);
                    System.gc();
                }
            }

            // With no container given, the current page root is used and the page is first asked
            // to free memory itself.
            if (reference == null) {
                PageLoader page = ScriptRunner.currentPage;
                reference = page.root;
                if (Runtime.getRuntime().freeMemory() < minReserve) {
                    page.freeMemory(minReserve);
                }
            }

            //could not free enough memory, so purge some objects
            if (Runtime.getRuntime().freeMemory() < minReserve) {
                if (reference != null) {
                    try {
                        // Children are removed from the end; the page root keeps at least 10,
                        // nested containers may be emptied completely.
                        int size = reference.children.size(), guard = 0;
                        if (reference == ScriptRunner.currentPage.root) {
                            guard = 10;
                        }
                        while (Runtime.getRuntime().freeMemory() < minReserve && size > guard) {
                            // Garbage collection runs whenever the remaining count is a multiple
                            // of 20.
                            if (size % 20 == 0)
                                System.gc();
                            Widget obj;
                            // A nested container is pruned recursively and removed only once it is
                            // empty.
                            if ((obj = ((Widget) (reference.children.elementAt(--size)))) instanceof ErrorInfo) {
                                //remove recursively
                                ensureFreeMemory(minReserve, (ErrorInfo) obj);
                                //check if component does not contain any objects
                                if (((ErrorInfo) (obj)).children.size() == 0)
                                    reference.children.removeElementAt(size);
                                continue;
                            }
                            reference.children.removeElementAt(size);
                            // A removed leaf that holds resources is released through its
                            // container.
                            if (obj.resourceCount > 0)
                                reference.release(obj);
                        }
                    } catch (Exception ex) {
                        // A failure while pruning shows a non-closable error dialog whose keys
                        // send commands 118 and 120.
                        errorCode = 1;
                        DialogHelper.show(StringTable.get(118), StringTable.get(126), StringTable.get(19), 118, StringTable.get(20), 120).closable = false;
                    } catch (OutOfMemoryError e) {
                    }
                }
                System.gc();
            }
        } catch (Exception ex) {

        } catch (OutOfMemoryError e) {
        }
    }

    /**
     * Each token row starts at index 1 and ends at the first 0. Every occurrence of the three
     * tokens counts, and the total must equal 3 * tokens.length (one row per font).
     */
    public static boolean allTokensPresent(int mode) {
        // With two rows that each hold the three tokens once, present is 6, equal to 3 times 2,
        // and the test passes.
        int token1 = FontLoader.fontBlockId(mode, 0);
        int token2 = FontLoader.fontBlockId(mode, 1);
        int token3 = FontLoader.fontBlockId(mode, 2);
        int present = 0;

        int[][] tokens = BitmapFont.tokens();
        for (int j = 0; j < tokens.length; j++) {
            for (int k = 1; k < tokens[j].length; k++) {
                if (tokens[j][k] == 0)
                    break;
                if (tokens[j][k] == token1 || tokens[j][k] == token2 || tokens[j][k] == token3)
                    present++;
            }
        }
        if (present == 3 * tokens.length) {
            // A positive result also resets the menu bar when one exists.
            if (MenuController.bar != null)
                MenuController.bar.reset();
            return true;
        }
        return false;
    }

    public static String buildFzTag(int mode, int[] tokens) {
        // With mode 2, high coverage on and a row of x, 7, 9, 0 the tag is FZ,2,1,7,9; index 0 and
        // everything after the first 0 are left out.
        String fz = "<FZ," + mode + "," + (InputState.highCoverage ? 1 : 0);
        for (int j = 1; j < tokens.length; j++) {
            if (tokens[j] == 0)
                break;
            fz += "," + tokens[j];
        }
        fz += ">\r\n";
        // Any queued FZ tag is removed so the returned tag replaces it.
        MenuState.removePendingTag("<FZ,");
        return fz;
    }

    public static String buildDocumentState() {
        int[][] tknAll = BitmapFont.tokens();
        // Combines DFC, the FZ tag from row 0, the LP tags and an open tag, which lite mode gives
        // as FO,null.
        String message = "<DFC " + ScriptRunner.getLowMemoryMode() + ">\r\n";
        message += buildFzTag(InputState.coverageMode, tknAll[0]) + buildLinkPages(tknAll);
        message += (liteMode ? "<FO,null>\r\n" : MenuState.buildOpenTag(ScriptRunner.currentPage.getUrl()));
        return message;
    }

    public static String buildLinkPages(int[][] tokens) {
        String message = "";
        int lpCounter = 1;
        // Collections are walked from last to first, and each one of type 1 takes the next token
        // row, starting at row 1.
        for (int j = Storage.collections.size() - 1; j >= 0; j--) {
            if (((ListItem) Storage.collections.elementAt(j)).type == 1) {
                String range = "";
                message += "<LP 1 " + ((ListItem) Storage.collections.elementAt(j)).id;
                int k;
                for (k = 1; k < tokens[lpCounter].length; k++) {
                    if (tokens[lpCounter][k] == 0)
                        break;
                    range += " " + tokens[lpCounter][k];
                }
                // For id 4 and a row of x, 5, 6, 0 this gives LP 1 4 2 5 6, where 2 is the token
                // count.
                message += " " + (k - 1) + range + ">\r\n";
                lpCounter++;
            }
        }
        // Queued LP tags are removed so these replace them.
        MenuState.removePendingTag("<LP ");
        return message;
    }

    /**
     * Resolves the current state (page, coverage, and tokens)
     */
    public static void sendWithState(String preTag, int mode) {
        // Cached pages are dropped first, even when the busy check below then returns.
        if (useCompactMode) {
            OverlayNode.removeAbove(-1);
        }

        if (canvas.isBusy() || ScriptRunner.currentPage == null) {
            return;
        }

        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // Modes 0 to 4 become 1 to 5 and set high coverage. Mode 5 becomes 3 on screens
                // taller than 176 and 1 otherwise; other values are kept.
                InputState.highCoverage = true;

                if (mode == 5) {
                    if (canvas.screenHeight > 176) {
                        mode = 3;
                    } else {
                        mode = 1;
                    }
                } else {
                    mode = mode + 1;
                }
                break;
            default:
                break;
        }

        if (liteMode) {
            // Without high coverage, which happens only for modes outside 0 to 5, lite mode falls
            // back to mode 1.
            if (!InputState.highCoverage)
                mode = 1;
            //generate tag for tokens and pages
            int[][] tknAll = BitmapFont.tokens();
            String fzPage = buildFzTag(mode, tknAll[0]);
            // DFC is added before the first session so the initial map is set.
            if (!MenuState.sessionStarted) {         //must set the initial map
                fzPage = "<DFC " + ScriptRunner.getLowMemoryMode() + ">\r\n" + fzPage;
            }
            String lpPages = buildLinkPages(tknAll);

            String message = preTag + fzPage + lpPages;
            // Missing tokens trigger a request with FO,null that is remembered in savedState;
            // otherwise the mode is adopted, the fonts reload, the tags are queued and the start
            // page reopens locally.
            if (!allTokensPresent(mode)) {
                sendTagged(message + "<FO,null>\r\n");
                savedState = message + "<FO,null>\r\n";
            } else {
                InputState.coverageMode = (byte) mode;
                ScriptRunner.initFonts();
                MenuState.appendPending(message);
                MenuState.openStartPage(ScriptRunner.currentTab, true);
            }
            // Outside compact mode the saved previous page is discarded, as it no longer matches.
            if (!useCompactMode) {
                ScriptRunner.previousPage = null;
                ScriptRunner.savedBottomScrollBar = null;
                ScriptRunner.savedRightScrollBar = null;
            }
        } else {
            int[][] tknAll = BitmapFont.tokens();
            String fzPage = buildFzTag(mode, tknAll[0]);
            String lpPages = buildLinkPages(tknAll);
            // Full mode sends the tags with an open tag for the current URL but stores them in
            // savedState without it.
            sendTagged(preTag + fzPage + lpPages + MenuState.buildOpenTag(ScriptRunner.currentPage.getUrl()));
            savedState = preTag + fzPage + lpPages;
        }
    }

    // opens the text input screen for the given scope
    static void showTextInput(int scope) {
        try {
            updateSoftKeys();
            // Scope 6 gives mode 7 and screen type 10.
            TextInputScreen.mode = (byte) (scope + 0x1);
            TextInputScreen tiw = new TextInputScreen((byte) 0);
            tiw.screenType = scope + 4;
            tiw.start();
        } catch (Exception ex) {

        } catch (OutOfMemoryError e) {
            ensureFreeMemory(lowMemoryThreshold, null);
            //paint the current page
            CanvasView.resetScroll(0);
        }
    }

    static void refreshDisplay() {
        try {
            // The idle timer restarts before the repaint and the soft-key update.
            startIdleTimer();
            canvas.repaint();
            updateSoftKeys();
        } catch (Exception ex) {

        } catch (OutOfMemoryError e) {
            ensureFreeMemory(lowMemoryThreshold, null);
            //paint the current page
            CanvasView.resetScroll(0);
        }
    }

    // makes sure the title bar exists before a page root is sized under it
    static void prepareView() {
        if (fetchTask == null) {
            // Created once with the screen width; the caption width is reset only at that time.
            fetchTask = new FetchTask(canvas.screenWidth);
            ProgressBar.captionWidth = 0;
        }
    }

    static void clearRootPage() {
        // Only a pending launch clears the root page.
        if (launchPending) {
            launchPending = false;
            rootPage = null;
        }
    }

    private static void leaveLiteMode() {
        // Every lite-mode reference is cleared together, so a later check for lite state finds
        // none of it.
        liteMode = false;
        NetworkState.current = null;
        NetworkState.addressField = null;
        ConfigState.activeField = null;
        TabItem.current = null;
        CanvasView.loadedImage = null;
    }

    // sets the soft key labels for the current state
    static void updateSoftKeys() {
        MenuController.bar.set(StringTable.get(19), 1, 0);
        if (liteMode) {
            // Back appears in lite mode when a previous page exists, or in compact mode a cached
            // page 0, and fbCounter is positive.
            boolean performLast = (ScriptRunner.previousPage != null);
            if (useCompactMode) {
                performLast = (OverlayNode.find(0) != null);
            }
            if (performLast && fbCounter > 0) {
                MenuController.bar.set(StringTable.get(25), 5, 1);
            } else
                MenuController.bar.set(emptyString, 0, 1);
        } else if (instance.lastResponse != null && (session.running || ProgressBar.loading)) {    //Display 'Stop' Option
            MenuController.bar.set(StringTable.get(27), 6, 1);
            resetMenuState();
        } else if (currentMode != 1 && Util.getPlatformMode() <= 0) {
            if (currentPage >= 0)
                MenuController.bar.set(StringTable.get(26), 5, 1);
            else
                MenuController.bar.set(StringTable.get(39), 0, 1);
        } else {
            // Mode 1 or a positive platform mode shows label 29 with command 27.
            MenuController.bar.set(StringTable.get(29), 27, 1);
        }
        MenuController.show(null);
    }

    // shows a two-option menu carrying the given data as its initial text
    static void showDataPrompt(byte[] format) {
        Choice title = Choice.concat(StringTable.get(209), new Choice(new String(":")));
        // The two-row screen reports back with id 0x26 and carries the decoded bytes as its
        // payload.
        MenuScreen dateMenu = new MenuScreen(new Choice[]{StringTable.get(112), StringTable.get(111)}, title, 0, 0x26);
        dateMenu.payload = BitmapFont.decode(format);
        dateMenu.show();
    }

    // stops the idle timer and restores the default menu offset
    public static void resetMenuState() {
        stopIdleTimer();
        // The menu offset returns to its default, so a later menu opens at the usual place.
        MenuController.menuOffset = MenuController.defaultOffset;
    }

    /**
     * Each call replaces the last one-shot Timer with a new one that fires after 2 s. Flag bit 1
     * marks the idle task as armed.
     */
    public static void startIdleTimer() {
        AnimationTask.flags |= 1;
        // Only one idle task is pending at a time; a cancelled Timer cannot be reused, so a new
        // one is created each time.
        if (idleTimer != null) idleTimer.cancel();
        idleTimer = new Timer();
        idleTask = new AnimationTask(0);
        idleTimer.schedule(idleTask, 2000);
    }

    public static void stopIdleTimer() {
        // Clearing the armed bit happens even when no timer exists; the timer is cancelled only
        // when both it and its task exist.
        AnimationTask.flags &= ~1;
        if (idleTimer != null && idleTask != null)
            idleTimer.cancel();
    }

    // repaints the canvas immediately
    static void repaintNow() {
        canvas.repaint();
        // serviceRepaints waits until the pending paint has finished.
        canvas.serviceRepaints();
    }

    private static void detectDevice() {
        //detect special characteristics of devices
        String device = System.getProperty("microedition.platform");
        try {
            // Class.forName throws when the wireless messaging API is absent, which marks it
            // unsupported.
            Class.forName("javax.wireless.messaging.MessageConnection");
            wirelessSupported = true;
        } catch (Exception ex) {
            wirelessSupported = false;
        }
        // Device flags come from substrings of the platform property; a null property leaves them
        // false.
        if (device == null) {
            isP910 = false;
        } else if (device.indexOf("P910") != -1) {
            isP910 = true;
        }
        if (device != null && device.toLowerCase().indexOf("intent jte") >= 0) {
            isIntentJte = true;
        }
        isSony = (device != null && device.indexOf("Sony") != -1);

        if (device != null) {
            if (device.indexOf("P910") != -1 || device.indexOf("P900") != -1 || device.indexOf("P990") != -1) {
                isP9xx = true;
            }
        } else {
            isP9xx = false;
        }
        String[] nokiaSmart = new String[]{"Nokia6101", "Nokia6020", "Nokia6070"};
        if (device != null) {
            for (int j = 0; j < nokiaSmart.length; j++) {
                if (device.indexOf(nokiaSmart[j]) != -1) {
                    isNokia = true;
                }
            }
        } else {
            isNokia = false;
        }
        //check whether an image bundled with the midlet can be loaded
        try {
            // A failing image load sets mode 0.
            Image.createImage("/jtest.jpg");
            imageSupportMode = device != null && device.toLowerCase().indexOf("j2me") != -1 ? 0 : 1;
        } catch (Exception ex) {
            imageSupportMode = 0;
        }
    }

    static void sendKeyedData(String key) {
        String message = null;
        int klen = InputState.keyString.length();
        // Without a key string the data is queued, state flag 0x4 is set, and either KS 0 is sent
        // with key state 2 once a session exists, or a blank line with flag 0x8.
        if (klen <= 0) {
            //no key string yet: hold the data as pending
            InputState.stateFlags |= 0x4;
            if (MenuState.pendingResponse != null)
                MenuState.pendingResponse = MenuState.pendingResponse + key;
            else
                MenuState.pendingResponse = key;
            String tail;
            if (MenuState.sessionStarted) {
                tail = "<KS 0>\r\n";
                THJava.instance.keyState = 2;
            } else {
                tail = "\r\n";
                InputState.stateFlags |= 0x8;
            }
            sendMessage(tail, 0);
            return;
        }
        // The first call with a key adds KS with the length in hex, so a 16-character key gives KS
        // 10; later calls send only the data.
        if (THJava.instance.keyState == 0) {
            THJava.instance.keyState = 1;
            message = "<KS " + Integer.toHexString(klen) + " " + InputState.keyString + ">\r\n" + key;
        } else if (THJava.instance.keyState == 2) {
            message = key;
            sendMessage(key, 0);
        }
        // State 1 becomes 2 at once; with a session the message goes with flag 0x10, otherwise it
        // is queued and a blank line is sent.
        if (THJava.instance.keyState == 1) {
            THJava.instance.keyState = 2;
            if (MenuState.sessionStarted) {
                sendMessage(message, 0x10);
                return;
            }
            InputState.stateFlags |= 0x4;
            if (MenuState.pendingResponse != null)
                MenuState.pendingResponse = MenuState.pendingResponse + message;
            else
                MenuState.pendingResponse = message;
            sendMessage("\r\n", 0);
        }
    }

    // finds a listed entry containing the given text and opens it
    public static void findAndOpenItem(String item) {
        int size;
        String[] titles = new String[size = Storage.collections.size()];
        for (int j = 0; j < size; j++) {
            titles[j] = ((ListItem) Storage.collections.elementAt(j)).title;
        }

        int index = 0;
        // Only the first title containing the text is used; without a match nothing happens.
        while (index < titles.length) {
            if (titles[index].indexOf(item) == -1) {
                index++;
                continue;
            }
            if (index < Storage.collections.size()) {
                ListItem li = (ListItem) Storage.collections.elementAt(index);
                // Entries not of type 1 are requested with FZ and an LP tag that lists 0 tokens,
                // then FO in lite mode or RF otherwise.
                if (li.type != 1) {         //execute an LP request
                    int[][] tknAll = BitmapFont.tokens();
                    String fzPage = buildFzTag(InputState.coverageMode, tknAll[0]);
                    if (!MenuState.sessionStarted) {         //must set the initial map
                        fzPage = "<DFC " + ScriptRunner.getLowMemoryMode() + ">\r\n" + fzPage;
                    }
                    String reload = fzPage;
                    if (liteMode) {
                        reload += "<LP 1 " + li.id + " 0>\r\n" + "<FO>\r\n";
                    } else {
                        reload += "<LP 1 " + li.id + " 0>\r\n" + "<RF>\r\n";
                    }
                    sendTagged(reload);
                    return;
                }
                // Entries of type 1 select their font by id and render again, except in lite mode.
                BitmapFont.select(li.id);
                if (!liteMode) {
                    canvas.render();
                }
                return;
            }
            break;
        }
    }
}
