/*
 * Static helpers for the app: a compact timestamp from a shared Calendar, a rolling checksum, text
 * wrapping and truncation for either a BitmapFont or an LCDUI Font, int packing, small drawing
 * routines, block encryption and a polling lock. Text work funnels into wrapWords. wrapText goes
 * through splitLines in mode 2, which breaks lines with newlines, and wrapLabel goes through
 * ellipsize in mode 3, which cuts the text and appends "...". encryptXtea reads its key with
 * readInt and stores its blocks with writeInt. acquireLock and releaseLock share one flag, which
 * sits in the lock array and is guarded by that array.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Util
{
	//////////////////////////////////////////////////////////////////////////////////////////////////
	static Calendar calendar = Calendar.getInstance();

	//////////////////////////////////////////////////////////////////////////////////////////////////
	static {
		BitmapFont.preload ("...");
	}

	static final String platform = System.getProperty("microedition.platform");
	/**
	 * Used by encryptXtea whenever customKey is null.
	 */
	private static byte key[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	static byte customKey[] = null;
	/**
	 * Only element 0 is read or written; the array also serves as the monitor in acquireLock.
	 */
	private static boolean lock[] = { false, false };

	/**
	 * Sleep per retry in acquireLock, chosen by coverageMode minus one.
	 */
	private static final int delays[] = { 40, 40, 70, 70, 100, 100 };

	public static byte state = '\0';

	//////////////////////////////////////////////////////////////////////////////////////////////////
	static String currentTimestamp()
	{
		return formatTimestamp (System.currentTimeMillis());
	}

	static String formatTimestamp (long millis)
	{
		// MONTH is zero-based, hence the +1. Fields run together with no separators: month index
		// 2, day 5 at 9:07:02 gives the year followed by 0305090702.
		calendar.setTime (new Date (millis));

		return new StringBuffer()
			.append (calendar.get (Calendar.YEAR))
			.append (twoDigits (calendar.get (Calendar.MONTH) + 1))
			.append (twoDigits (calendar.get (Calendar.DATE)))
			.append (twoDigits (calendar.get (Calendar.HOUR_OF_DAY)))
			.append (twoDigits (calendar.get (Calendar.MINUTE)))
			.append (twoDigits (calendar.get (Calendar.SECOND)))
			.toString();
	}

	public static int checksum (byte[] data)
	{
		// A null array gives -1, and an empty array gives 0.
		if (data == null) {
			return -1;
		}

		// rolling checksum over the data bytes
		int sum = 0;
		int seed = 55665;
		for (int i = 0; i < data.length; i++) {
			// Each byte is XORed with the seed's upper bits before the seed advances. For a single
			// zero byte, 55665>>>8 is 217, so the sum is 217.
			int value = (data[i] & 0xff) ^ (seed >>> 8);
			seed = (value + seed) * 52845 + 22719;
			sum += value;
		}

		// Clearing the sign bit keeps every real result non-negative, apart from the -1 used for
		// null.
		return sum & 0x7fffffff;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	static String twoDigits (int value)
	{
		// Pads only values below 10: 7 gives "07" and 12 gives "12".
		return new StringBuffer()
			.append ((value < 10) ? "0" : "")
			.append (value)
			.toString();
	}

	public static Vector wrapText (Choice text, int maxWidth, Object font, Vector buffer)
	{
		if (text == null) {
			return null;
		} else if (buffer == null) {
			buffer = new Vector();
		}

		// Only an LCDUI Font leads to splitting; with a BitmapFont or a null font the buffer comes
		// back without new lines.
		Font fontObj = (font instanceof BitmapFont) ? null : (Font)font;
		if (fontObj != null)
			buffer = splitLines (text.toString(), maxWidth, font, buffer);

		return buffer;
	}

	private static Vector splitLines (String text, int maxWidth, Object font, Vector buffer)
	{
		if (buffer == null) {
			buffer = new Vector();
		}

		if (text == null) {
			return buffer;
		}

		// Mode 2 marks each wrap point with '\n', which the loop below splits on.
		text = wrapWords (text, maxWidth, font, (byte)2);

		int length = text.length();
		int lineEnd;

		// "ab\ncd" yields "ab" and "cd"; a trailing '\n' adds no empty last line, because
		// lineStart then equals length.
		for (int lineStart = 0; lineStart < length; lineStart = lineEnd + 1) { // '+1' to skip '\n'
			lineEnd = text.indexOf ("\n", lineStart);
			if (lineEnd == -1)
				lineEnd = length;

			buffer.addElement (text.substring (lineStart, lineEnd));
		}

		return buffer;
	}

	static Choice wrapLabel (Choice original, int maxWidth, Object font)
	{
		// Works on a copy, so the original keeps its full text.
		Choice wrapped = new Choice (original);
		wrapped.setText (ellipsize (wrapped.toString(), maxWidth, font, -1));

		return wrapped;
	}

	static String ellipsize (String text, int maxWidth, Object font, int ellipsisWidth)
	{
		if (text == null) {
			return null;
		}

		// A non-positive width means measure here: text that already fits comes back unchanged,
		// otherwise the real width of "..." is used.
		if (ellipsisWidth <= 0) {
			if (font instanceof BitmapFont) {
				if (((BitmapFont)font).stringWidth (text) <= maxWidth) {
					return text;
				}
				ellipsisWidth = ((BitmapFont)font).stringWidth ("...");
			} else if (font instanceof Font) {
				if (((Font)font).stringWidth (text) <= maxWidth) {
					return text;
				}
				ellipsisWidth = ((Font)font).stringWidth ("...");
			}
		}

		// Room is reserved for the ellipsis only when it is narrower than the limit: with a limit
		// of 100 and an ellipsis of 9, the text is cut at 91.
		if (ellipsisWidth < maxWidth)
			maxWidth -= ellipsisWidth;

		return wrapWords (text, maxWidth, font, (byte)3);
	}

	static void sleep (int millis)
	{
		try {
			Thread.sleep (millis);
		} catch (Exception e) {
			// unused
		}
	}

	static long nowMillis()
	{
		return System.currentTimeMillis();
	}

	// text safe to show: null becomes ""
	static String clean (String text)
	{
		return (text == null) ? "" : text;
	}

	static String formatSize (long bytes)
	{
		String sizeLabel = null;

		// Returns null unless showHelpItems is set.
		if (THJava.showHelpItems) {
			if (bytes >= 512) {
				// Rounds to the nearest KB: 700 gives (1212)>>10 = 1 and 1536 gives 2.
				sizeLabel = new StringBuffer()
					.append ((bytes + 512) >> 10)
					.append (" KB")
					.toString();
			} else {
				sizeLabel = new StringBuffer()
					.append (bytes)
					.append (" Bytes")
					.toString();
			}
		}

		return sizeLabel;
	}

	static void writeInt (int value, byte[] data, int offset)
	{
		// Little-endian: the lowest byte goes to offset and the highest to offset+3.
		data[offset++] = (byte)(value);
		data[offset++] = (byte)(value >>> 8);
		data[offset++] = (byte)(value >>> 16);
		data[offset]   = (byte)(value >> 24);
	}

	static int readInt (byte[] data, int offset)
	{
		// Most significant byte first, which is the reverse of writeInt's order.
		return ((data[offset + 3] & 0xFF) | (data[offset + 2] & 0xFF) << 8 |
			(data[offset + 1] & 0xFF) << 16 | (data[offset] & 0xFF) << 24);
	}

	public static void drawGradient (Graphics graphics, int x, int y, int width, int height)
	{
		// Returning on zero height avoids dividing by zero below.
		if (height == 0)
			return;

		// Channels carry 6 fractional bits, so >>6 gives the level. Each line adds 2048/height,
		// about 32 levels over the whole height: a height of 64 steps 0.5 per line from 62 up to
		// 94.
		int rcolor = 62 << 6;
		int gcolor = 62 << 6;
		int bcolor = 62 << 6;
		int increment = (1 << 11) / height;
		int line;

		for (line = 0; line < 4; ++line) {
			graphics.setColor (rcolor >> 6, gcolor >> 6, bcolor >> 6);
			graphics.drawLine (x, y + line, x + width - 1, y + line);
			rcolor += increment;
			gcolor += increment;
			bcolor += increment;
		}

		for (; line < height - 4; ++line) {
			graphics.setColor (rcolor >> 6, gcolor >> 6, bcolor >> 6);
			graphics.drawLine (x, y + line, x + width - 1, y + line);
			rcolor += increment;
			gcolor += increment;
			bcolor += increment;
		}

		// Stops as soon as line reaches height.
		for (int step = 3; step >= 0; --step, ++line) {
			if (line >= height) {
				break;
			}

			graphics.setColor (rcolor >> 6, gcolor >> 6, bcolor >> 6);
			graphics.drawLine (x, y + line, x + width - 1, y + line);
			rcolor += increment;
			gcolor += increment;
			bcolor += increment;
		}
	}

	private static String wrapWords (String text, int maxWidth, Object font, byte mode)
	{
		// A non-positive width returns the text untouched.
		if (maxWidth<=0)
			return text;

		int reduced = 0;
		if (font instanceof BitmapFont) {
			// Outside mode 3 the limit shrinks by the width of 'a' minus 3 as a margin, but only
			// if it stays non-negative.
			reduced = maxWidth - ((mode == 3) ? 0 : (((BitmapFont)font).charWidth ('a') - 3));
		} else if (font instanceof Font) {
			reduced = maxWidth - ((mode == 3) ? 0 : (((Font)font).charWidth ('a') - 3));
		}

		if (reduced >= 0)
			maxWidth = reduced;

		for (int lineStart = 0; lineStart < text.length(); lineStart++) {
			int lineWidth = 0;
			int spacePos  = 0;
			byte wrapCode  = 0;

			int lineEnd;
			// Adds character widths until the sum passes maxWidth, so lineEnd ends one past the
			// character that overflowed.
			for (lineEnd = lineStart; (lineEnd < text.length()) && (lineWidth <= maxWidth); ++lineEnd) {
				char currChar = text.charAt (lineEnd);
				lineWidth += (font instanceof BitmapFont) ? ((BitmapFont)font).charWidth (currChar) :
					(font instanceof Font) ? ((Font)font).charWidth (currChar) : 0;

				if (mode == 3) {
					continue;
				} else if ((currChar == ' ') || (currChar == '-')) {
					wrapCode |= 2;
					spacePos = lineEnd;
				} else if (currChar == '\n') {
					wrapCode |= 1;
					spacePos = lineEnd;
					break;
				}
			}

			if (mode == 3) {
				// This keeps the prefix and drops the overflowing character, then adds "..."
				// unless the whole text fit. If "abc" fits but "abcd" does not, lineEnd is 4 and
				// the result is "abc...". Only the first line is considered.
				text = new StringBuffer()
					.append (text.substring (0, ((lineWidth <= maxWidth) || (lineEnd - 1 < 0)) ? lineEnd : (lineEnd - 1)))
					.append (((lineEnd == text.length()) && (lineWidth <= maxWidth)) ? "" : "...")
					.toString();

				break;
			}

			// A break is needed only when the line overflowed without reaching an existing
			// newline. It goes after the last space or hyphen, or else at lineEnd; mode 1 uses a
			// tab.
			if (((wrapCode & 1) == 0) && (lineWidth > maxWidth)) {
				if ((wrapCode & 2) == 0) {
					text = new StringBuffer(text)
						.insert (lineEnd, (mode == 1) ? "\t" : "\n")
						.toString();
				} else {
					text = new StringBuffer(text)
						.insert (spacePos + 1, (mode == 1) ? "\t" : "\n")
						.toString();

					// This points at the inserted break, which the loop's ++ then steps over.
					lineEnd = spacePos + 1;
				}
			}

			lineStart = lineEnd;
		}

		int len = text.length();
		// Mode 1 drops a trailing tab.
		if ((mode == 1) && (len > 0) && (text.charAt (len - 1) == '\t')) {
			text = text.substring (0, len - 1);
		}

		return text;
	}

	public static void drawShadowBox (Graphics g, int x, int y, int w, int h)
	{
		int oldColor = g.getColor();

		// Right and bottom edges get three lines at offsets 2, 1 and 0, going from light gray to
		// black, so the shadow darkens toward the box; the caller's colour is restored at the end.
		g.setColor (0xAAAAAA);
		g.drawLine (x + w + 2, y + 2, x + w + 2, y + 2 + h);
		g.drawLine (x + 2, y + 2 + h, x + w + 2, y + 2 + h);
		g.setColor (0x555555);
		g.drawLine (x + w + 1, y + 1, x + w + 1, y + 1 + h);
		g.drawLine (x + 1, y + 1 + h, x + w + 1, y + 1 + h);
		g.setColor (0x000000);
		g.drawLine (x + w, y, x + w, y + h);
		g.drawLine (x + 1, y + h, x + w, y + h);

		g.setColor (oldColor);
	}

	public static void drawDropDownArrow (Graphics graphics, int x, int y, int width, int height)
	{
		// A triangle 7 pixels wide, centred in the area, with rows of 7, 5, 3 and 1 pixels. The
		// white copy is drawn two rows higher and afterwards, so it overwrites the black one's top
		// rows.
		int iconX = x + ((width - 7) >> 1);
		int iconY = y + ((height - 1) >> 1);

		graphics.setColor (0x000000);
		graphics.drawLine (iconX, iconY, iconX + 6, iconY);
		graphics.drawLine (iconX + 1, iconY + 1, iconX + 5, iconY + 1);
		graphics.drawLine (iconX + 2, iconY + 2, iconX + 4, iconY + 2);
		graphics.drawLine (iconX + 3, iconY + 3, iconX + 3, iconY + 3);

		graphics.setColor (0xffffff);
		graphics.drawLine (iconX, iconY - 2, iconX + 6, iconY - 2);
		graphics.drawLine (iconX + 1, iconY - 1, iconX + 5, iconY - 1);
		graphics.drawLine (iconX + 2, iconY, iconX + 4, iconY);
		graphics.drawLine (iconX + 3, iconY + 1, iconX + 3, iconY + 1);
	}

	public static byte[] encryptXtea (byte[] data)
	{
		int len  = data.length;
		// Always adds 1 to 8 bytes valued 0 to pad-1: 13 bytes get 0,1,2 to make 16, and 16 bytes
		// get 0 to 7 to make 24.
		int pad  = 8 - (len & 7);
		byte[] ret  = new byte[len + pad];

		System.arraycopy (data, 0, ret, 0, len);

		for (int i = 0; i < pad; ++i) {
			ret[len++] = (byte)i;
		}

		int p = 0;
		int l = ret.length;

		// a key set at runtime takes precedence over the built-in one
		byte[] keyBytes = customKey;
		if (keyBytes == null) {
			keyBytes = key;
		}

		int[] k = { readInt (keyBytes, 0),  readInt (keyBytes, 4),  readInt (keyBytes, 8),
			readInt (keyBytes, 12)
		};

		// Each 8-byte block is read as two little-endian words, mixed over 32 rounds with the
		// delta constant and the four key words, and written back in place.
		while (l >= 8) {
			l -= 8;

			int n = 32;
			int y = (ret[p++] & 0xFF) |  ((ret[p++] & 0xFF) << 8) |
				((ret[p++] & 0xFF) << 16) | ((ret[p++] & 0xFF) << 24);
			int z = (ret[p++] & 0xFF) | ((ret[p++] & 0xFF) << 8) |
				((ret[p++] & 0xFF) << 16) | ((ret[p++] & 0xFF) << 24);

			int sum = 0;
			int delta = 0x9e3779b9;
			while (n-- > 0) {
				sum += delta;
				y += ((z << 4) + k[0]) ^ (z + sum) ^ ((z >>> 5) + k[1]);
				z += ((y << 4) + k[2]) ^ (y + sum) ^ ((y
					>>> 5) + k[3]);
			}

			writeInt (y, ret, p - 8);
			writeInt (z, ret, p - 4);
		}

		return ret;
	}

	private static boolean isLocked()
	{
		if (0 < lock.length) {
			return lock[0];
		}

		return false;
	}

	private static void setLocked (boolean value)
	{
		if (0 < lock.length) {
			lock[0] = value;
		}
	}

	public static void acquireLock()
	{
		// Fast path: the flag is taken at once if it is clear.
		synchronized (lock) {
			if (!isLocked()) {
				setLocked (true);
				return;
			}
		}

		if (isLocked()) {
			int tries;
			// Up to 20 retries: coverageMode 3 sleeps 70 ms each time, up to 1.4 s in all, and
			// values above 6 use 40 ms.
			for (tries = 0; tries < 20; tries++) {
				try {
					Thread.sleep ((InputState.coverageMode <= delays.length) ?
						delays[InputState.coverageMode - 1] : 40);
				} catch (InterruptedException e) {
				}

				synchronized (lock) {
					if (!isLocked()) {
						setLocked (true);
						return;
					}
				}
			}

			// After 20 failed tries the flag is cleared and the method returns.
			if (tries == 20) {
				setLocked (false);
			}
		}
	}

	public static void releaseLock()
	{
		if (isLocked()) {
			setLocked (false);
		}
	}

	public static int getPlatformMode()
	{
		// Returns pageKind only when it is 7 or 8; with any other kind or no page it returns 0.
		return ((ScriptRunner.currentPage != null) &&
			((ScriptRunner.currentPage.pageKind == 7) || (ScriptRunner.currentPage.pageKind == 8))) ?
			ScriptRunner.currentPage.pageKind : 0;
	}

	public static boolean isValidHost (String host)
	{
		if (host == null) {
			return false;
		}

		String trimmed = host.trim();
		if (trimmed.equals ("")) {
			return false;
		}

		trimmed = trimmed.toLowerCase();
		if (!(trimmed.equals ("www")) && !(trimmed.equals ("www."))) {
			return true;
		}

		return false;
	}
}
