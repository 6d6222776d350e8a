import javax.microedition.lcdui.Graphics;

/**
 * Filled shape in the current colour (set by the ColorRegion before it): a rectangle, a rounded
 * rectangle (shapeType 3, arcs in x3/y3) or a triangle (corners in left/top, right/bottom and
 * x3/y3).
 */
final class ShapeNode extends Widget {
    int shapeType = 0; // 0 rectangle, 1 triangle, 2 queued rectangle (opcode 86), 3 rounded
    short x3;
    int y3;

    ShapeNode(int x, int y, int w, int h, ErrorInfo owner) {
        setBounds(x, y, w, h);
        this.owner = owner;
    }

    ShapeNode(int x1, int y1, int x2, int y2, int x3, int y3, ErrorInfo owner) {
        // The x values are cast to short, so values outside -32768 to 32767 wrap.
        left = (short) x1;
        top = y1;
        right = (short) x2;
        bottom = y2;
        this.x3 = (short) x3;
        this.y3 = y3;
        shapeType = 1;
        this.owner = owner;
    }

    final void paint() {
        Graphics g = ScriptRunner.graphics;
        int dx = owner.getScrollX();
        int dy = owner.getScrollY();

        if (shapeType == 1) {
            g.fillTriangle(left - dx, top - dy, right - dx, bottom - dy, x3 - dx, y3 - dy);
        } else if (shapeType == 3) {
            // x3 and y3 are the arc width and height here.
            g.fillRoundRect(left - dx, top - dy, getWidth(), getHeight(), x3, y3);
        } else {
            // Types 0 and 2 are both drawn as a plain rectangle.
            g.fillRect(left - dx, top - dy, getWidth(), getHeight());
        }
    }
}
