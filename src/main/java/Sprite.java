final class Sprite extends Widget 
{
	byte[] data;
	private byte frameIndex;

	Sprite (int x, int y, byte[] spriteData, ErrorInfo onTap, byte frame)
	{
		reset();
		frameIndex = frame;

		if (spriteData != null) {
			data = spriteData;
			left = (short)x;
			bottom = y;

			BitmapFont imageSet = Renderer.currentImageSet;
			imageSet.setStyle ((int)frameIndex);
			top = bottom - imageSet.getAscent() + 1;

			if (THJava.canvas.trackMode != 0) {
				setWidth (imageSet.bytesWidth (data));
			}

			setHeight (imageSet.getHeight());
			imageSet.setStyle (0);
		}

		container = onTap;
	}

	final void draw()
	{
		if (Overlay.active && (Overlay.content != null)) {
			return;
		}

		// skip widgets outside the visible area
		if (((Settings.flags & 0x10) != 0) &&
			((top > ((-THJava.canvas.scrollY) + THJava.canvas.viewHeight)) ||
			(bottom < (-THJava.canvas.scrollY)) ||
			(left > ((-THJava.canvas.scrollX) + THJava.canvas.viewLeft +
			THJava.canvas.viewWidth)))) {
			return;
		}

		BitmapFont imageSet = Renderer.currentImageSet;
		imageSet.setStyle ((int)frameIndex);

		// width not known yet: measure it, then check against the container's clip
		if (right < left) {
			setWidth (imageSet.bytesWidth (data));

			if ((top > container.clip.maxY) || (bottom < container.clip.minY) ||
				(left > container.clip.maxX) || (right < container.clip.minX)) {
				imageSet.setStyle (0);
				return;
			}
		}

		int cx = left - container.getScrollX();
		int cy = top - container.getScrollY();
		Renderer.saveClip();

		try {
			Renderer.graphics.clipRect (cx, cy - imageSet.padTop, getWidth(),
				getHeight() + imageSet.padBottom);
			imageSet.drawBytes (Renderer.graphics, data, cx, cy + imageSet.getAscent());

			if (kind == 4) {
				int oldColor = Renderer.graphics.getColor();
				Renderer.graphics.setColor (0x00FF00);
				Renderer.graphics.drawLine (cx, (cy + imageSet.getHeight()) - 2,
					(cx + getWidth()), (cy + imageSet.getHeight()) - 2);
				Renderer.graphics.setColor (oldColor);
			}

			if ((THJava.canvas.trackMode != 0) && Overlay.trackLinks) {
				THJava.canvas.registerWidget (this, 0, null);
			}
		} catch (Exception e) {
		}

		Renderer.restoreClip();
		imageSet.setStyle (0);
	}

	final boolean handleTap (int touchX, int touchY)
	{
		if (contains (touchX, touchY)) {
			if (kind == 4) {
				// the payload follows the first zero byte
				int len = 0;

				while (data[len] != 0) {
					len++;
				}

				byte[] langData = new byte[data.length - len - 1];
				System.arraycopy (data, len + 1, langData, 0,
					langData.length);
				THJava.showDataPrompt (langData);
				return true;
			} else if (kind == 3) {
				THJava.instance.handleCommand (31);
				return true;
			} else if (MenuState.actionPending) {
				return true;
			} else {
				int cx = left - container.getScrollX();
				int cy = top - container.getScrollY();
				Highlight.draw (Renderer.graphics, cx - 2, cy, getWidth() + 2,
					getHeight() + 1);
				MenuState.actionPending = true;

				String tag = getTag();
				if (!(tag.equals (""))) {
					THJava.sendTagged (tag);
				}

				return true;
			}
		}

		return false;
	}
}
