/*
 * Hands out 64 KB scratch buffers from one shared instance, reusing released ones before
 * allocating. acquire takes a buffer from the queue or allocates a new one, and release keeps a
 * buffer only if it has the exact size and fewer than 32 are held.
 */
package core.util;

import android.util.Log;

import java.util.Queue;

/**
 * Pool of 64 KB byte arrays. At most {@link #MAX_SIZE} released arrays are kept for reuse.
 */
public final class ByteArrayPool {
    private static final String TAG = "ByteArrayPool";
    private static final int TEMP_BYTES_SIZE = 64 * 1024; // 64kb

    private static final int MAX_SIZE = 32;

    private static final ByteArrayPool INSTANCE = new ByteArrayPool();

    private final Queue<byte[]> pool;

    // Use getInstance().
    private ByteArrayPool() {
        pool = Utils.newQueue(0);
    }

    public byte[] acquire() {
        byte[] result;
        // The queue is an ArrayDeque, which is not thread-safe, so each access holds its lock;
        // allocation happens outside the lock.
        synchronized (pool) {
            result = pool.poll();
        }
        if (result == null) {
            result = new byte[TEMP_BYTES_SIZE];
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Created temp bytes");
            }
        }
        return result;
    }

    /**
     * Returns false for a rejected buffer, e.g. a 4 KB array or a 33rd buffer, which the pool then
     * holds no reference to.
     */
    public boolean release(byte[] bytes) {
        if (bytes.length != TEMP_BYTES_SIZE) {
            return false;
        }
        boolean accepted = false;
        synchronized (pool) {
            if (pool.size() < MAX_SIZE) {
                accepted = true;
                pool.offer(bytes);
            }
        }
        return accepted;
    }

    public static ByteArrayPool getInstance() {
        return INSTANCE;
    }
}
