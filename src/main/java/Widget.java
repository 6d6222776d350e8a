class Widget {
    ErrorInfo owner; // frame this widget belongs to
    byte type; // widget type
    
    /**
     * Bounds are inclusive: setBounds(10, 0, 9, h) gives left 10 and right 18, and getWidth()
     * returns 9. left and right are shorts, so an x beyond the short range wraps.
     */
    short left, right; // horizontal bounds of the widget
    int top, bottom; // vertical bounds of the widget
    int resourceCount; // resources held; a purged widget with some is released by its owner
    
    final void reset() {
        left = 0;
        top = 0;
        // Setting right and bottom one below left and top makes the width and height 0.
        right = -1;
        bottom = -1;
    }
    
    final void setBounds(int x, int y, int width, int height) {
        left = (short)x;
        top = y;
        right = (short)(left + width - 1);
        bottom = top + height - 1;
    }
    
    final void setRight(int width) {
        right = (short)(left + width - 1);
    }

    final void setBottom(int height) {
        bottom = top + height - 1;
    }

    final int getWidth() {
        return (right - left) + 1;
    }
    
    final int getHeight() {
        return (bottom - top) + 1;
    }
    
    // draw the widget
    void paint() {
    }
    
    // update the widget
    void update() {
    }
    
    // handle a click at the given point
    boolean handleClick(int x, int y) {
        return false;
    }
    
    // build the click markup for the centre of this widget
    final String markup() {
        // Gives the widget's centre relative to the owner's origin. The y value also drops the bar
        // height, as does the origin when alignment is not 0. E.g. top 40 and bottom 57 give a
        // centre of 48.
        int originY = this.owner.originY - (this.owner.alignment == 0 ? 0 : FetchTask.barHeight);
        
        return ScriptRunner.buildPositionTag() +
                            "<mc," +
                            (((left + right) >> 1) - this.owner.originX) +
                            "," +
                            (((top + bottom) >> 1) - FetchTask.barHeight - originY) +
                            "," +
                            this.owner.originX +
                            "," +
                            originY +
                            "," +
                            this.owner.label +
                            ">\r\n";
    }

    // returns true if the point x, y is within the bounds of the widget
    final boolean contains(int x, int y) {
        // Edges count as inside because right and bottom are inclusive.
        if ((x < left) || (x > right)) {
            return false;
        }
        else if ((y < top) || (y > bottom)) {
            return false;
        }

        return true;
    }
}
