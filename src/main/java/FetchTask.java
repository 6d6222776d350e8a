/*
 * Paints a title bar across the top of the screen. It holds a back icon, then either a fixed
 * drawing of rectangles in lite mode, or a page icon, a wrapped and centered title, and up to two
 * icons on the right. Its y is CanvasView.scrollOffset less barHeight, so the bar moves with the
 * canvas scroll. The constructor sets the static barHeight that paint and drawIcon read, and
 * setText supplies a fallback title.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*********************************************************************************************
 * Title bar with page title and status icons
 *
 ********************************************************************************************/
public final class FetchTask extends Widget {
    private Image icon;
    private String text;
    private BitmapFont font;
    /**
     * Shared by all instances, and each constructor overwrites it. Example: a 14 px font gives
     * max(18, 20) = 20.
     */
    static int barHeight = 0;

    public FetchTask(int width) {
        owner = null;
        font = ScriptRunner.scaledPageFont;
        barHeight = Math.max(font.getHeight() + 4, 20);
        setBounds(0, 0, width, barHeight);
        text = "";
    }

    final void paint(Graphics g) {
        int x = left, y = CanvasView.scrollOffset - barHeight, w = getWidth(), h = getHeight();
        Font f = g.getFont();
        int c = g.getColor();
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        try {
            // The clip covers the bar plus ten pixels below it; the finally block restores the
            // caller's clip, font and color even when drawing throws, and any exception is
            // dropped.
            g.setClip(0, 0, w, y + h + 10);
            g.setColor(0x24476C);
            g.fillRect(0, 0, w, h);
            drawIcon(g, left, y + 2, 0);
            g.setColor(0xFFFFFF);
            if (THJava.liteMode) {
                // Centers a 42 px wide block of rectangles 10 px tall. Example: w 240 moves x
                // right by 99.
                x += (w - 42) >> 1;
                g.setColor(0xFFFFFF);
                int glyphY = y + ((h - 10) >> 1);
                g.drawRect(x, glyphY, 7, 5);
                g.drawRect((x + 1), (glyphY + 1), 5, 3);
                g.drawRect(x, glyphY + 4, 9, 5);
                g.drawRect((x + 1), (glyphY + 5), 7, 3);
                x += 12;
                g.drawRect(x, glyphY, 9, 9);
                g.drawRect((x + 1), (glyphY + 1), 7, 7);
                x += 12;
                g.fillRect(x, glyphY, 2, 10);
                g.fillRect((x + 2), (glyphY + 8), 5, 2);
                x += 6;
                g.fillRect(x, glyphY, 10, 2);
                g.fillRect((x + 4), (glyphY + 2), 2, 8);
            } else {
                // Bit value 1 requests icon type 3 and value 2 requests icon type 2; each
                // requested icon reserves 20 px at the right.
                byte rightIcons = 0;
                if (THJava.sysInfo == null && ScriptRunner.storage.groupCount > 0) {
                    rightIcons = 1;
                }
                if (THJava.currentMode > 0) {
                    rightIcons |= 2;
                }
                // Reserves 20 px per right-hand icon. Example: rightIcons 3 takes 40 px from w.
                w -= (((rightIcons >> 1) + ((rightIcons & 1) != 0 ? 1 : 0)) * 20);
                // Leaves 30 px after the back icon, then 20 px for the page icon, so the title
                // area starts at left + 50.
                x += 30;
                drawIcon(g, x + 2, y, 1);
                x += 20;
                int areaWidth = w - x;
                int iy = y + 2;
                int ix = x;
                Choice title = new Choice("none");
                if (ScriptRunner.currentPage != null) {
                    title = new Choice(ScriptRunner.currentPage.title);
                }
                // An empty or "none" page title falls back to the text from setText, then to
                // string 57.
                if ("".equals(title.toString()) || "none".equals(title.toString())) {
                    if (!"".equals(text)) {
                        title = new Choice(text);
                    } else {
                        title = StringTable.get(57);
                    }
                }
                if (THJava.currentMode == 1) {
                    title = Choice.concat(StringTable.get(210), Choice.concat(new Choice(": "), title));
                }
                title = Util.wrapLabel(title, areaWidth, font);
                int titleWidth = title.measureWidth(font, null);
                int halfWidth = getWidth() >> 1;
                // Centers the title on the whole bar when that keeps it inside its area. Example:
                // width 240, x 50, areaWidth 150, titleWidth 100 gives ix 70, so the text center
                // lands at 120.
                int areaCenter = x + (areaWidth >> 1);
                // When the area's center lies right of the bar's center, the title is centered on
                // the bar only if that keeps it inside the area; otherwise it stays at x.
                if (areaCenter > halfWidth) {
                    if ((((areaWidth - titleWidth) >> 1) - (areaCenter - halfWidth)) >= 0) {
                        ix = x + ((((areaWidth - titleWidth) >> 1) - (areaCenter - halfWidth)));
                    }
                } else {
                    ix = x + ((areaWidth - titleWidth) >> 1);
                }
                // Vertical centering applies only when the 20 px floor made the bar taller than
                // the font height plus 4.
                if ((font.getHeight() + 4) < barHeight) {
                    iy += (barHeight - font.getHeight()) >> 1;
                }
                title.draw(g, ix, iy, font, 0);
                // Sets x to the reduced w, so the right icons start where the reserved space
                // begins. Example: width 240 with both icons places them at 202 and 222.
                x += (w - x);
                if ((rightIcons & 2) != 0) {
                    drawIcon(g, x + 2, y, 2);
                    x += 20;
                }
                if ((rightIcons & 1) != 0) {
                    drawIcon(g, x + 2, y, 3);
                }
            }
        } catch (Exception e) {
        } finally {
            g.setFont(f);
            g.setColor(c);
            g.setClip(cx, cy, cw, ch);
        }
    }

    final void setText(String text) {
        this.text = text;
    }

    /**
     * Keeps the chosen image in the icon field, centers it vertically when it is shorter than
     * barHeight, and ignores drawing errors. Type 0 first draws the back shadow at the uncentered
     * y, and type 1 uses the canvas fallback icon when no page icon is found.
     */
    private void drawIcon(Graphics g, int x, int y, int type) {
        icon = null;
        switch (type) {
            case 0:    // backward icon
                g.drawImage(THJava.canvas.backShadow,
                        x - 3, y + THJava.canvas.backIcon.getHeight()
                                + 3 - THJava.canvas.backShadow.getHeight(), 0);
                icon = THJava.canvas.backIcon;
                break;
            case 1:    // page icon
                icon = ScriptRunner.currentPage == null ? null : Panel.getIcon(ScriptRunner.currentPage.iconId);
                break;
            case 2:    // menu icon
                icon = CanvasView.imageMenu;
                break;
            case 3:    // settings icon
                icon = CanvasView.imageSettings;
                break;
        }
        if (icon == null && type == 1) {
            icon = THJava.canvas.fallbackIcon;
        }
        if (icon != null) {
            if (icon.getHeight() < barHeight) {
                y += (barHeight - icon.getHeight()) >> 1;
            }
            try {
                g.drawImage(icon, x, y, 0);
            } catch (Exception e) {
            }
        }
    }

}
