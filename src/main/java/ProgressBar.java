/*
 * Draws a progress bar across the canvas width with a percentage label and a caption from string
 * 141. setValue caps the value at 100 and stores the filled width, label and status. paint draws
 * only while loading is set or the active ViewHolder has a position of 0 or more. The caption is
 * drawn twice under two clips, white over the filled part and black over the rest, so its colour
 * changes at the fill edge.
 */
import javax.microedition.lcdui.Graphics;

public final class ProgressBar
{
	/**
	 * Bar height and caption width are measured once, on the first paint with a font, and shared
	 * by all bars.
	 */
	private static short borderHeight;
	int width;
	static int captionWidth;
	private int filled;
	private String label;
	short base;
	short status;
	short lastPainted;
	public static boolean loading;

	public ProgressBar()
	{
		this.label = "0%";
		this.width = (short) THJava.canvas.getWidth();
		this.filled = 0;
	}

	public final void setValue(int val)
	{
		// Only values above 100 are capped; negative values pass through. For example, width 240
		// and value 50 give filled 120 and the label 50%.
		if (val > 100)
		{
			val = 100;
		}
		this.filled = val * this.width / 100;
		this.label = new StringBuffer().append("").append(val).append("%").toString();
		this.status = (short) val;
	}

	public final void paint(final Graphics graphics)
	{
		if (ProgressBar.loading || ViewHolder.active != null && ViewHolder.active.position >= 0)
		{
			if (ScriptRunner.currentFont == null)
			{
				return;
			}
			// selectFont gets 1 on canvases 150 pixels wide or narrower and 2 otherwise.
			if (ProgressBar.captionWidth <= 0 && ScriptRunner.currentFont != null)
			{
				final BitmapFont captionFont = ScriptRunner.selectFont((THJava.canvas.getWidth() <= 150) ? 1 : 2, false);
				ProgressBar.borderHeight = (short) (captionFont.getHeight() - captionFont.getDescent() + 6);
				ProgressBar.captionWidth = StringTable.get(141).measureWidth(captionFont, null);
			}
			this.lastPainted = this.status;
			graphics.setColor(0);
			graphics.drawRect(0, 0, this.width - 1, ProgressBar.borderHeight - 1);
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(1, 1, this.width - 2, ProgressBar.borderHeight - 2);
			graphics.setColor(0x3366CC);
			graphics.fillRect(1, 1, this.filled - 2, ProgressBar.borderHeight - 2);
			final BitmapFont font = ScriptRunner.scaledPageFont;
			final int textWidth;
			final int measure = textWidth = font.stringWidth(this.label);
			final int width = this.width + -measure;
			final int clipX = graphics.getClipX();
			final int clipY = graphics.getClipY();
			final int clipWidth = graphics.getClipWidth();
			final int clipHeight = graphics.getClipHeight();
			graphics.setColor(0);
			font.drawText(graphics, this.label, this.width + -textWidth + -10, font.getHeight() + 3);
			graphics.setColor(0xFFFFFF);
			graphics.setClip(1, 1, this.filled - 2, ProgressBar.borderHeight - 2);
			int offset = 0;
			// Centres the caption in the width left after the label. For example, width 240, label
			// 30 and caption 100 give offset 55. A caption that does not fit starts at 0.
			if (width > ProgressBar.captionWidth)
			{
				offset = ((width - ProgressBar.captionWidth) >> 1);
			}
			final int startX;
			startX = offset;
			StringTable.get(141).draw(graphics, startX, 3, font, 0);
			graphics.setColor(0);
			graphics.setClip(this.filled - 1, 1, this.width - this.filled, ProgressBar.borderHeight - 2);
			StringTable.get(141).draw(graphics, startX, 3, font, 0);
			// Restores the caller's clip after the two clipped caption passes.
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	static {
		ProgressBar.borderHeight = 0;
		ProgressBar.captionWidth = 0;
		ProgressBar.loading = false;
	}
}
