/**
 * One stored entry: a favourite, a search engine, a page, a help entry or a wire packet.
 */
final class Bookmark {

    /**
     * There is no constructor, so every field starts as null or 0 until set.
     */
    String title;
    String url;
    String key;
    String value;
    int kind;             // 2 favourite from the server (never sent back)
    int weight;           // also the command of a help entry and the id of a search engine
    byte[][][] table;     // the readBinaryTable shape
    byte[] data;
    long timestamp;
    int status;           // 2 done
}
