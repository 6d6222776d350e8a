import javax.microedition.lcdui.Graphics;

/**
 * Push button that draws a byte-encoded label and sends its text when tapped.
 */
final class TextButton extends Widget
{
	private byte[] labelBytes;
	private boolean pressed;
	private int labelWidth;

	TextButton(final int x, final int y, final int width, final int height, final byte[] labelBytes, final ErrorInfo errorInfo)
	{
		this.pressed = false;
		this.labelBytes = labelBytes;
		this.labelWidth = ScriptRunner.currentFont.bytesWidth(this.labelBytes);
		this.setBounds(x, y, width, height);
		this.owner = errorInfo;
		this.type = 1;
	}

	final void paint()
	{
		final Graphics graphics = ScriptRunner.graphics;
		// Coordinates are made relative to the error info's origin when one is attached; otherwise
		// x and y are used as they are.
		final int left = this.left - ((this.owner != null) ? this.owner.getScrollX() : 0);
		final int top = this.top - ((this.owner != null) ? this.owner.getScrollY() : 0);
		final int width = this.getWidth();
		final int height = this.getHeight();
		final BitmapFont font = ScriptRunner.selectFont(0, false);
		final int lineHeight = font.getLineHeight();
		final int savedColor = graphics.getColor();
		final int pressedState = this.pressed ? 1 : 0;
		final int boxHeight = height;
		final int boxWidth = width;
		final int boxY = top;
		final int boxX = left;
		final Graphics graphics2 = ScriptRunner.graphics;
		// Raised look when released: light fill with a darker shade on the bottom and right edges.
		// Sunken look when pressed: darker fill with a shade on the top and left edges.
		if (pressedState == 0)
		{
			graphics2.setColor(16053488);
			CanvasView.fillArea(boxX, boxY, boxWidth, boxHeight, graphics2);
			graphics2.setColor(14078149);
			graphics2.drawLine(boxX + 2, boxY + boxHeight - 2, boxX + boxWidth - 2, boxY + boxHeight - 2);
			graphics2.drawLine(boxX + boxWidth - 2, boxY + 2, boxX + boxWidth - 2, boxY + boxHeight - 2);
		}
		else
		{
			graphics2.setColor(12500153);
			CanvasView.fillArea(boxX, boxY, boxWidth, boxHeight, graphics2);
			graphics2.setColor(8684417);
			graphics2.drawLine(boxX + 1, boxY + 1, boxX + boxWidth - 3, boxY + 1);
			graphics2.drawLine(boxX + 1, boxY + 1, boxX + 1, boxY + boxHeight - 3);
		}
		graphics.setColor(15476);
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
			graphics.setColor(8421504);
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
			if (!MenuState.responseReady || (InputState.stateFlags & 0x2) == 0x2)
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
				MenuState.responseReady = true;
				final String text;
				if (!(text = this.markup()).equals(""))
				{
					// When flag 0x2 is set, the text is stored as pending input instead of being
					// sent. Empty text sends nothing, but the touch still counts as handled.
					if ((InputState.stateFlags & 0x2) == 0x2)
					{
						MenuState.pendingResponse = text;
					}
					else
					{
						THJava.sendTagged(text);
					}
				}
			}
			return true;
		}
		return false;
	}
}
