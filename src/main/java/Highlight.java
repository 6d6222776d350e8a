import javax.microedition.lcdui.Graphics;

/**
 * Press feedback on a tapped link: a frame around it, drawn before the request goes out.
 */
final class Highlight {

    static void draw(Graphics g, int x, int y, int w, int h) {
        int oldColor = g.getColor();
        g.setColor(0x0000FF);
        // drawRect covers w + 1 by h + 1 pixels, and the caller's colour is restored.
        g.drawRect(x, y, w, h);
        g.setColor(oldColor);
    }
}
