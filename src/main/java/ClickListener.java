// told when a tab is pressed
interface ClickListener {
    /**
     * The pressed tab is passed in, so one listener can serve several tabs.
     */
    void onClick(TabItem tab);
}
