import javax.microedition.lcdui.Graphics;

/**
 * Push button that draws a byte-encoded label and sends its position markup when tapped.
 */
final class TextButton extends Widget
{
	private byte[] labelBytes;
	private boolean pressed;
	private int labelWidth;

	TextButton(final int x, final int y, final int width, final int height, final byte[] labelBytes, final ErrorInfo owner)
	{
		this.pressed = false;
		this.labelBytes = labelBytes;
		this.labelWidth = ScriptRunner.currentFont.bytesWidth(this.labelBytes);
		this.setBounds(x, y, width, height);
		this.owner = owner;
		this.type = 1;
	}

	final void paint()
	{
		final Graphics graphics = ScriptRunner.graphics;
		// Coordinates take off the frame's scroll when the button has a frame; otherwise
		// x and y are used as they are.
		final int left = this.left - ((this.owner != null) ? this.owner.getScrollX() : 0);
		final int top = this.top - ((this.owner != null) ? this.owner.getScrollY() : 0);
		final int width = this.getWidth();
		final int height = this.getHeight();
		final BitmapFont font = ScriptRunner.selectFont(0, false);
		final int lineHeight = font.getLineHeight();
		final int savedColor = graphics.getColor();
		// Raised look when released: light fill with a darker shade on the bottom and right edges.
		// Sunken look when pressed: darker fill with a shade on the top and left edges.
		if (!this.pressed)
		{
			graphics.setColor(0xF4F4F0);
			CanvasView.fillArea(left, top, width, height, graphics);
			graphics.setColor(0xD6D0C5);
			graphics.drawLine(left + 2, top + height - 2, left + width - 2, top + height - 2);
			graphics.drawLine(left + width - 2, top + 2, left + width - 2, top + height - 2);
		}
		else
		{
			graphics.setColor(0xBEBCB9);
			CanvasView.fillArea(left, top, width, height, graphics);
			graphics.setColor(0x848381);
			graphics.drawLine(left + 1, top + 1, left + width - 3, top + 1);
			graphics.drawLine(left + 1, top + 1, left + 1, top + height - 3);
		}
		graphics.setColor(0x003C74);
		graphics.drawRect(left, top, width - 1, height - 1);
		// Centers the label; the extra pixel shifts it right by one.
		final int textX = left + 1 + (width - this.labelWidth >> 1);
		final int textY = top + (height - lineHeight >> 1);
		if (this.type == 1)
		{
			graphics.setColor(0);
		}
		else
		{
			graphics.setColor(0x808080);
		}
		font.drawBytes(graphics, this.labelBytes, textX, textY + font.getHeight());
		if (THJava.canvas.layoutMode != 0 && CanvasView.hasFocus)
		{
			THJava.canvas.addFocusTarget(this, 0, null);
		}
		graphics.setColor(savedColor);
	}

	final boolean handleClick(final int touchX, final int touchY)
	{
		if (this.contains(touchX, touchY))
		{
			if (!MenuState.busy || (InputState.stateFlags & 0x2) == 0x2)
			{
				// Paints the pressed state, repaints the canvas, then paints the released state,
				// so the press is visible before any action runs. This calls beginEdit and endEdit
				// on the owner without a null check.
				this.pressed = true;
				this.owner.beginEdit();
				this.paint();
				THJava.repaintNow();
				this.pressed = false;
				this.paint();
				this.owner.endEdit();
				MenuState.busy = true;
				final String tag;
				if (!(tag = this.markup()).equals(""))
				{
					// When flag 0x2 is set, the markup is stored as pending input instead of being
					// sent. Empty markup sends nothing, but the touch still counts as handled.
					if ((InputState.stateFlags & 0x2) == 0x2)
					{
						MenuState.pendingResponse = tag;
					}
					else
					{
						THJava.sendTagged(tag);
					}
				}
			}
			return true;
		}
		return false;
	}
}
