import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A dialog drawn on the canvas: a title, a text and two soft keys. Style 1 is information, 2 an
 * error and 3 a question. The keys carry 9001 (yes) and 9002 (no), which THJava.handleCommand
 * hands to onCommand first; onCommand runs the dialog's own command for the key.
 */
final class DialogHelper {
    static DialogHelper current = null;
    static Font bodyFont = MenuController.normalFont;
    static Font headerFont = MenuController.boldFont;
    private static Vector open = new Vector();  // the dialogs shown, the current one last

    Choice yesLabel;
    Choice noLabel;
    boolean closable = true;    // answering closes the dialog
    private Choice title;
    private Choice text;
    private int style;
    private int yesCmd;
    private int noCmd;
    private TabItem target;     // the tab the dialog asks about
    private Vector lines = null;
    private int scroll = 0;

    private DialogHelper(Choice title, Choice text, int style, Choice yesLabel, int yesCmd, Choice noLabel, int noCmd) {
        this.title = title;
        this.text = text;
        this.style = style;
        this.yesLabel = yesLabel;
        this.yesCmd = yesCmd;
        this.noLabel = noLabel;
        this.noCmd = noCmd;
    }

    // a question gets Yes/No, other styles a single OK
    static DialogHelper show(Choice title, Choice text, int style, int yesCmd, int noCmd) {
        // A non-question gets THJava.emptyString as its no label: that soft key shows nothing but
        // still carries 9002 and noCmd.
        DialogHelper d = new DialogHelper(title, text, style, StringTable.get(style == 3 ? 137 : 47), yesCmd,
                style == 3 ? StringTable.get(138) : THJava.emptyString, noCmd);
        d.show();
        return d;
    }

    static DialogHelper show(Choice title, Choice text, Choice leftLabel, int leftCmd, Choice rightLabel, int rightCmd) {
        DialogHelper d = new DialogHelper(title, text, 3, leftLabel, leftCmd, rightLabel, rightCmd);
        d.show();
        return d;
    }

    // a dialog about a tab; the tab is selected again when the dialog is answered
    static DialogHelper showFor(Choice title, Choice text, int style, int yesCmd, int noCmd, TabItem item) {
        DialogHelper d = show(title, text, style, yesCmd, noCmd);
        d.target = item;
        return d;
    }

    // makes this the current dialog and gives it the soft keys
    final void show() {
        // Removing first moves a dialog that is already open to the top instead of listing it
        // twice.
        open.removeElement(this);
        open.addElement(this);
        current = this;
        MenuController.show(null);
        // activeDialog stays null while the soft keys are set and becomes this dialog only
        // afterwards.
        CanvasView.activeDialog = null;
        MenuController.bar.set(yesLabel, 9001, 0);
        MenuController.bar.set(noLabel, 9002, 1);
        CanvasView.activeDialog = this;
        THJava.resetMenuState();
        THJava.canvas.repaint();
    }

    // closes the current dialog; the one below it, if any, comes back
    static void dismiss() {
        if (current == null) {
            return;
        }
        // The dialog below is shown again through show(), which gives it back the soft keys and
        // makes it current.
        open.removeElement(current);
        current = null;
        CanvasView.activeDialog = null;
        THJava.updateSoftKeys();
        if (!open.isEmpty()) {
            ((DialogHelper) open.lastElement()).show();
        }
        THJava.canvas.repaint();
    }

    static void closeAll() {
        // The list is emptied first, so dismiss finds no dialog to bring back.
        open.removeAllElements();
        dismiss();
    }

    // the command of the yes key identifies the dialog
    final int getId() {
        return yesCmd;
    }

    final void onCommand(int command) {
        if (command != 9001 && command != 9002) {
            return;
        }
        // The dialog closes before its command runs, so a dialog the command opens stays current.
        // One that is not closable or not current stays open, but its command still runs.
        if (closable && current == this) {
            dismiss();
        }
        if (target != null) {
            // The tab is selected again before the command runs, so the command acts on it.
            TabItem.current = target;
        }
        // A command of 0 means the key only closes the dialog.
        int run = command == 9001 ? yesCmd : noCmd;
        if (run != 0) {
            THJava.instance.handleCommand(run);
        }
    }

