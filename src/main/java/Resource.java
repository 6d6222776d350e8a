import javax.microedition.lcdui.Image;

/**
 * An image resource: images from the jar, and the markup of a page image that a menu acts on.
 */
final class Resource {

    private final String message;

    Resource(String message) {
        this.message = message;
    }

    // null when the image is missing
    static Image loadImage(String name) {
        // Any failure, a missing resource or bad data, gives null.
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    String getMessage() {
        return this.message;
    }
}
