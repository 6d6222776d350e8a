import java.io.InputStream;

/**
 * Reader over a reply or a stored record. Between prepare() and endUnpack() the bytes come
 * from the unpack pass that run() performs on its own thread. No packed format is defined, so
 * the pass hands the input on unchanged; on a blocking input it reads only what is asked for.
 */
final class StreamReader implements Runnable {

    /**
     * The reader most recently constructed; each constructor replaces it.
     */
    static StreamReader current;
    long length;             // bytes still to deliver
    boolean blocking = true; // false: the input is already all in memory
    int pendingCount;        // unpacked bytes not yet delivered
    private final InputStream in;
    private final byte[] single = new byte[1];
    private byte[] buffer = new byte[0];
    private int start;
    private int wanted;        // bytes the reader waits for
    private boolean packed;    // reads come from the unpack pass
    private boolean unpacking; // the unpack pass is running

    StreamReader(InputStream in) {
        this.in = in;
        current = this;
    }

    /**
     * Returns -1 when no byte could be delivered.
     */
    byte readByte() {
        return this.read(this.single, 0, 1) == 1 ? this.single[0] : -1;
    }

    /**
     * Returns 0..255, or -1 when no byte could be delivered.
     */
    int readUnsignedByte() {
        return this.read(this.single, 0, 1) == 1 ? this.single[0] & 255 : -1;
    }

    void readFully(byte[] data) {
        this.read(data, 0, data.length);
    }

    void readRange(byte[] data, int offset, int count) {
        this.read(data, offset, count);
    }

    /**
     * The count is cut to length by read(), so at most length bytes are consumed.
     */
    void skip(int count) {
        this.read(new byte[count], 0, count);
    }

    /**
     * Must come before the run() thread starts. With unpacking still false, run() returns at once.
     */
    void prepare() {
        this.resetBuffer();
        this.wanted = 0;
        this.packed = true;
        this.unpacking = true;
    }

    // ends the unpack pass
    synchronized void endUnpack() {
        this.unpacking = false;
        this.notifyAll();
    }

    // back to reading the input as it is
    synchronized void readDirect() {
        this.packed = false;
        this.notifyAll();
    }

    /**
     * Drops undelivered bytes; the buffer array is kept for reuse.
     */
    synchronized void resetBuffer() {
        this.start = 0;
        this.pendingCount = 0;
    }

    public void run() {
        byte[] chunk = new byte[1024];
        try {
            while (true) {
                int count;
                synchronized (this) {
                    // A blocking input is read only while the reader wants more than is buffered.
                    // An in-memory input is read ahead without waiting.
                    while (this.unpacking && this.blocking && this.pendingCount >= this.wanted) {
                        this.wait();
                    }
                    if (!this.unpacking) {
                        return;
                    }
                    // The loop above guarantees pendingCount < wanted here. With wanted 3000 and
                    // pendingCount 500 this reads at most 1024 bytes; with wanted 10 and
                    // pendingCount 4, at most 6.
                    count = this.blocking ? Math.min(chunk.length, this.wanted - this.pendingCount) : chunk.length;
                }
                // Read outside the lock, so readers can drain the buffer or end the pass during a
                // blocking read.
                count = this.in.read(chunk, 0, count);
                synchronized (this) {
                    // End of input ends the pass. The notifyAll below wakes a waiting reader,
                    // which then gets 0 bytes.
                    if (count < 0) {
                        this.unpacking = false;
                    } else {
                        // Growing also moves the pending bytes to index 0. Example: an empty
                        // buffer and 1024 new bytes give a 1024-byte array.
                        if (this.start + this.pendingCount + count > this.buffer.length) {
                            byte[] grown = new byte[Math.max(2 * this.buffer.length, this.pendingCount + count)];
                            System.arraycopy(this.buffer, this.start, grown, 0, this.pendingCount);
                            this.buffer = grown;
                            this.start = 0;
                        }
                        System.arraycopy(chunk, 0, this.buffer, this.start + this.pendingCount, count);
                        this.pendingCount += count;
                    }
                    this.notifyAll();
                }
            }
        } catch (Exception e) {
            // Any failure, interruption included, ends the pass so no reader waits for ever.
            this.endUnpack();
        }
    }

    // Delivers up to count bytes, never more than length; fewer only at the end of the input.
    private int read(byte[] data, int offset, int count) {
        // Never asks for more than length, so the cast cannot overflow.
        if (count > this.length) {
            count = (int) this.length;
        }
        int done = 0;
        try {
            while (done < count) {
                int n;
                if (this.packed) {
                    synchronized (this) {
                        // Tells run() how much to fetch, then wakes it.
                        this.wanted = count - done;
                        this.notifyAll();
                        // Wakes on data, on the end of the pass, or on readDirect().
                        while (this.packed && this.unpacking && this.pendingCount == 0) {
                            this.wait();
                        }
                        n = Math.min(this.pendingCount, count - done);
                        System.arraycopy(this.buffer, this.start, data, offset + done, n);
                        this.start += n;
                        this.pendingCount -= n;
                        this.wanted -= n;
                        // No bytes while still packed means the pass has ended and nothing is
                        // left. After readDirect() the loop goes on from the input itself.
                        if (n == 0 && this.packed) {
                            break;
                        }
                    }
                } else if ((n = this.in.read(data, offset + done, count - done)) < 0) {
                    break;
                }
                done += n;
            }
        } catch (Exception e) {
        }
        // Exceptions are swallowed, so length drops only by the bytes actually delivered.
        this.length -= done;
        return done;
    }
}