    // UP/DOWN scroll a long text, FIRE answers yes; the dialog takes every key
    final boolean handleKey(int action) {
        if (action == Canvas.UP && scroll > 0) {
            scroll--;
        } else if (action == Canvas.DOWN) {
            // DOWN may push scroll past the end; paint clamps it to the last full page.
            scroll++;
        } else if (action == Canvas.FIRE) {
            // FIRE takes the same path as pressing the yes soft key.
            THJava.instance.handleCommand(9001);
        }
        THJava.canvas.repaint();
        return true;
    }

    final void paint(Graphics g) {
        int boxW = THJava.canvas.getWidth() - 16;
        // The text is wrapped once, to the box width at the first paint, and the lines are kept.
        if (lines == null) {
            lines = wrap(text.toString(), boxW - 8);
        }
        int headH = headerFont.getHeight() + 4;
        int lineH = bodyFont.getHeight();
        // At least one line is shown. With contentHeight 200, headH 18 and lineH 14: (200 - 24 -
        // 18) / 14 = 11 lines.
        int maxLines = Math.max(1, (MenuController.contentHeight - 24 - headH) / lineH);
        // With 15 lines and 11 shown, scroll stays in 0..4. With fewer lines than fit, the bound
        // is negative and scroll becomes 0.
        scroll = Math.max(0, Math.min(scroll, lines.size() - maxLines));
        int shown = Math.min(lines.size(), maxLines);
        int boxH = headH + shown * lineH + 8;
        int bx = 8;
        // The box is centred vertically in the content area.
        int by = (MenuController.contentHeight - boxH) >> 1;

        Font oldFont = g.getFont();
        g.setColor(0x8FB58B);
        g.fillRect(bx + boxW, by + 3, 3, boxH - 2);
        g.fillRect(bx + 3, by + boxH, boxW, 3);
        g.setColor(0xFFFFFF);
        g.fillRect(bx, by, boxW, boxH);
        // the header is red for an error
        g.setColor(style == 2 ? 0xB02020 : 0x24476C);
        g.fillRect(bx, by, boxW, headH);
        g.setColor(0xFFFFFF);
        g.setFont(headerFont);
        g.drawString(title.toString(), bx + 4, by + 2, Graphics.LEFT | Graphics.TOP);
        g.setColor(0x000000);
        g.drawRect(bx, by, boxW, boxH);
        g.setFont(bodyFont);
        for (int i = 0; i < shown; i++) {
            g.drawString((String) lines.elementAt(scroll + i), bx + 4, by + headH + 4 + i * lineH, Graphics.LEFT | Graphics.TOP);
        }
        g.setFont(oldFont);
    }

    // breaks the text at newlines and, where a line is too wide, at the last space that fits
    private static Vector wrap(String s, int width) {
        Vector out = new Vector();
        int start = 0;
        while (true) {
            int nl = s.indexOf('\n', start);
            String line = s.substring(start, nl < 0 ? s.length() : nl);
            while (bodyFont.stringWidth(line) > width) {
                // end starts at 1, so every broken piece holds at least one character and the loop
                // always moves on.
                int end = 1;
                while (end < line.length() && bodyFont.substringWidth(line, 0, end + 1) <= width) {
                    end++;
                }
                // A space at index 0 or no space before end gives a hard break after end
                // characters.
                int cut = line.lastIndexOf(' ', end);
                if (cut <= 0) {
                    cut = end;
                }
                out.addElement(line.substring(0, cut));
                // trim drops the space at the break so the next line does not start with it.
                line = line.substring(cut).trim();
            }
            // Every segment adds a line, even an empty one, so blank lines and empty text keep
            // their height.
            out.addElement(line);
            if (nl < 0) {
                return out;
            }
            start = nl + 1;
        }
    }
}
