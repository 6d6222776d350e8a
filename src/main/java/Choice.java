import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A piece of display text: labels, menu items, dialog text and the string table entries.
 */
final class Choice {

    private String text;

    Choice(String text) {
        this.text = text;
    }

    // text from the wire
    Choice(byte[] data) {
        this.text = BitmapFont.decode(data);
    }

    Choice(Choice other) {
        this.text = other.text;
    }

    /**
     * Text of one run of a binary table (the readBinaryTable shape): table[0][run] is the tag
     * byte followed by the text bytes.
     */
    Choice(byte[][][] table, byte run) {
        this.text = "";
        // A null table or an empty run leaves the text as "" rather than null, so toString and
        // equalsText still work.
        if (table != null && table[0][run] != null) {
            // The first byte of the entry is the tag, so the text is one byte shorter and is
            // copied from index 1.
            byte[] data = new byte[table[0][run].length - 1];
            System.arraycopy(table[0][run], 1, data, 0, data.length);
            this.text = BitmapFont.decode(data);
        }
    }

    static Choice concat(Choice first, Choice second) {
        return new Choice(new StringBuffer().append(first.text).append(second.text).toString());
    }

    // bitmap text is never turned on, so callers draw toString() with an lcdui Font
    static boolean useBitmapFont() {
        return false;
    }

    public String toString() {
        return this.text;
    }

    final void setText(String text) {
        this.text = text;
    }

    // y is the top of the text
    final void draw(Graphics g, int x, int y, BitmapFont font, int flags) {
        // drawText is given the baseline: the top y plus the font's baseline offset.
        font.drawText(g, this.text, x, y + font.baseline());
    }

    // with the bitmap font when one is given, else with the lcdui font
    final int measureWidth(BitmapFont font, Font systemFont) {
        // systemFont is only read when font is null, so it may be null whenever a bitmap font is
        // passed.
        return font != null ? font.stringWidth(this.text) : systemFont.stringWidth(this.text);
    }

    final boolean equalsText(Choice other) {
        return this.text.equals(other.text);
    }
}
