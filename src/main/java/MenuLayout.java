/**
 * Device-dependent parts of the main menu.
 */
final class MenuLayout {
    // the soft key the Menu label sits on (0 left), sent as <MA n>
    static int anchor = 0;

    // adds the items the device supports from index on; returns how many were added
    static int addExtraItems(MenuBuilder menu, int index) {
        // Adds only item 203, and only on a wireless device; otherwise it adds nothing and returns
        // 0.
        if (THJava.wirelessSupported) {
            menu.addItem(203, StringTable.get(110), index, null);
            return 1;
        }
        return 0;
    }
}
