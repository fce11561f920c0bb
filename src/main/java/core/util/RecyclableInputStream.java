/*
 * Pools stream wrappers so a caller can obtain one around any InputStream, read through it, check
 * getException and then recycle it. Read and skip failures are recorded rather than thrown, so -1
 * or 0 can mean an error as well as end of stream or nothing skipped. The pool is static and
 * shared, and instances go back into it only through recycle.
 */
package core.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;

/**
 * A pooled wrapper class for {@link InputStream InputStreams} that delegates to an exchangeable
 * {@link InputStream}. IOExceptions thrown while reading or skipping are stored instead of being
 * thrown and can be fetched with {@link #getException()}.
 */
public class RecyclableInputStream extends InputStream {
    /**
     * Has no size cap: each recycled instance stays queued until a later obtain takes it.
     */
    private static final Queue<RecyclableInputStream> pool = Utils.newQueue(0);
    private InputStream stream;
    private IOException pendingException;

    public static RecyclableInputStream obtain(InputStream stream) {
        RecyclableInputStream item;
        synchronized (pool) {
            item = pool.poll();
        }
        if (item == null) {
            item = new RecyclableInputStream();
        }
        item.setStream(stream);
        return item;
    }

    /**
     * Clears the recorded exception and the stream but does not close the stream; afterwards the
     * object belongs to the pool, and any delegating method would throw NullPointerException.
     */
    public void recycle() {
        pendingException = null;
        stream = null;
        synchronized (pool) {
            pool.offer(this);
        }
    }

    RecyclableInputStream() {
        // Use RecyclableInputStream.obtain().
    }

    void setStream(InputStream stream) {
        this.stream = stream;
    }

    public IOException getException() {
        return pendingException;
    }

    @Override
    public int available() throws IOException {
        return stream.available();
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    @Override
    public void mark(int readlimit) {
        stream.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return stream.markSupported();
    }

    @Override
    public int read() throws IOException {
        int result = -1;
        try {
            result = stream.read();
        } catch (IOException e) {
            // The error stays recorded until recycle, even if later reads succeed; this call
            // returns -1.
            pendingException = e;
        }
        return result;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        int result = -1;
        try {
            result = stream.read(buffer);
        } catch (IOException e) {
            pendingException = e;
        }
        return result;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        int result = -1;
        try {
            result = stream.read(buffer, offset, count);
        } catch (IOException e) {
            pendingException = e;
        }
        return result;
    }

    @Override
    public synchronized void reset() throws IOException {
        stream.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        // 0 is also the result when skipping fails.
        long result = 0;
        try {
            result = stream.skip(byteCount);
        } catch (IOException e) {
            pendingException = e;
        }
        return result;
    }
}
