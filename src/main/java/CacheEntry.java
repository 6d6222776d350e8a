/**
 * Image bytes of a page (opcode 12), found by their id.
 */
final class CacheEntry {

    byte[] data;
    long id;
    short width;
    short height;
    /**
     * The constructor does not set isPng, so it starts false.
     */
    boolean isPng;

    CacheEntry(byte[] data, long id, short width, short height) {
        this.data = data;
        this.id = id;
        this.width = width;
        this.height = height;
    }
}
