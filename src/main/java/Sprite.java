/**
 * A text widget that draws a byte string with the shared current font in its own style, and always
 * sets the font back to style 0 afterwards. The constructor measures its bounds. paint culls it
 * against the view and the owner's clip, then draws it and underlines type 4. handleClick acts by
 * type, and MenuState.busy blocks repeat activation.
 */
final class Sprite extends Widget 
{
	byte[] data;
	private byte style;

	Sprite (int x, int y, byte[] text, ErrorInfo owner, byte style)
	{
		reset();
		this.style = style;

		if (text != null) {
			data = text;
			left = (short)x;
			bottom = y;

			BitmapFont font = ScriptRunner.currentFont;
			font.setStyle (style);
			// Top sits baseline()-1 pixels above y: a y of 100 with a baseline of 12 gives a top
			// of 89.
			top = bottom - font.baseline() + 1;

			// Outside layout mode the width is left for paint, which measures it once it finds
			// right below left.
			if (THJava.canvas.layoutMode != 0) {
				setRight (font.bytesWidth (data));
			}

			setBottom (font.getHeight());
			font.setStyle (0);
		}

		this.owner = owner;
	}

	final void paint()
	{
		if (Overlay.active && (Overlay.content != null)) {
			return;
		}

		// skip widgets outside the visible area
		if (((InputState.options & 0x10) != 0) &&
			((top > (THJava.canvas.scrollY + THJava.canvas.viewportHeight)) ||
			(bottom < THJava.canvas.scrollY) ||
			(left > (THJava.canvas.scrollX + THJava.canvas.viewLeft +
			THJava.canvas.viewWidth)))) {
			return;
		}

		BitmapFont font = ScriptRunner.currentFont;
		font.setStyle (style);

		// width not known yet: measure it, then check against the container's clip
		if (right < left) {
			setRight (font.bytesWidth (data));

			if ((top > owner.clip.bottom) || (bottom < owner.clip.top) ||
				(left > owner.clip.right) || (right < owner.clip.left)) {
				font.setStyle (0);
				return;
			}
		}

		int cx = left - owner.getScrollX();
		int cy = top - owner.getScrollY();
		ScriptRunner.saveClip();

		try {
			// The clip reaches topOverhang above the box and extraHeight below it, so glyph parts
			// outside the line box still show.
			ScriptRunner.graphics.clipRect (cx, cy - font.topOverhang, getWidth(),
				getHeight() + font.extraHeight);
			font.drawBytes (ScriptRunner.graphics, data, cx, cy + font.baseline());

			if (type == 4) {
				int oldColor = ScriptRunner.graphics.getColor();
				ScriptRunner.graphics.setColor (0x00FF00);
				ScriptRunner.graphics.drawLine (cx, (cy + font.getHeight()) - 2,
					(cx + getWidth()), (cy + font.getHeight()) - 2);
				ScriptRunner.graphics.setColor (oldColor);
			}

			if ((THJava.canvas.layoutMode != 0) && Overlay.trackLinks) {
				THJava.canvas.addFocusTarget (this, 0, null);
			}
		} catch (Exception e) {
		}

		// This runs after the catch, so the saved clip comes back even when drawing throws.
		ScriptRunner.restoreClip();
		font.setStyle (0);
	}

	final boolean handleClick (int touchX, int touchY)
	{
		if (contains (touchX, touchY)) {
			if (type == 4) {
				// the payload follows the first zero byte
				int len = 0;

				// For data a,b,0,x,y this loop stops at 2, and the payload is the 2 bytes x,y.
				while (data[len] != 0) {
					len++;
				}

				byte[] payload = new byte[data.length - len - 1];
				System.arraycopy (data, len + 1, payload, 0,
					payload.length);
				THJava.showDataPrompt (payload);
				return true;
			} else if (type == 3) {
				THJava.instance.handleCommand (31);
				return true;
			} else if (MenuState.busy) {
				return true;
			} else {
				int cx = left - owner.getScrollX();
				int cy = top - owner.getScrollY();
				Highlight.draw (ScriptRunner.graphics, cx - 2, cy, getWidth() + 2,
					getHeight() + 1);
				// While this is set, later clicks on sprites of types other than 3 and 4 are
				// swallowed by the branch above.
				MenuState.busy = true;

				String tag = markup();
				if (!(tag.equals (""))) {
					THJava.sendTagged (tag);
				}

				return true;
			}
		}

		return false;
	}
}
