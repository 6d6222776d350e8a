import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Page font of one pixel size, and the helpers for the stored font records "FontData<id>" and
 * "FontDatalpk<pack>_<id>" (id = block id = pixel size). The stored blocks are kept, not
 * rendered: text is measured and drawn with the lcdui Font of matching size, the fonts whose
 * widths <FW> reports to the server. Wire text is UTF-8.
 */
final class BitmapFont {

    // loader of the stored font blocks, made by the first font after unloadAll
    private static FontLoader loader = null;

    // room above and below the glyphs that clips must leave (none for lcdui fonts)
    int topOverhang = 0;
    int extraHeight = 0;

    private int size;       // lcdui size
    private int baseStyle;  // lcdui style given to the constructor
    private Font font;

    /**
     * sizePx is one of getSizes(). Mode 1's three blocks are the lcdui small, medium and large sizes,
     * and every larger block is large too, so a larger mode never draws smaller. Style 1 is bold.
     */
    BitmapFont(int sizePx, int style, int lowMemoryMode) {
        // Block ids are compared as pixel sizes. Every id from mode 1's third block upward maps to
        // SIZE_LARGE.
        if (sizePx >= FontLoader.fontBlockId(1, 2)) {
            size = Font.SIZE_LARGE;
        } else if (sizePx == FontLoader.fontBlockId(1, 1)) {
            size = Font.SIZE_MEDIUM;
        } else {
            size = Font.SIZE_SMALL;
        }
        baseStyle = (style == 1) ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
        font = Font.getFont(Font.FACE_SYSTEM, baseStyle, size);

        // One loader serves every font until unloadAll clears it.
        if (loader == null) {
            loader = new FontLoader();
        }
        loader.selectFont(sizePx);
    }

    //--------------------------------------------------------------------------- metrics

    final int getHeight() {
        return font.getHeight();
    }

    final int getLineHeight() {
        return font.getHeight();
    }

    final int baseline() {
        return font.getBaselinePosition();
    }

    final int getDescent() {
        return font.getHeight() - font.getBaselinePosition();
    }

    final int charWidth(char c) {
        return font.charWidth(c);
    }

    final int stringWidth(String s) {
        return font.stringWidth(s);
    }

    // width of wire text up to its first 0 byte
    final int bytesWidth(byte[] b) {
        // Measures only up to the first 0 byte, so a payload after it never adds width.
        return font.stringWidth(decode(b, 0, textLength(b, 0, b.length)));
    }

    /**
     * The wire style of a text run (reset to 0 after use), taken as lcdui style bits
     * (1 bold, 2 italic, 4 underlined) on top of the constructor's style.
     */
    final void setStyle(int style) {
        // Only the low three bits count, so a wire style of 9 adds bold alone. The constructor's
        // bold always stays.
        font = Font.getFont(Font.FACE_SYSTEM, baseStyle | (style & 7), size);
    }

    //--------------------------------------------------------------------------- drawing, y = baseline

    final void drawBytes(Graphics g, byte[] b, int x, int y) {
        drawBytes(g, b, 0, b.length, x, y);
    }

    final void drawBytes(Graphics g, byte[] b, int off, int len, int x, int y) {
        drawText(g, decode(b, off, textLength(b, off, len)), x, y);
    }

    final void drawText(Graphics g, String s, int x, int y) {
        g.setFont(font);
        g.drawString(s, x, y, Graphics.BASELINE | Graphics.LEFT);
    }

    //--------------------------------------------------------------------------- wire text

    static String decode(byte[] b) {
        if (b == null) {
            return null;
        }
        return decode(b, 0, b.length);
    }

