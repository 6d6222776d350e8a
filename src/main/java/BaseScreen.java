import javax.microedition.lcdui.Canvas;

/**
 * A screen drawn over the canvas, a list or a pop-up. Its bounds are the widget's; while it is
 * CanvasView.activeScreen it owns the soft keys.
 */
abstract class BaseScreen extends Widget {
    int dragStartY;         // y where the current drag started, 0 when none
    int dragRemainder;      // row fractions (1/64) carried between drag steps
    boolean draggingList;   // the list is dragged, not the scroll thumb

    // clears the drag state left from an earlier showing
    void beforeShow() {
        dragStartY = 0;
        dragRemainder = 0;
        draggingList = false;
    }

    // takes the screen off the canvas and gives the soft keys back
    void hide() {
        CanvasView.activeScreen = null;
        THJava.refreshDisplay();
    }

    // the game action of a key; a value that already is an action, or a key without one, is kept
    final int getAction(int key) {
        // Values from Canvas.UP to Canvas.FIRE count as actions already, so a raw key code in that
        // range is never mapped.
        if (key >= Canvas.UP && key <= Canvas.FIRE) {
            return key;
        }
        // getGameAction throws for an invalid key code. The key is then returned unchanged.
        try {
            int action = THJava.canvas.getGameAction(key);
            if (action != 0) {
                return action;
            }
        } catch (Exception e) {
        }
        return key;
    }
}
