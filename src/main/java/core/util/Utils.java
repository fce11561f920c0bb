package core.util;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;

/**
 * A class for various common utility methods and classes.
 */
public final class Utils {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    /**
     * Shared by toHex() under its lock. It holds digits for 32 bytes; longer input gets its own
     * buffer.
     */
    private static final char[] hexBuffer = new char[64]; // pre-allocate for optimization
    private static final char[] sha1HexBuffer = new char[40];

    public static void assertMainThread() {
        if (!isMainThread()) {
            throw new IllegalArgumentException("You must call this method on the main thread");
        }
    }

    /**
     * Returns true if we are on the main thread.
     */
    public static boolean isMainThread() {
        // Looper.myLooper() is null on threads without a looper, so those threads report false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Writes two lowercase digits per byte, high nibble first. hexBuffer must hold at least 2 ×
     * bytes.length chars.
     */
    private static String bytesToHex(byte[] bytes, char[] hexBuffer) {
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns a signed byte into 0–255: (byte) -1 becomes 255, written as "ff".
            int b = bytes[i] & 0xFF;
            hexBuffer[i * 2] = HEX_DIGITS[b >>> 4];
            hexBuffer[i * 2 + 1] = HEX_DIGITS[b & 0x0F];
        }
        return new String(hexBuffer, 0, bytes.length * 2);
    }

    /**
     * Returns the size of the given bitmap in bytes.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static int getBitmapByteCount(Bitmap bitmap)
    {
        // getAllocationByteCount needs API 19: below it the call throws NoSuchMethodError. Then, or
        // on NullPointerException, row bytes × height is used instead, e.g. 400 × 100 = 40,000.
        try
        {
            return bitmap.getAllocationByteCount();
        } catch (NullPointerException | NoSuchMethodError e)
        {
        }
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * Returns the number of bytes per pixel for the given {@link android.graphics.Bitmap.Config}. Defaults to
     * 4 if the config is null.
     */
    private static int getBytesPerPixel(Bitmap.Config config) {
        int bytesPerPixel = 4;
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        switch (config) {
            case ARGB_4444:
            case RGB_565:
                bytesPerPixel = 2;
                break;
            case ALPHA_8:
                bytesPerPixel = 1;
                break;
            default:
                bytesPerPixel = 4;
        }
        return bytesPerPixel;
    }

    /**
     * Creates a new, empty queue with the given initial capacity.
     */
    public static <T> Queue<T> newQueue(int initialCapacity)
    {
        // ArrayDeque is not thread-safe and rejects null elements; the pools lock around it.
        final Queue<T> q = new ArrayDeque<T>(initialCapacity);
        return q;
    }

    public static <T> List<T> copyToList(Collection<T> iterable)
    {
        List<T> result = new ArrayList<T>(iterable.size());
        for (T item : iterable) {
            result.add(item);
        }
        return result;
    }

    public static String toHex(byte[] bytes) {
        if (bytes.length * 2 > hexBuffer.length) {
            return bytesToHex(bytes, new char[bytes.length * 2]);
        }
        // The lock keeps concurrent callers from overwriting each other's digits in the shared
        // buffer.
        synchronized (hexBuffer) {
            return bytesToHex(bytes, hexBuffer);
        }
    }

    // Integer.MIN_VALUE is accepted as well.
    private static boolean isPositive(int value) {
        return value > 0 || value == Integer.MIN_VALUE;
    }

    public static boolean areDimensionsPositive(int width, int height) {
        return isPositive(width) && isPositive(height);
    }

    public static int getBitmapSize(int width, int height, Bitmap.Config config) {
        // Example: 100 × 50 with RGB_565 is 10,000 bytes. The product uses int arithmetic and
        // wraps for very large dimensions.
        return width * height * getBytesPerPixel(config);
    }

    public static boolean isNotMainThread() {
        return !isMainThread();
    }
}
