import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A pop-up menu drawn on the canvas. Each item sits at the index its caller gives, and an index
 * left empty is skipped. An item with a sub-menu opens it; any other item closes the menu and
 * runs its command through THJava.handleCommand.
 */
final class MenuBuilder {
    private int x, y;           // left edge, and the bottom edge (the top edge for a popup)
    private BitmapFont font;    // null draws with the lcdui menu font
    private int[] commands;
    private Choice[] labels;
    private char[] keys;        // shortcut characters, 0 for none
    private MenuBuilder[] subs;
    private Image[] icons;
    private boolean[] links;    // the item picks a link; its index is the link's list index
    private int width = 0;      // fixed width, 0 to fit the labels
    private boolean popup, compact;
    private int highlight = -1;

    private int[] order;        // the filled indexes, in order
    private int selected, first;    // selected and first visible position in order
    private int left, top, w, h, rows;

    MenuBuilder child = null;   // the open sub-menu
    MenuBuilder parent = null;

    // count -1 makes a menu that grows as items are added
    MenuBuilder(int count, int x, int y) {
        this(count, x, y, null);
    }

    MenuBuilder(int count, int x, int y, BitmapFont font) {
        this.x = x;
        this.y = y;
        this.font = font;
        // A growing menu starts with 8 slots; addShortcutItem enlarges the arrays as needed.
        grow(count < 0 ? 8 : count);
    }

    final void addItem(int cmd, Choice label, int index, MenuBuilder sub) {
        addShortcutItem(cmd, label, (char) 0, index, sub);
    }

    final void addShortcutItem(int cmd, Choice label, char key, int index, MenuBuilder sub) {
        if (index >= labels.length) {
            // The arrays grow to at least index + 1, else they double. With 8 slots, index 20
            // gives max(21, 16) = 21.
            grow(Math.max(index + 1, labels.length << 1));
        }
        commands[index] = cmd;
        labels[index] = label;
        keys[index] = key;
        subs[index] = sub;
    }

    final void addLink(int cmd, Bookmark link, int index) {
        addItem(cmd, new Choice(link.title), index, null);
        // This is set after addItem, which has already grown links to hold index.
        links[index] = true;
    }

    // the group list item runs command 138
    final void addGroupItem(Choice label, int index, Image icon) {
        addItem(138, label, index, null);
        icons[index] = icon;
    }

    final void setWidth(int width) {
        this.width = width;
    }

    // the menu drops down from (x, y) instead of standing on y
    final void setPopup() {
        popup = true;
    }

    final void setCompact() {
        compact = true;
    }

    // the item first selected
    final void setHighlight(int index) {
        highlight = index;
    }

