import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One tab of the local start page: favourites (mode 0) or history (mode 2). The tab in front
 * lists its entries under the tabs, one TabItem each; choosing an entry opens its address.
 */
final class NetworkState extends Widget implements ClickListener {
    static NetworkState current;        // the tab in front
    static ConfigState addressField;    // address field of the start page
    static int retryCount;
    private static int action;          // 0 delete the chosen entry, 1 delete all

    byte mode;                          // 0 favourites, 2 history
    /**
     * An example: 0x00020005 means 5 root children come before the entries, and 2 frames.
     */
    private int counts;                 // root children before the entries | frames << 16

    NetworkState(int x, int y, int w, int h, byte tab, boolean selected, int counts, ErrorInfo frame) {
        setBounds(x, y, w, h);
        mode = tab;
        this.counts = counts;
        owner = frame;
        if (selected) {
            current = this;
        }
    }

    // entries of the tab in front
    private static Vector entries() {
        // Any mode other than 0 lists the history.
        return current.mode == 0 ? ScriptRunner.storage.favorites : ScriptRunner.storage.recentPages;
    }

    // replace the entries under the tabs with those of the tab in front
    static void layoutAll() {
        if (current == null) {
            return;
        }
        ErrorInfo root = current.owner;
        // Cuts the root back to its fixed children, which drops the previous tab's rows. The
        // chosen row is gone with them, so the selection is cleared.
        root.children.setSize(current.counts & 0xffff);
        TabItem.current = null;

        Vector list = entries();
        // Each row is 4 pixels shorter than its step. A 12-pixel font gives 22-pixel steps and
        // 18-pixel rows, starting 5 pixels below the tabs.
        int rowHeight = ScriptRunner.selectFont(2, false).getHeight() + 10;
        int y = current.bottom + 5;
        for (int i = 0; i < list.size(); i++) {
            Bookmark entry = (Bookmark) list.elementAt(i);
            TabItem item = new TabItem(4, y, root.getWidth() - 8, rowHeight - 4, null, root,
                    new Choice(entry.title), null, true, false);
            item.type = 1;
            item.entry = entry;
            item.listener = current;
            ScriptRunner.currentPage.addNode(item);
            y += rowHeight;
        }
    }

    static void setAction(int action) {
        NetworkState.action = action;
    }

    // run the action chosen in the dialog on the tab in front
    static void apply() {
        if (current == null) {
            return;
        }
        // Action 1 empties the list. Otherwise only the chosen entry goes, and with nothing chosen
        // nothing is removed.
        if (action == 1) {
            entries().removeAllElements();
        } else if (TabItem.current != null) {
            entries().removeElement(TabItem.current.entry);
        }
        ScriptRunner.storage.save();
        layoutAll();
        CanvasView.focusedItem = null;  // it may have been a deleted entry
        current.owner.paint();
        THJava.canvas.repaint();
    }

    // true when the tab in front lists an entry of this kind
    static boolean isAvailable(int kind) {
        // Needs a tab in front. It looks only at the rows after the fixed children, each taken as
        // a TabItem.
        Vector v = current.owner.children;
        for (int i = current.counts & 0xffff; i < v.size(); i++) {
            if (((TabItem) v.elementAt(i)).kind == kind) {
                return true;
            }
        }
        return false;
    }

    // the stored items filed under this title, or null
    static Vector find(String title) {
        // Searches the favourites only. It returns null, not an empty Vector, when none match.
        Vector items = ScriptRunner.storage.favorites;
        Vector found = null;
        for (int i = 0; i < items.size(); i++) {
            Bookmark b = (Bookmark) items.elementAt(i);
            if (title.equals(b.title)) {
                if (found == null) {
                    found = new Vector();
                }
                found.addElement(b);
            }
        }
        return found;
    }

    // the item of v with this key and title, or null
    static Bookmark find(Vector v, String key, String title) {
        for (int i = 0; i < v.size(); i++) {
            Bookmark b = (Bookmark) v.elementAt(i);
            // The key must not be null. An item whose own key is null simply does not match.
            if (key.equals(b.key) && title.equals(b.title)) {
                return b;
            }
        }
        return null;
    }

    final void paint() {
        Graphics g = ScriptRunner.graphics;
        int x = left - owner.getScrollX();
        int y = top - owner.getScrollY();
        int color = g.getColor();

        // the tab in front is white and open at the bottom
        g.setColor(current == this ? 0xFFFFFF : 0xD4D0C8);
        g.fillRect(x, y, getWidth(), getHeight());
        g.setColor(0x808080);
        g.drawLine(x, y, x + getWidth() - 1, y);
        g.drawLine(x, y, x, y + getHeight() - 1);
        g.drawLine(x + getWidth() - 1, y, x + getWidth() - 1, y + getHeight() - 1);
        // The tab in front has no bottom line, so it opens onto the list below it.
        if (current != this) {
            g.drawLine(x, y + getHeight() - 1, x + getWidth() - 1, y + getHeight() - 1);
        }
        g.setColor(0);
        StringTable.get(mode == 0 ? 30 : 78).draw(g, x + 4, y + 3, ScriptRunner.selectFont(2, false), 0);
        g.setColor(color);

        if ((THJava.canvas.layoutMode != 0) && CanvasView.hasFocus) {
            THJava.canvas.addFocusTarget(this, 0, null);
        }
    }

    // a tap brings this tab to the front
    final boolean handleClick(int x, int y) {
        if (contains(x, y)) {
            // A tap on the tab already in front is consumed without laying the list out again.
            if (current != this) {
                current = this;
                ScriptRunner.currentTab = mode;
                layoutAll();
                owner.paint();
                THJava.canvas.repaint();
            }
            return true;
        }
        return false;
    }

    // an entry was chosen: open its address
    public final void onClick(TabItem item) {
        // Kept so that apply can delete this entry later.
        TabItem.current = item;
        THJava.sendToBase(MenuState.wrapUrl(item.entry.url), 0);
    }
}
