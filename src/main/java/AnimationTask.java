/*
 * Runs timed UI work on a timer thread and holds static helpers for a two-key shortcut, an image
 * sent with a page and an on-screen clock. The mode chosen in the constructor decides what run
 * does. Mode 0 slides MenuController.scrollY down the canvas in steps. Mode 1 repaints once
 * scrollY has reached targetY. Mode 3 redraws a CanvasView every 50 ms while it is shown. run
 * swallows ordinary exceptions and passes an OutOfMemoryError to THJava.ensureFreeMemory.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class AnimationTask extends TimerTask
{
	private int mode;
	/**
	 * Pixels added to scrollY on each pass of the mode 0 loop; the static initializer sets it to
	 * 3.
	 */
	private static int step;
	/**
	 * Bit 0 must be set for the mode 0 loop to continue; clearing it stops the slide on its next
	 * check.
	 */
	static byte flags = 1;
	private static Calendar calendar = Calendar.getInstance();
	private static Date date = new Date();

	private CanvasView screen;
	public int delay;
	private int position;
	int ticks;

	/**
	 * Zero means the # shortcut is not armed; otherwise it holds the time # was pressed.
	 */
	public static long lastKeyTime = 0;

	AnimationTask(int mode)
	{
		this.screen = null;
		this.delay = 0;
		this.ticks = 0;
		this.position = -100000;
		this.mode = mode;
	}

	/**
	 * Builds a mode 3 task; the field defaults are set first and then overwritten by the
	 * arguments.
	 */
	AnimationTask(CanvasView screen, int delay, int position)
	{
		this.screen = null;
		this.delay = 0;
		this.ticks = 0;
		this.position = -100000;
		this.screen = screen;
		this.delay = delay;
		this.position = position;
		this.mode = 3;
	}

	public final void run()
	{
		try
		{
			if (this.mode == 0)
			{
				// The loop stops once scrollY is within 4 pixels of the canvas bottom. For
				// example, on a 320-pixel canvas it runs while scrollY is below 316.
				while (1 == (1 & AnimationTask.flags) && MenuController.scrollY < THJava.canvas.getHeight() - 4)
				{
					// An open menu, lite mode or a pending response ends the slide at once: menu
					// state is reset and run returns.
					if (MenuController.activeMenu != null || THJava.liteMode || MenuState.pendingResponse != null)
					{
						THJava.resetMenuState();
					}
					else
					{
						MenuController.scrollY += AnimationTask.step;
						THJava.canvas.repaint();
						Util.sleep(10);
						continue;
					}
					return;
				}
			}
			else if (this.mode == 1)
			{
				if (MenuController.scrollY == MenuController.targetY)
				{
					THJava.canvas.repaint();
					return;
				}
			}
			else if (this.mode == 3)
			{
				// The loop ends when delay is 0 or less or the screen is hidden; a pending
				// response draws at position instead of delay.
				while (this.delay > 0 && this.screen.isShown())
				{
					if (MenuState.pendingResponse != null)
					{
						this.screen.drawAt(this.position);
					}
					else
					{
						this.screen.drawAt(this.delay);
						++this.ticks;
					}
					this.screen.refresh();
					Util.sleep(50);
				}
			}
		}
		catch (Exception ex)
		{
		}
		catch (OutOfMemoryError outOfMemoryError)
		{
			THJava.ensureFreeMemory(THJava.lowMemoryThreshold, null);
		}
	}

	/**
	 * Two-key shortcut: the # key arms lastKeyTime, and the next key within 5000 ms picks the
	 * action. Any second key disarms it, even one that maps to nothing.
	 */
	public static boolean handleKey(final int keyCode)
	{
		// The shortcut works only when no load is in progress and the current page has kind 0 or
		// 1; otherwise every key returns false.
		if (!ProgressBar.loading && ScriptRunner.currentPage != null && (ScriptRunner.currentPage.pageKind == 0 || ScriptRunner.currentPage.pageKind == 1))
		{
			if (keyCode == Canvas.KEY_POUND && AnimationTask.lastKeyTime == 0L)
			{
				AnimationTask.lastKeyTime = Util.nowMillis();
				return true;
			}
			if (AnimationTask.lastKeyTime != 0L)
			{
				final long elapsed = Util.nowMillis() - AnimationTask.lastKeyTime;
				// Disarming comes before the timeout check, so a late second key also clears the
				// shortcut and returns false.
				AnimationTask.lastKeyTime = 0L;
				if (elapsed > 5000L)
				{
					return false;
				}
				if (keyCode == Canvas.KEY_NUM2)
				{
					// Key 2 sends the current index only when it is below 5; key 8
					// sends index - 2 only when the index is above 1, so the argument stays at 0
					// or more.
					if (InputState.coverageMode < 5)
					{
						THJava.sendWithState("", InputState.coverageMode);
					}
					return true;
				}
				// Key 8 is handled only when no job is active; with a job running it matches
				// nothing below and returns false.
				if (keyCode == Canvas.KEY_NUM8 && !ScriptRunner.isJobActive())
				{
					if (InputState.coverageMode > 1)
					{
						THJava.sendWithState("", InputState.coverageMode - 2);
					}
					return true;
				}
				else if (keyCode == Canvas.KEY_POUND)
				{
					// A second # within the window is consumed and leaves the shortcut disarmed.
					return true;
				}
				else if (keyCode == Canvas.KEY_NUM5)
				{
					// In lite mode key 5 is still consumed but runs no command.
					if (THJava.liteMode)
					{
						return true;
					}
					THJava.instance.handleCommand(7);
					return true;
				}
				else
				{
					if (keyCode == Canvas.KEY_NUM3)
					{
						THJava.instance.handleCommand(157);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Keeps an image sent with the page (opcode 85) as CanvasView.loadedImage until the page
	 * changes; bad data clears it. show repaints at once.
	 */
	static void load(final byte[] data, final boolean show)
	{
		try
		{
			CanvasView.loadedImage = Image.createImage(data, 0, data.length);
		}
		catch (Exception ex)
		{
			// A null array also lands here, because data.length throws before createImage runs.
			CanvasView.loadedImage = null;
		}
		if (show)
		{
			THJava.canvas.repaint();
		}
	}

	/**
	 * Draws the time as HH:MM at labelX, 4 pixels below targetY, and only while scrollY equals
	 * targetY.
	 */
	static void paintClock(final Graphics graphics)
	{
		if (MenuController.targetY == MenuController.scrollY)
		{
			AnimationTask.date.setTime(Util.nowMillis());
			AnimationTask.calendar.setTime(AnimationTask.date);
			int hour;
			// clockMode 1 selects 12-hour display; any other value shows 24-hour time.
			if (InputState.clockMode == 1)
			{
				// HOUR runs from 0 to 11; 0 is shown as 12 in 12-hour mode.
				hour = AnimationTask.calendar.get(Calendar.HOUR);
				if (AnimationTask.calendar.get(Calendar.HOUR) == 0)
				{
					hour = 12;
				}
			}
			else
			{
				hour = AnimationTask.calendar.get(Calendar.HOUR_OF_DAY);
			}
			final String time = new StringBuffer().append(Util.twoDigits(hour)).append(":").append(Util.twoDigits(AnimationTask.calendar.get(Calendar.MINUTE))).toString();
			// Four white copies, one pixel left, right, up and down, followed by a black copy on
			// top give the text a white outline.
			graphics.setColor(0xFFFFFF);
			graphics.drawString(time, MenuController.labelX - 1, MenuController.targetY + 4, 0);
			graphics.drawString(time, MenuController.labelX + 1, MenuController.targetY + 4, 0);
			graphics.drawString(time, MenuController.labelX, MenuController.targetY + 4 - 1, 0);
			graphics.drawString(time, MenuController.labelX, MenuController.targetY + 4 + 1, 0);
			graphics.setColor(0);
			graphics.drawString(time, MenuController.labelX, MenuController.targetY + 4, 0);
		}
	}

	static {
        // Each step is followed by a sleep of at least 10 ms, so mode 0 slides at most about 300
        // pixels per second.
        AnimationTask.step = 3;
    }
}