    // bad bytes become replacement characters
    private static String decode(byte[] b, int off, int len) {
        try {
            return new String(b, off, len, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Without UTF-8 support the platform charset decodes the bytes.
            return new String(b, off, len);
        }
    }

    static byte[] encode(String s) {
        if (s == null) {
            return null;
        }
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    // text in bytes stops at the first 0 (opcode-7 data carries a payload after it)
    private static int textLength(byte[] b, int off, int len) {
        int n = 0;
        // off + len must lie within b. The scan stops at len even when no 0 is found.
        while (n < len && b[off + n] != 0) {
            n++;
        }
        return n;
    }

    //--------------------------------------------------------------------------- font records

    /**
     * Block ids stored per font: row 0 the base font, then one row per installed pack in the
     * order buildLinkPages walks Storage.collections (last to first). Ids run from index 1 to a
     * 0 or the end; index 0 holds the pack id.
     */
    static int[][] tokens() {
        String[] names = RecordStore.listRecordStores();
        Vector packs = new Vector();
        // Walks from last to first so the rows line up with the link pages.
        for (int j = Storage.collections.size() - 1; j >= 0; j--) {
            ListItem item = (ListItem) Storage.collections.elementAt(j);
            if (item.type == 1) {
                packs.addElement(item);
            }
        }

        int[][] rows = new int[packs.size() + 1][];
        for (int r = 0; r < rows.length; r++) {
            int pack = (r == 0) ? 0 : ((ListItem) packs.elementAt(r - 1)).id;
            String prefix = (r == 0) ? "FontData" : "FontDatalpk" + pack + "_";
            // Sized for every store name. Slots left over stay 0, which ends the id list.
            int[] row = new int[1 + (names == null ? 0 : names.length)];
            row[0] = pack;
            int n = 1;
            for (int i = 0; names != null && i < names.length; i++) {
                int id = blockId(names[i], prefix);
                // The base prefix "FontData" also matches pack stores, but "lpk…" does not parse,
                // so they get 0 and stay out of row 0.
                if (id > 0) {
                    row[n++] = id;
                }
            }
            rows[r] = row;
        }
        return rows;
    }

    // block ids of the current font mode (mode 1 when the mode is unknown)
    static int[] getSizes() {
        int mode = InputState.coverageMode;
        // -1 marks a mode with no blocks.
        if (FontLoader.fontBlockId(mode, 0) == -1) {
            mode = 1;
        }
        return new int[] { FontLoader.fontBlockId(mode, 0), FontLoader.fontBlockId(mode, 1),
                FontLoader.fontBlockId(mode, 2) };
    }

    // drops the loaded font blocks; the next font loads them again
    static void unloadAll() {
        // The next BitmapFont constructor makes a new loader.
        loader = null;
        FontLoader.fontTable = null;
        FontLoader.fontInfos = null;
    }

    // deletes the font stores (base and packs) whose block is not one of mode's; -1 deletes all
    static void purgeExcept(int mode) {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].startsWith("FontData")) {
                // A '_' marks a pack store, whose prefix runs up to and including it.
                int u = names[i].lastIndexOf('_');
                int id = blockId(names[i], (u == -1) ? "FontData" : names[i].substring(0, u + 1));
                if (mode == -1 || (id != FontLoader.fontBlockId(mode, 0)
                        && id != FontLoader.fontBlockId(mode, 1)
                        && id != FontLoader.fontBlockId(mode, 2))) {
                    InputState.deleteStore(names[i]);
                }
            }
        }
    }

    static void removePack(byte pack) {
        String[] names = RecordStore.listRecordStores();
        // pack is a byte, so the name carries it as a signed decimal.
        String prefix = "FontDatalpk" + pack + "_";
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].startsWith(prefix)) {
                InputState.deleteStore(names[i]);
            }
        }
    }

    // true when all three blocks of mode are stored for the pack
    static boolean hasPack(byte pack, int mode) {
        String[] names = RecordStore.listRecordStores();
        int found = 0;
        for (int k = 0; k < 3; k++) {
            // Each of the three blocks must match a store name exactly. A prefix match does not
            // count.
            String name = "FontDatalpk" + pack + "_" + FontLoader.fontBlockId(mode, k);
            for (int i = 0; names != null && i < names.length; i++) {
                if (names[i].equals(name)) {
                    found++;
                    break;
                }
            }
        }
        return found == 3;
    }

    /**
     * Sent as <DFC n> through ScriptRunner's lowMemoryMode. Downloaded fonts have no glyph
     * renderer here, so the client does not ask for them.
     */
    static boolean isSupported(THJava midlet) {
        return false;
    }

    // nothing to prepare: text goes through the lcdui fonts (this may run before any font exists)
    static void preload(String text) {
    }

    // an installed pack changes no lcdui font; the caller re-renders
    static void select(int packId) {
    }

    // id of a store named prefix + digits, else 0
    private static int blockId(String name, String prefix) {
        if (name.startsWith(prefix)) {
            try {
                // Any digits after the prefix give the id. Other text gives 0.
                return Integer.parseInt(name.substring(prefix.length()));
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }
}
