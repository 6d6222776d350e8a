import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Owns the open pop-up menu and is the soft-key bar at the bottom of the canvas. The bar has two
 * slots, 0 left and 1 right, each a label and the command its key runs.
 */
final class MenuController {
    static MenuController bar = null;       // the soft-key bar, made by initSession
    static MenuBuilder activeMenu = null;   // the open top-level menu
    static Font normalFont = createFont(0);
    static Font boldFont = createFont(1);

    static int contentHeight;   // canvas height above the bar
    static int footerHeight;    // bar height
    static int targetY;         // bar top when fully shown
    static int scrollY;         // bar top now; the idle slide moves it down
    static int labelX;          // x of the clock between the labels
    static int defaultOffset;   // bottom edge menus stand on
    static int menuOffset;

    private Choice[] labels = new Choice[2];
    private int[] commands = new int[2];

    MenuController() {
        // Registers itself as the bar before reset measures it, so the static bar is already set
        // during the first reset.
        bar = this;
        reset();
    }

    static Font createFont(int style) {
        return Font.getFont(Font.FACE_SYSTEM, style == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    // opens a menu in place of the open one; null closes it
    static void show(MenuBuilder menu) {
        activeMenu = menu;
        if (menu != null) {
            menu.open(null);
        }
        THJava.canvas.repaint();
    }

    /**
     * Sets one soft key and shows the bar. While a screen or a dialog is up the keys are theirs,
     * so the call is ignored; their owners clear the field around their own calls.
     */
    final void set(Choice label, int command, int slot) {
        if (CanvasView.activeScreen != null || CanvasView.activeDialog != null) {
            return;
        }
        labels[slot] = label;
        commands[slot] = command;
        // Setting a key brings the bar fully back up, even after the idle slide has moved it down.
        scrollY = targetY;
        THJava.canvas.repaint();
    }

    // the label drawn on a soft key; the yes/no keys of a dialog follow its current labels
    final Choice getLabel(int slot) {
        // Command 9001 on the left key or 9002 on the right belongs to a dialog's yes or no; while
        // a dialog is current its labels replace the stored one.
        if (commands[slot] == 9001 + slot && DialogHelper.current != null) {
            return slot == 0 ? DialogHelper.current.yesLabel : DialogHelper.current.noLabel;
        }
        return labels[slot];
    }

    // the command a soft key runs through THJava.handleCommand
    final int getCommand(int slot) {
        return commands[slot];
    }

    // measures the bar from the canvas and the menu font, and shows it
    final void reset() {
        // Font height plus 4: a 14-pixel font gives an 18-pixel bar, and on a 320-pixel canvas the
        // content and the menus end at 302.
        footerHeight = normalFont.getHeight() + 4;
        contentHeight = THJava.canvas.getHeight() - footerHeight;
        defaultOffset = contentHeight;
        menuOffset = defaultOffset;
        targetY = contentHeight;
        scrollY = targetY;
        // Centres the clock: on a 240-pixel canvas, a 30-pixel "00:00" starts at x 105.
        labelX = (THJava.canvas.getWidth() - normalFont.stringWidth("00:00")) >> 1;
    }

    /**
     * A key for the open menu: a shortcut character picks its item, UP/DOWN move the selection,
     * FIRE chooses, RIGHT opens a sub-menu and LEFT closes one.
     */
    final void handle(int key, CanvasView canvas) {
        MenuBuilder menu = activeMenu;
        if (menu == null) {
            return;
        }
        // Only the deepest open sub-menu takes keys.
        while (menu.child != null) {
            menu = menu.child;
        }
        if (!menu.shortcut(key)) {
            // Values from 0 to GAME_D are already game actions. If getGameAction throws, the raw
            // code matches no case and the key is ignored.
            if (key > Canvas.GAME_D || key < 0) {
                // a raw key code: its game action
                try {
                    key = canvas.getGameAction(key);
                } catch (Exception e) {
                }
            }
            switch (key) {
                case Canvas.UP:
                    menu.move(-1);
                    break;
                case Canvas.DOWN:
                    menu.move(1);
                    break;
                case Canvas.FIRE:
                    menu.choose(false);
                    break;
                case Canvas.RIGHT:
                    menu.choose(true);
                    break;
                case Canvas.LEFT:
                    // LEFT on the top-level menu does nothing, and the menu stays open.
                    if (menu.parent != null) {
                        menu.parent.child = null;
                    }
                    break;
                default:
                    break;
            }
        }
        canvas.repaint();
    }
}
