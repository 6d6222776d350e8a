/**
 * State of a layer over the page. While it is active with content, sprites are not drawn; links
 * register for focus only while trackLinks is set.
 */
final class Overlay {
    /**
     * Sprites are skipped only while this is set and content is non-null.
     */
    static boolean active = false;
    static Object content = null;
    /**
     * Starts true, so links register for focus until it is cleared.
     */
    static boolean trackLinks = true;
}