    // collects the filled indexes once all items are in
    final void finish() {
        // Items added after finish are not in order until finish runs again. open calls it only
        // while order is still null.
        int n = 0;
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] != null) {
                n++;
            }
        }
        order = new int[n];
        n = 0;
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] != null) {
                order[n++] = i;
            }
        }
    }

    private void grow(int size) {
        // All six arrays are replaced together with the old entries copied, so they keep one
        // length.
        int old = labels == null ? 0 : labels.length;
        int[] c = new int[size];
        Choice[] l = new Choice[size];
        char[] k = new char[size];
        MenuBuilder[] s = new MenuBuilder[size];
        Image[] im = new Image[size];
        boolean[] ln = new boolean[size];
        if (old > 0) {
            System.arraycopy(commands, 0, c, 0, old);
            System.arraycopy(labels, 0, l, 0, old);
            System.arraycopy(keys, 0, k, 0, old);
            System.arraycopy(subs, 0, s, 0, old);
            System.arraycopy(icons, 0, im, 0, old);
            System.arraycopy(links, 0, ln, 0, old);
        }
        commands = c;
        labels = l;
        keys = k;
        subs = s;
        icons = im;
        links = ln;
    }

    private int rowHeight() {
        // Compact rows have 2 pixels of padding instead of 4.
        return (font != null ? font.getHeight() : MenuController.normalFont.getHeight()) + (compact ? 2 : 4);
    }

    private int labelWidth(Choice label) {
        return font != null ? label.measureWidth(font, null) : MenuController.normalFont.stringWidth(label.toString());
    }

    // lays the menu out on screen; a sub-menu opens beside the selected row of its parent
    final void open(MenuBuilder from) {
        parent = from;
        child = null;
        if (order == null) {
            finish();
        }
        int rowH = rowHeight();
        int screenW = THJava.canvas.getWidth();
        int fit = 0;
        for (int i = 0; i < order.length; i++) {
            int slot = order[i];
            int lw = labelWidth(labels[slot]) + 8;
            if (keys[slot] != 0 || subs[slot] != null) {
                // A wide character's width is reserved for the shortcut key or the sub-menu arrow.
                lw += MenuController.normalFont.charWidth('W') + 4;
            }
            if (icons[slot] != null) {
                lw += icons[slot].getWidth() + 2;
            }
            fit = Math.max(fit, lw);
        }
        // A fixed width is still capped at the screen width minus 4.
        w = Math.min(width > 0 ? width : fit, screenW - 4);
        // At least one row, at most one per item. With contentHeight 200 and rowH 18: 196 / 18 =
        // 10 rows.
        rows = Math.min(order.length, Math.max(1, (MenuController.contentHeight - 4) / rowH));
        h = rows * rowH + 2;

        if (from != null) {
            // A sub-menu overlaps its parent by 8 pixels, level with the parent's selected row.
            left = from.left + from.w - 8;
            top = from.top + 1 + (from.selected - from.first) * from.rowHeight();
        } else if (popup) {
            left = x;
            top = y;
            if (top + h > MenuController.contentHeight) {
                // A popup that would run past the bottom opens upward, ending at y.
                top = y - h;
            }
        } else {
            left = x + 1;
            top = y - h - 1;
        }
        // The menu is kept on screen with a 1-pixel margin. If it is wider than that allows, the
        // left edge stays at 1.
        left = Math.max(1, Math.min(left, screenW - 2 - w));
        top = Math.max(1, Math.min(top, MenuController.contentHeight - 1 - h));

        selected = 0;
        // If highlight matches no item, the first item is selected.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == highlight) {
                selected = i;
            }
        }
        // The selected item is shown at the top of the window where possible, but the window never
        // runs past the last item.
        first = Math.max(0, Math.min(selected, order.length - rows));
    }

    final void paint(Graphics g) {
        if (order.length == 0) {
            return;
        }
        int rowH = rowHeight();
        // shadow, background and frame, as the list pop-ups draw them
        g.setColor(0x8FB58B);
        g.fillRect(left + w, top + 3, 3, h - 2);
        g.fillRect(left + 3, top + h, w, 3);
        g.setColor(0xFFFFFF);
        g.fillRect(left, top, w, h);
        g.setColor(0x000000);
        g.drawRect(left, top, w, h);

        Font oldFont = g.getFont();
        g.setFont(MenuController.normalFont);
        int rowY = top + 1;
        // first + rows never passes order.length, because open and move keep first within
        // 0..order.length - rows.
        for (int i = first; i < first + rows; i++) {
            int slot = order[i];
            // The label is centred vertically in its row.
            int textY = rowY + (rowH - (font != null ? font.getHeight() : MenuController.normalFont.getHeight())) / 2;
            int textX = left + 4;
            if (i == selected) {
                g.setColor(0x0F49D4);
                g.fillRect(left + 1, rowY, w - 1, rowH);
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0x000000);
            }
            if (icons[slot] != null) {
                g.drawImage(icons[slot], textX, rowY + rowH / 2, Graphics.LEFT | Graphics.VCENTER);
                textX += icons[slot].getWidth() + 2;
            }
            if (font != null) {
                labels[slot].draw(g, textX, textY, font, 0);
            } else {
                g.drawString(labels[slot].toString(), textX, textY, Graphics.LEFT | Graphics.TOP);
            }
            if (subs[slot] != null) {
                // a small arrow marks a sub-menu
                int ax = left + w - 4, ay = rowY + rowH / 2;
                g.fillTriangle(ax, ay, ax - 4, ay - 4, ax - 4, ay + 4);
            } else if (keys[slot] != 0) {
                g.drawChar(keys[slot], left + w - 3, textY, Graphics.RIGHT | Graphics.TOP);
            }
            rowY += rowH;
        }
        g.setFont(oldFont);
        // The open sub-menu is painted last so it lies over this menu.
        if (child != null) {
            child.paint(g);
        }
    }

    final void move(int step) {
        if (order.length == 0) {
            return;
        }
        // Selection wraps around: step -1 from the first item lands on the last. Adding
        // order.length keeps the remainder non-negative.
        selected = (selected + step + order.length) % order.length;
        // The visible window scrolls just enough to keep the selection in it.
        if (selected < first) {
            first = selected;
        } else if (selected >= first + rows) {
            first = selected - rows + 1;
        }
    }

    // picks the item whose shortcut is this key
    final boolean shortcut(int key) {
        for (int i = 0; i < order.length; i++) {
            // The key > 0 test keeps key 0 from matching items that have no shortcut.
            if (key > 0 && keys[order[i]] == key) {
                selected = i;
                // move(0) only brings the chosen item into the visible window.
                move(0);
                choose(false);
                return true;
            }
        }
        return false;
    }

    // opens the selected sub-menu, or (unless onlySub) closes the menu and runs the item
    final void choose(boolean onlySub) {
        if (order.length == 0) {
            return;
        }
        int slot = order[selected];
        if (subs[slot] != null) {
            // This menu stays open as the parent; the sub-menu is laid out against it.
            child = subs[slot];
            child.open(this);
            return;
        }
        if (onlySub) {
            return;
        }
        if (links[slot]) {
            // Storage.selectedEngine is set before the command runs, so the command sees the
            // chosen link.
            Storage.selectedEngine = slot;
        }
        THJava.updateSoftKeys();
        THJava.instance.handleCommand(commands[slot]);
    }
}
