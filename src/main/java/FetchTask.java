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
     * Static and shared, so each new instance overwrites it: font height + 4, at least 20.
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
        // The bar slides with scrollOffset. It is fully shown when scrollOffset equals barHeight
        // and hidden at 0.
        int x = left, y = CanvasView.scrollOffset - barHeight, w = getWidth(), h = getHeight();
        Font f = g.getFont();
        int c = g.getColor();
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // Font, color and clip are restored in finally, so a swallowed exception cannot leave them
        // changed.
        try {
            g.setClip(0, 0, w, y + h + 10);
            g.setColor(0x24476C);
            g.fillRect(0, 0, w, h);
            drawIcon(g, left, y + 2, 0);
            g.setColor(0xFFFFFF);
            if (THJava.liteMode) {
                // Lite mode draws fixed glyphs about 42 px wide, centered in the bar.
                x += (w - 42) >> 1;
                Graphics _g = g;
                _g.setColor(0xFFFFFF);
                int _ly = y + ((h - 10) >> 1);
                _g.drawRect(x, _ly, 7, 5);
                _g.drawRect((x + 1), (_ly + 1), 5, 3);
                _g.drawRect(x, _ly + 4, 9, 5);
                _g.drawRect((x + 1), (_ly + 5), 7, 3);
                x += 12;
                _g.drawRect(x, _ly, 9, 9);
                _g.drawRect((x + 1), (_ly + 1), 7, 7);
                x += 12;
                _g.fillRect(x, _ly, 2, 10);
                _g.fillRect((x + 2), (_ly + 8), 5, 2);
                x += 6;
                _g.fillRect(x, _ly, 10, 2);
                _g.fillRect((x + 4), (_ly + 2), 2, 8);
            } else {
                // Bit 0 reserves the settings icon and bit 1 the menu icon.
                byte ext = 0;
                if (THJava.sysInfo == null && ScriptRunner.storage.groupCount > 0) {
                    ext = 1;
                }
                if (THJava.currentMode > 0) {
                    ext |= 2;
                }
                // Reserves 20 px per right-hand icon. Example: ext 3 takes 40 px from w.
                w -= (((ext >> 1) + ((ext & 1) != 0 ? 1 : 0)) * 20);
                x += 30;
                drawIcon(g, x + 2, y, 1);
                x += 20;
                int tw = w - x;
                int iy = y + 2;
                int ix = x;
                Choice lk = new Choice("none");
                if (ScriptRunner.currentPage != null) {
                    lk = new Choice(ScriptRunner.currentPage.title);
                }
                // An empty or "none" page title falls back to setText's text, then to string 57.
                if ("".equals(lk.toString()) || "none".equals(lk.toString())) {
                    if (!"".equals(text)) {
                        lk = new Choice(text);
                    } else {
                        lk = StringTable.get(57);
                    }
                }
                if (THJava.currentMode == 1) {
                    lk = Choice.concat(StringTable.get(210), Choice.concat(new Choice(": "), lk));
                }
                lk = Util.wrapLabel(lk, tw, font);
                int _tw = lk.measureWidth(font, null);
                int _lh = getWidth();
                _lh = _lh >> 1;
                // Centers the title on the whole bar when that keeps it inside its area. Example:
                // width 240, x 50, tw 150, text 100 gives ix 70, so the text center lands at 120.
                int _cx = x + (tw >> 1);
                if (_cx > _lh) {
                    if ((((tw - _tw) >> 1) - (_cx - _lh)) >= 0) {
                        ix = x + ((((tw - _tw) >> 1) - (_cx - _lh)));
                    }
                } else {
                    ix = x + ((tw - _tw) >> 1);
                }
                if ((font.getHeight() + 4) < barHeight) {
                    iy += ((int) (barHeight - font.getHeight()) >> 1);
                }
                lk.draw(g, ix, iy, font, 0);
                // Moves x to the start of the reserved icon area.
                x += (w - x);
                if ((ext & 2) != 0) {
                    drawIcon(g, x + 2, y, 2);
                    x += 20;
                }
                if ((ext & 1) != 0) {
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

    private void drawIcon(Graphics g, int x, int y, int type) {
        // Cleared on each call so a missing image does not reuse the last icon. Only the page icon
        // has a fallback.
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
            // Icons shorter than the bar are centered vertically.
            if (icon.getHeight() < barHeight) {
                y += ((int) (barHeight - icon.getHeight()) >> 1);
            }
            try {
                g.drawImage(icon, x, y, 0);
            } catch (Exception e) {
            }
        }
    }

}
