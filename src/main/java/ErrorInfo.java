import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A frame of a page: a viewport (the widget bounds) onto content of contentWidth x contentHeight
 * whose origin scrolling moves. Children keep page coordinates; getScrollX/getScrollY is what a
 * child takes off them to draw, so a child draws at left - owner.getScrollX().
 */
final class ErrorInfo extends Widget {
    static boolean dirty; // set when a scroll bar has moved a frame's content

    int label;          // frame id, sent as the last value of <mc,...>
    int originX;        // content origin; starts at the viewport corner
    int originY;
    int contentWidth;
    int contentHeight;
    int depth;          // 0 for a top frame; nested frames add the bar height to their own y
    byte fixed;         // 1 when the server marked the frame fixed (parent id + 5000)
    /**
     * Not 0 when the bar height is inside originY, as it is for every nested frame: markup then
     * takes it off again, so the server gets the same frame-relative values as for a top frame.
     */
    byte alignment;
    int scrollState;
    int flags;          // bit 2: a scroll-bar jump while scrollState > 0
    Rect bounds;        // viewport
    Rect clip = new Rect(); // visible part of the content at the last paint, in child coordinates
    ErrorInfo pane;     // frame this one sits in, null for a top frame
    Vector children = new Vector(); // widgets in stream order, sub-frames included
    Vector frames = new Vector();   // sub-frames

    ErrorInfo(int id, int x, int y, int w, int h, int contentW, int contentH, int depth) {
        setBounds(x, y, w, h);
        bounds = new Rect(x, y, w, h);
        label = id;
        // The origin starts at the viewport corner, so getScrollX and getScrollY start at 0 for a
        // top frame.
        originX = x;
        originY = y;
        contentWidth = contentW;
        contentHeight = contentH;
        this.depth = depth;
        if (depth != 0) {
            alignment = 1;
        }
    }

    // how far the content is scrolled, with the scroll of the frames around it
    final int getScrollX() {
        // Example: bounds.left 10 and originX -30 give 40, plus whatever the enclosing frames have
        // scrolled.
        return bounds.left - originX + (pane != null ? pane.getScrollX() : 0);
    }

    final int getScrollY() {
        return bounds.top - originY + (pane != null ? pane.getScrollY() : 0);
    }

    // scroll the content by dx, dy (positive moves it left or up)
    final void scrollTo(int dx, int dy) {
        // The move is relative: dx 5 lowers originX by 5 and raises getScrollX by 5.
        originX -= dx;
        originY -= dy;
    }

    final ErrorInfo getParent() {
        return owner;
    }

    final void setParent(ErrorInfo parent) {
        // owner and pane are kept the same, so both give the enclosing frame.
        owner = parent;
        pane = parent;
    }

    final void addChild(Widget w) {
        children.addElement(w);
    }

    final void addSubFrame(ErrorInfo f) {
        frames.addElement(f);
    }

    // a purged child gives up its hold on this frame
    final void release(Widget w) {
        // The widget stays in children; only its owner link and resourceCount are cleared.
        w.owner = null;
        w.resourceCount = 0;
    }

    // the search field (mode 6) of the start page
    final ConfigState searchField() {
        for (int i = 0; i < children.size(); i++) {
            Object w = children.elementAt(i);
            if (w instanceof ConfigState && ((ConfigState) w).mode == 6) {
                return (ConfigState) w;
            }
        }
        return null;
    }

    // the viewport follows the widget bounds after a resize
    final void update() {
        bounds.set(left, top, getWidth(), getHeight());
    }

    // clip the graphics to the viewport; a top frame's viewport is the buffer itself
    private void clipView(Graphics g, boolean replace) {
        // A nested viewport is placed as its parent draws children (left minus the parent's
        // scroll). A top frame's viewport is placed against the graphics translation.
        int x = bounds.left - (pane != null ? pane.getScrollX() : g.getTranslateX());
        int y = bounds.top - (pane != null ? pane.getScrollY() : g.getTranslateY());
        // replace sets the clip outright for beginEdit and endEdit. paint intersects instead, so a
        // nested frame never draws outside its parent's clip.
        if (replace) {
            g.setClip(x, y, bounds.width(), bounds.height());
        } else {
            g.clipRect(x, y, bounds.width(), bounds.height());
        }
    }

    /**
     * Paints the children in order: ColorRegion and Level children set the colour and font for
     * those that follow, and sub-frames paint their own children.
     */
    final void paint() {
        Graphics g = ScriptRunner.graphics;
        // The clip is saved here and restored after the children, so siblings painted after this
        // frame are not clipped to it.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        BitmapFont font = ScriptRunner.currentFont;

        clipView(g, false);
        // The visible part is stored in content coordinates by adding the scroll back to the
        // device clip.
        clip.set(g.getClipX() + getScrollX(), g.getClipY() + getScrollY(), g.getClipWidth(), g.getClipHeight());
        for (int i = 0; i < children.size(); i++) {
            ((Widget) children.elementAt(i)).paint();
        }

        g.setClip(cx, cy, cw, ch);
        // the stream may still be read: leave its font as it was
        if (pane == null) {
            ScriptRunner.currentFont = font;
        }
    }

    // bracket a repaint of one child outside paint(): clip to this frame
    final void beginEdit() {
        clipView(ScriptRunner.graphics, true);
    }

    // give the whole buffer back and show the change
    final void endEdit() {
        ErrorInfo top = this;
        // The clip is given back at the top frame, whose viewport is the whole buffer.
        while (top.pane != null) {
            top = top.pane;
        }
        top.clipView(ScriptRunner.graphics, true);
        THJava.canvas.repaint();
    }
}
