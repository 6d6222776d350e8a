import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image node: the image with the given id among the page's images (opcode 12). It takes the
 * image's size unless opcode 14 gives one (scaled), and then the image is drawn at that size.
 */
final class Panel extends Widget {
    boolean linked; // opcode 15: the image is a link
    boolean scaled; // opcode 14: drawn at the node's size
    private long imageId;
    private Image image = null;

    Panel(int x, int y, long imageId, ErrorInfo owner) {
        this.imageId = imageId;
        this.owner = owner;
        setBounds(x, y, 0, 0);

        Vector cache = ScriptRunner.currentPage.cache;
        // Takes the size from the first cached image with this id. With none, the size is found at
        // the first paint.
        for (int i = 0; i < cache.size(); i++) {
            CacheEntry entry = (CacheEntry) cache.elementAt(i);
            if (entry.id == imageId) {
                setRight(entry.width);
                setBottom(entry.height);
                break;
            }
        }
    }

    final void paint() {
        // the image is made once, at the first paint
        if (image == null) {
            // With no image nothing is drawn, and the next paint tries again.
            if ((image = getIcon(imageId)) == null) {
                return;
            }
            // A right edge left of the left edge means the size is not known yet, so the node
            // takes the image's size.
            if (right < left) {
                setRight(image.getWidth());
                setBottom(image.getHeight());
            } else if (scaled && (image.getWidth() != getWidth() || image.getHeight() != getHeight())) {
                // The image is scaled only when the sizes differ. This is done once, and the
                // result is kept.
                image = scale(image, getWidth(), getHeight());
            }
        }
        ScriptRunner.graphics.drawImage(image, left - owner.getScrollX(), top - owner.getScrollY(),
                Graphics.TOP | Graphics.LEFT);
    }

    // image of the current page with this id, null if there is none or it does not decode
    static Image getIcon(long id) {
        Vector cache = ScriptRunner.currentPage.cache;
        for (int i = 0; i < cache.size(); i++) {
            CacheEntry entry = (CacheEntry) cache.elementAt(i);
            if (entry.id == id && entry.data != null) {
                try {
                    // Each call decodes a new Image from the first matching entry that has data.
                    return Image.createImage(entry.data, 0, entry.data.length);
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }
        }
        return null;
    }

    // nearest-pixel resize
    private static Image scale(Image src, int w, int h) {
        int sw = src.getWidth();
        int sh = src.getHeight();
        // Needs sw*sh plus w*h ints at once.
        int[] in = new int[sw * sh];
        int[] out = new int[w * h];
        src.getRGB(in, 0, sw, 0, 0, sw, sh);
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                // Multiplies before dividing. Shrinking 100 to 50 wide, column 10 takes source
                // column 20.
                out[j * w + i] = in[(j * sh / h) * sw + i * sw / w];
            }
        }
        // true keeps the alpha of the source pixels.
        return Image.createRGBImage(out, w, h, true);
    }
}
