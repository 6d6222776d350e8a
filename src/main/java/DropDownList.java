/*
 * Parses a packed byte buffer into a list of Choice labels and paints them in one of two forms,
 * chosen by dropped. One form is a bordered, clipped list with the selected row highlighted and
 * scrolled toward the middle. The other is a one-line box showing the selected label beside an
 * arrow button. Both forms are shifted by the owner's scroll offsets, so owner must be set before
 * paint. A click inside the bounds opens a MenuScreen on this list, unless a menu is busy or
 * already open.
 */
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*********************************************************************************************
 *
 * 下拉列表类
 *				   
 *********************************************************************************************/
public final class DropDownList extends Widget {
    /**
     * Selects the paint path: false draws every choice as a clipped list, true draws only the
     * selected choice next to an arrow button.
     */
    boolean dropped;				// whether we are in dropdown state
    /**
     * Index into items; the true-dropped path reads items.elementAt(selectedIndex) directly, so it
     * must be in range whenever items is non-empty.
     */
    short selectedIndex;			// currently selected item index
    /**
     * One Choice per parsed record, in buffer order; an entry is null when its label could not be
     * decoded.
     */
    Vector items = new Vector();	// menu items
    int itemHeight;
    BitmapFont font = ScriptRunner.currentFont;

    //
    // public constructor
    //
    public DropDownList(int x, int y, int w, int h, byte[] data, int sel, ErrorInfo parent, boolean dropped) {
        this.dropped = dropped;
        // 获得字库的文字高度
        itemHeight = font.getHeight();
        // Null data leaves items empty, and the dropped view then paints a blank placeholder
        // label.
        if (data != null) {
            parseItems(data);
        }
        setBounds(x, y, w, h);
        selectedIndex = (short) sel;
        owner = parent;
        type = 1;
    }

    /**
     * Reads records until at most one byte is left. Each record is a skipped lead byte, a
     * varint-sized UTF-8 label, a varint count of entries, each entry's data, and one trailing
     * byte. Any exception ends parsing quietly and keeps the records added so far.
     */
    private void parseItems(byte[] data) {
        try {
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            while (input.available() > 1) {
                input.read();  // ignore
                byte[] b = new byte[ScriptRunner.readVarIntFromInput(input)];
                input.read(b);
                Choice label;
                try {
                    label = new Choice(new String(b, "UTF-8"));
                } catch (Exception e) {
                    label = null;
                }
                items.addElement(label);
                byte[][][] vals = null;
                int count = ScriptRunner.readVarIntFromInput(input);
                if (count > 0) {
                    vals = new byte[2][count][];
                }
                for (int j = 0; j < count; j++) {
                    byte valType = (byte) (input.read() & 0x7F);
                    int valLength = ScriptRunner.readVarIntFromInput(input);
                    vals[0][j] = new byte[valLength + 1];
                    vals[0][j][0] = valType;
                    input.read(vals[0][j], 1, valLength);
                    if ((valLength = ScriptRunner.readVarIntFromInput(input)) > 0) {
                        vals[1][j] = new byte[valLength];
                        input.read(vals[1][j]);
                    } else {
                        vals[1][j] = null;
                    }
                }
                // skip trailing byte
                input.skip(1);
            }
        } catch (Exception e) {
        }
    }

    //
    // draw the list
    //
    final void paint() {
        Graphics g = ScriptRunner.graphics;
        BitmapFont smallFont = ScriptRunner.selectFont(0, false);
        // 坐标信息
        int x = left - owner.getScrollX(), y = top - owner.getScrollY();
        int w = getWidth(), h = getHeight();
        // Saved here and restored at the end, since both paths change the graphics color.
        int savedColor = g.getColor();

        if (!dropped) {	// draw the item list
            Choice label;
            // 显示选项列表
            g.setColor(0xFFFFFF);
            CanvasView.fillArea(x, y, w, h, g);
            g.setColor(0x7F9DB9);
            g.drawRect(x, y, w - 1, h - 1);
            g.setColor(0xF6F6F6);
            // Paired with restoreClip below, so the clip narrowed to the box does not leak into
            // later drawing.
            ScriptRunner.saveClip();
            g.clipRect(x, y, w, h);
            int itemCount = items.size();	// 本下拉框选项的数目
            // Visible row count: the height divided by font height.
            int visibleRows = h / smallFont.getHeight();
            int firstIndex = 0;		// first row shown
            // Scrolls so the selection sits near the middle. Example: 4 visible rows and
            // selectedIndex 6 give 6-4+2+1 = 5, then clamped to the item count less the visible
            // rows, and to 0.
            if (selectedIndex >= visibleRows) {
                firstIndex = selectedIndex - visibleRows + visibleRows / 2 + 1;
            }
            // Keeps the window full near the end of the list. Example: 7 items, 4 rows and
            // firstIndex 5 give min(5, 3) = 3; with 2 items the result is negative and becomes 0.
            int index = Math.min(firstIndex, itemCount - visibleRows);
            index = Math.max(index, 0);
            // Draws from index to the last item; rows below the box height fall outside the clip.
            for (int rowY = 0; index < itemCount; index++) {
                label = (Choice) items.elementAt(index);
                int c = 0x000000;
                // 如果该选项为被选中状态，用高亮颜色绘制
                if (selectedIndex == index) {
                    g.setColor(0x316AC5);
                    CanvasView.fillArea(x + 1, y + 1 + rowY, w - 3, smallFont.getHeight() + 1, g);
                    c = 0xFFFFFF;
                }
                g.setColor(c);
                label.draw(g, x + 3, y + 1 + rowY, smallFont, 0);
                rowY += smallFont.getHeight();
            }
            ScriptRunner.restoreClip();
        } else {
            Choice label;
            // An empty list shows a single-space label so the box still paints.
            if (items.size() > 0) {
                label = (Choice) items.elementAt(selectedIndex);
            } else {
                label = new Choice(" ");
            }
            // draw current selected item
            g.setColor(0xFFFFFF);
            CanvasView.fillArea(x, y, w, h, g);
            g.setColor(0x7F9DB9);
            g.drawRect(x, y, w - 1, h - 1);
            // 下拉按钮
            g.drawLine(x + w - h, y, x + w - h, y + h - 1);
            g.setColor(0x878788);
            g.fillRect(x + w - h + 1, y + 1, h - 2, h - 2);
            Util.drawDropDownArrow(ScriptRunner.graphics, x + w - h + 1, y + 1, h - 2, h - 2);
            ScriptRunner.saveClip();
            g.clipRect(x, y, w - h, h);
            g.setColor(0);
            label.draw(g, x + 2, y + 1, smallFont, 0);
            ScriptRunner.restoreClip();
        }
        if (THJava.canvas.layoutMode != 0 && CanvasView.hasFocus) {
            THJava.canvas.addFocusTarget(this, 0, null);
        }
        g.setColor(savedColor);
    }

    //
    // item selected
    //
    final boolean handleClick(int x, int y) {
        // While a menu is busy the click is swallowed by returning true without acting; with a
        // menu already open it returns false so the click goes elsewhere.
        if (MenuState.busy) {
            return true;
        }
        if (CanvasView.menuOpen) {
            return false;
        }
        if (contains(x, y)) {
            new MenuScreen(this).show();
            return true;
        }
        return false;
    }

}
