/**
 * Holds a box with inclusive edges, so right and bottom are the last covered pixel, and measures
 * its size and its overlap with a Widget's bounds; left and right are stored as short, so x values
 * outside the short range wrap.
 */
final class Rect {

	short left;
	int top;
	short right;
	int bottom;

	Rect() {
	}

	Rect(Rect rect){
		    left = rect.left;
		    top = rect.top;
                    right = rect.right;
  	            bottom = rect.bottom;
	}

	Rect(int x, int y, int width, int height) {
		left = (short) x;
		top = y;
		right = (short) (left + width - 1);
		bottom = top + height - 1;
	}

	final void set(int x, int y, int width, int height) {
		this.left = (short) x;
		this.top = y;
		this.right = (short) (this.left + width - 1);
		this.bottom = this.top + height - 1;
	}

	final void setHeight(int height) {
		bottom = top + height - 1;
	}

	final int width() {
		return right - left + 1;
	}

	final int height() {
		return bottom - top + 1;
	}

	/**
	 * Clamps the overlap to the nearer right and bottom edges. For a rect spanning x 0..9 and a
	 * widget spanning 5..14, x1 is 5 and the width is 9-5+1=5. Without overlap the result is 0.
	 */
	final int intersectionArea(Widget w) {
		int x1 = Math.max(left, w.left);
		int y1 = Math.max(top, w.top);
		int width;
		if (right <= w.right){
			width = right - x1 + 1;
		} else {
			width = w.right - x1 + 1;
		}
		int height;
		if (bottom <= w.bottom) {
			height = bottom - y1 + 1;
		} else {
			height = w.bottom - y1 + 1;
		}
		int area = 0;
		if (width > 0 && height > 0) {
			area = width * height;
		}
		return area;
	}

}
