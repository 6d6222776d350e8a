import java.util.Vector;

/**
 * Fetches the pages opcode 97 lists, one request at a time, on its own thread. Each entry is
 * {url, title, extra tags}. It runs until opcode 98 or Stop calls stop().
 */
final class ViewHolder implements Runnable {
    /**
     * Cleared at the end of run() only while it still refers to this holder.
     */
    static ViewHolder active = null;
    int position = -1;          // index of the entry being fetched, -1 while idle
    private Vector queue = new Vector();
    private boolean stopped = false;

    ViewHolder() {
        active = this;
    }

    final void enqueue(String[] entry) {
        synchronized (queue) {
            queue.addElement(entry);
            queue.notify();
        }
    }

    final void stop() {
        // Set before the notify, so a woken run() sees it on its next check.
        stopped = true;
        synchronized (queue) {
            queue.notify();
        }
    }

    public final void run() {
        int done = 0;
        while (!stopped) {
            String[] entry;
            synchronized (queue) {
                // An interrupt or a spurious wake-up loops back to the stopped check.
                if (queue.isEmpty()) {
                    position = -1;
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                entry = (String[]) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            // Waits so the fetch does not overlap a request of the user. The stopped check after
            // it covers a stop() made while waiting.
            waitForRequest();
            if (stopped) {
                break;
            }
            // Counts the entries taken since start, not indices in the queue.
            position = done++;
            // an automatic follow-up: no page prefix, progress or caching
            THJava.session.waitingForInput = true;
            THJava.sendTagged(MenuState.wrapUrl(entry[0]) + entry[2]);
            Util.sleep(200);
            waitForRequest();
        }
        position = -1;
        if (active == this) {
            active = null;
        }
    }

    // waits until no request is open and no page is being read
    private void waitForRequest() {
        // Polls every 100 ms; stop() ends the wait.
        while (!stopped && (MenuState.active != null || THJava.session.running)) {
            Util.sleep(100);
        }
    }
}
