import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One page: a server page (kind 0) or the local start page (kind 1). ScriptRunner adds its frames
 * and widgets in stream order through addNode.
 */
final class PageLoader {
    byte pageKind;          // 0 server page, 1 start page; opcode 91 sets 2, 7 or 8
    ErrorInfo root;         // the first frame
    ErrorInfo last;         // the frame that receives the next widgets
    int pageWidth;
    int pageHeight;
    String url;
    String title;
    byte[] pageData;        // data of opcode 3, kept with the page in the history
    int expectedLength;     // expected stream length, the progress divisor
    boolean loaded;         // opcode 91 type 99
    long replyLength;
    TabItem goButton;       // the go button of the start page
    long iconId;
    Widget session;         // painted after a text field when set
    boolean fixed;          // a frame of the page is fixed
    int fixedLevel;         // 2 or more: a fixed page (nothing sets it)
    Vector radioButtons = new Vector(); // radio buttons of the page
    Vector pending = new Vector();     // regions (opcode 86) repainted by refresh
    Vector cache = new Vector();       // images of the page (CacheEntry)
    private Hashtable frameTable = new Hashtable();

    PageLoader(byte kind) {
        pageKind = kind;
    }

    final String getUrl() {
        return url;
    }

    final void setUrl(String url) {
        this.url = url;
    }

    final String getTitle() {
        return title;
    }

    final void setTitle(String title) {
        this.title = title;
    }

    // no opcode gives a page detail
    final String getDetail() {
        return null;
    }

    /**
     * The first frame becomes the root; every frame becomes last and can be found by its id,
     * and a later frame goes into its parent. Other widgets go in order into last.
     */
    final void addNode(Widget node) {
        if (node instanceof ErrorInfo) {
            ErrorInfo frame = (ErrorInfo) node;
            if (root == null) {
                root = frame;
            } else {
                // depth holds the parent id for a frame of opcode 28
                ErrorInfo parent = nodeAt(frame.depth);
                // An unknown parent id puts the frame under the root.
                if (parent == null) {
                    parent = root;
                }
                parent.addChild(frame);
                frame.setParent(parent);
            }
            if (frame.fixed != 0) {
                fixed = true;
            }
            // Frames are looked up by label. A later frame with the same label replaces the
            // earlier one in the lookup.
            frameTable.put(new Integer(frame.label), frame);
            last = frame;
        } else {
            // A widget needs a frame before it in the stream, because last stays null until the
            // first frame arrives.
            last.addChild(node);
        }
    }

    final ErrorInfo nodeAt(int id) {
        return (ErrorInfo) frameTable.get(new Integer(id));
    }

    final void addCacheEntry(CacheEntry entry) {
        cache.addElement(entry);
    }

    // the page is put aside: drop its images, they are sent again with the page
    final void unload() {
        cache.removeAllElements();
    }

    // drop images, oldest first, until minReserve bytes are free
    final void freeMemory(int minReserve) {
        // Stops when the cache is empty, even if memory is still short. The collection after each
        // removal lets freeMemory see the gain.
        while (cache.size() > 0 && Runtime.getRuntime().freeMemory() < minReserve) {
            cache.removeElementAt(0);
            System.gc();
        }
    }

    // repaint the regions that came since the last refresh
    final void refresh() {
        for (int i = 0; i < pending.size(); i++) {
            Widget region = (Widget) pending.elementAt(i);
            paintRegion(region.left, region.top, region.getWidth(), region.getHeight());
        }
        // Cleared after painting, so each region is repainted only once.
        pending.removeAllElements();
    }

    // called when a top frame arrives; it switches nothing
    final void toggleSidebar() {
    }

    // repaint the part of the page at page position x, y
    final void paintRegion(int x, int y, int w, int h) {
        if (root == null) {
            return;
        }
        Graphics g = ScriptRunner.graphics;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // The clip is in screen coordinates. A region at page y 500 with the page scrolled to 300
        // is clipped at y 200. The caller's clip is restored afterwards.
        g.setClip(x - root.getScrollX(), y - root.getScrollY(), w, h);
        root.paint();
        g.setClip(cx, cy, cw, ch);
    }

    // the scroll factor follows the page height, as when a page is shown again
    final void setScale(int height) {
        // Multiplies before dividing, so small ratios survive: height 1000 at 3/4 gives 750.
        CanvasView.scrollFactor = height * CanvasView.scaleNumerator / CanvasView.scaleDenominator;
    }
}
