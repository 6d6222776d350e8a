/*
 * Draws a checkbox as a white square with a black border and a diagonal cross when checked, or,
 * when checkable is false, a radio button from one of two 9x9 ARGB images. A click inside the
 * bounds toggles a checkbox, or checks a radio button after clearing every entry of its group in
 * the current page's radioButtons. Either way it then sends the Widget.markup click tag for the
 * widget's centre through THJava.sendPlain. Painting offsets by the owner's scroll and registers
 * the widget as a focus target when the canvas layout mode is nonzero and the canvas has focus.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A 9x9 checkbox, or a radio button when checkable is false. Radio buttons with the same group
 * name are exclusive among the entries of the current page's radioButtons.
 */
final class CheckBox extends Widget {
    private boolean checkable; // true => normal checkbox, false => radio button
    private boolean checked;
    private String group; // name of the checkbox/radiobutton, used on radiobutton groupings
    /**
     * Side length in pixels of both the drawn box and the bounds; the constructor always sets 9,
     * the same size as the radio images.
     */
    private int size;

    /**
     * Built once per class with processAlpha true, so pixels whose alpha byte is zero stay
     * transparent; paint's radio branch draws it for an unchecked button.
     */
    private static final Image uncheckedImage = Image.createRGBImage(new int[] {
                      0x00FFFFFF, 0x00FFFFFF, 0xFF666666, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF666666, 0x00FFFFFF, 0x00FFFFFF,
                      0x00FFFFFF, 0xFF000000, 0xFF666666, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFA8A8ED, 0xFF4444AA, 0x00FFFFFF,
                      0xFF666666, 0xFF666666, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFA8A8ED, 0xFFA8A8ED,
                      0xFF000000, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF4444AA,
                      0xFF000000, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF4444AA,
                      0xFF000000, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF4444AA,
                      0xFF666666, 0xFF666666, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFA8A8ED, 0xFFA8A8ED,
                      0x00FFFFFF, 0xFF000000, 0xFF666666, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFA8A8ED, 0xFF4444AA, 0x00FFFFFF,
                      0x00FFFFFF, 0x00FFFFFF, 0xFFA8A8ED, 0xFF4444AA, 0xFF4444AA, 0xFF4444AA, 0xFFA8A8ED, 0x00FFFFFF, 0x00FFFFFF,
                  }, 9, 9, true);

    /**
     * Same 9 by 9 size and alpha handling as uncheckedImage; paint picks it when a radio button is
     * checked.
     */
    private static final Image checkedImage = Image.createRGBImage(new int[] {
                      0x00FFFFFF, 0x00FFFFFF, 0xFF666666, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF666666, 0x00FFFFFF, 0x00FFFFFF,
                      0x00FFFFFF, 0xFF000000, 0xFF666666, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFA8A8ED, 0xFF4444AA, 0x00FFFFFF,
                      0xFF666666, 0xFF666666, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFA8A8ED, 0xFFA8A8ED,
                      0xFF000000, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF666666, 0xFF000000, 0xFF666666, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF4444AA,
                      0xFF000000, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF000000, 0xFF000000, 0xFF000000, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF4444AA,
                      0xFF000000, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF666666, 0xFF000000, 0xFF666666, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF4444AA,
                      0xFF666666, 0xFF666666, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFA8A8ED, 0xFFA8A8ED,
                      0x00FFFFFF, 0xFF000000, 0xFF666666, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFA8A8ED, 0xFF4444AA, 0x00FFFFFF,
                      0x00FFFFFF, 0x00FFFFFF, 0xFFA8A8ED, 0xFF4444AA, 0xFF4444AA, 0xFF4444AA, 0xFFA8A8ED, 0x00FFFFFF, 0x00FFFFFF,
                  }, 9, 9, true);

    CheckBox(int x, int y, byte[] groupName, boolean checked, ErrorInfo owner, boolean checkable) {
        this.checkable = checkable;
        size = 9;
        // The group name arrives as encoded bytes and is kept decoded, because handleClick
        // compares groups with String.equals.
        this.group = BitmapFont.decode(groupName);
        this.checked = checked;
        this.owner = owner;
        
        type = 1;
        // Bounds are always size by size, e.g. a box at (20, 40) spans x 20..28 and y 40..48.
        setBounds(x, y, size, size);
    }
    
    final void paint() {
        // get the graphics context and dimensions
        Graphics g = ScriptRunner.graphics;
        // Bounds are in the owner's content coordinates, so subtracting the owner's scroll gives
        // the drawing position.
        int x = left - owner.getScrollX();
        int y = top - owner.getScrollY();
        
        if(checkable) {
            int size = this.size;
            int w = getWidth();
       
            // The caller's colour is saved and restored at the end so the fill and border colours
            // don't leak into later drawing.
            int savedColor = g.getColor();
            // Centres the box vertically in the bounds; with height 9 and size 9 the offset is (9
            // - 9) >> 1 = 0.
            int dy = y + ((getHeight() - size) >> 1);

            // draw the background
            g.setColor(0xFFFFFF);
            CanvasView.fillArea(x, dy, w, size, g);
            
            // draw the border
            g.setColor(0);
            // drawRect covers width + 1 pixels, so size - 1 keeps the border inside the 9-pixel
            // square.
            g.drawRect(x, dy, size - 1, size - 1);
            
            // if checked, draw crossmark
            if (checked) {
                // The two corner-to-corner diagonals form the check cross.
                g.drawLine(x, dy, x + size - 1, dy + size - 1);
                g.drawLine(x, dy + size - 1, x + size - 1, dy);
            }
            
            g.setColor(savedColor);
        }
        else {
            int width = 9, height = 9;
        
            // Radio images are drawn one pixel above the bounds' top and skip the vertical
            // centring used for checkboxes.
            g.drawRegion(checked ? checkedImage : uncheckedImage, 0, 0, width, height, 0, x, y - 1, 0);
        }
        
        // draw frame if the checkbox got focus
        if ((THJava.canvas.layoutMode != 0) && CanvasView.hasFocus) {
            THJava.canvas.addFocusTarget(this, 0, null);
        }
    }
    
    final boolean handleClick(int x, int y) {
        if (contains(x, y)) {
            if (checkable) {
                // A checkbox flips on every click and repaints itself at once.
                checked = !checked;
                paint();
            }
            else {
                // if current selection, ignore
                if (checked) {
                    // Clicking the already selected radio button consumes the click without
                    // telling the server.
                    return true;
                }

                // get page's history list
                Vector checkBoxes = ScriptRunner.currentPage.radioButtons;
                int count = checkBoxes.size();

                // set previous selection as not checked
                for (int i = 0; i < count; ++i) {
                    CheckBox cb = (CheckBox)checkBoxes.elementAt(i);

                    if (cb != null) {
                        // Only entries whose decoded group name matches are cleared; null entries
                        // are skipped.
                        if (cb.group.equals(group)) {
                            cb.checked = false;
                        }
                        
                        // With owner alignment 0 each entry repaints itself here; otherwise the
                        // owner frame repaints once after the new selection is set.
                        if (this.owner.alignment == 0) {
                            cb.paint();
                        }
                    }
                }

                // mark this checkbox as checked
                checked = true;
                
                if (this.owner.alignment != 0) {
                    this.owner.paint();
                }
                else {
                    this.paint();
                }
            }
            
            // notify server that the status has changed
            THJava.sendPlain(this.markup());
            
            // Any click inside the bounds returns true; a click outside returns false and changes
            // nothing.
            return true;
        }
        
        return false;
    }
}
