/**
 * What is known of a loaded font.
 */
final class FontEntry {

    byte flag;            // the font-header flag
}
