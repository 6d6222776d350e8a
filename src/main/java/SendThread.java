/**
 * Watcher started with each request. While the reply is awaited it moves the progress bar, and
 * when none comes in time it stops the request.
 */
final class SendThread extends Thread {

    // milliseconds without a reply before the request is stopped
    private static final int TIMEOUT = 60000;

    InputHandler owner;
    boolean cancelled;
    private final CanvasView canvas;
    private final byte step;

    SendThread(CanvasView canvas, byte step) {
        this.canvas = canvas;
        this.step = step;
    }

    public final void run() {
        // Without an owner there is no request to watch.
        if (this.owner == null) {
            return;
        }
        ProgressBar ticker = THJava.instance.ticker;
        // 120 checks, half a second apart, make up the timeout.
        for (int waited = 0; waited < TIMEOUT; waited += 500) {
            Util.sleep(500);
            // the reply has come, a newer request has replaced this one, or it has ended
            if (this.cancelled || !this.owner.isActive() || MenuState.active != this.owner) {
                return;
            }
            // the right soft key offers Stop while the reply is awaited (THJava.updateSoftKeys)
            if (waited == 0 && MenuController.activeMenu == null) {
                THJava.updateSoftKeys();
            }
            // the bar runs up to 60% while waiting; the page reader goes on from there
            if (MenuController.activeMenu == null && ticker.base < 60) {
                // Raises the bar by step every half second until it reaches 60. With step 5 that
                // takes 12 ticks, and a step that does not divide 60 can pass it.
                ticker.base += this.step;
                THJava.instance.updateProgress(0);
            }
        }
        // Stop; if it could not end the request, the streams are closed after a grace period
        this.owner.activate();
        this.owner.onKey(6);
    }
}
