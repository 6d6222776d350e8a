/**
 * One item of a server list: a language or a collection (font pack).
 */
final class ListItem {

    byte id;
    String title;
    byte version;
    byte flags;
    byte type;            // 1 installed
    int connectionId;
}
