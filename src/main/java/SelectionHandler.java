// told which row of a list screen was chosen
interface SelectionHandler {
    /**
     * index is the chosen row, and item goes with it.
     */
    void onSelect(int index, Object item);
}
