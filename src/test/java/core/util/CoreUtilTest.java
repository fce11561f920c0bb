/*
 * Checks the core utilities on small inputs whose results can be traced by hand: a size-bounded
 * LRU cache, the shared byte array pool, three input stream wrappers, the elapsed-time clock and a
 * few helpers. Each test builds its own objects except the pool, which comes from the process-wide
 * getInstance.
 */
package core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreUtilTest {

    @Test
    public void lruSizeCacheEvictsLeastRecentlyUsedBySize() {
        List<String> evicted = new ArrayList<>();
        // Capacity 10 counted by string length: a and b fill 8, reading a makes b the least
        // recently used, so adding c (12 in all) evicts b and leaves 8.
        LruSizeCache<String, String> cache = new LruSizeCache<String, String>(10) {
            @Override protected int getItemSize(String value) { return value.length(); }
            @Override protected void onItemEvicted(String key, String value) { evicted.add(key); }
        };
        cache.put("a", "aaaa");
        cache.put("b", "bbbb");
        cache.get("a");
        cache.put("c", "cccc");
        assertEquals(List.of("b"), evicted);
        assertEquals(8, cache.getCurrentSize());
        // A value of the full capacity is expected to give null, to be reported as evicted under
        // its own key and to leave a in place.
        assertNull(cache.put("big", "0123456789"));
        assertEquals(List.of("b", "big"), evicted);
        assertEquals("aaaa", cache.get("a"));
    }

    @Test
    public void byteArrayPoolHandsBackReleasedArray() {
        ByteArrayPool pool = ByteArrayPool.getInstance();
        // The released array is the one the next acquire returns; a 10-byte array the pool never
        // handed out is refused.
        byte[] bytes = pool.acquire();
        assertTrue(pool.release(bytes));
        assertSame(bytes, pool.acquire());
        assertFalse(pool.release(new byte[10]));
    }

    @Test
    public void streamsOnShortInput() throws IOException {
        // Three bytes where five are promised: the first read gets the 3, and reaching the end
        // short of the promise throws with the expected count in its message.
        InputStream expected = ExpectedLengthInputStream.wrap(new ByteArrayInputStream(new byte[3]), 5);
        assertEquals(3, expected.read(new byte[8]));
        try {
            expected.read();
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("expected: 5"));
        }

        MarkLimitInputStream limited = new MarkLimitInputStream(new ByteArrayInputStream(new byte[] {1, 2, 3, 4}));
        // mark(2) caps reading at two bytes until reset: a 4-byte read gets 2, then read and skip
        // find nothing, and reset returns to the first byte.
        limited.mark(2);
        assertEquals(2, limited.read(new byte[4], 0, 4));
        assertEquals(-1, limited.read());
        assertEquals(0, limited.skip(3));
        limited.reset();
        assertEquals(1, limited.read());

        IOException failure = new IOException("broken");
        RecyclableInputStream recyclable = RecyclableInputStream.obtain(new InputStream() {
            @Override public int read() throws IOException { throw failure; }
        });
        // The thrown IOException is kept rather than passed on and read gives -1; after recycle,
        // obtain hands back the same object with the exception cleared.
        assertEquals(-1, recyclable.read());
        assertSame(failure, recyclable.getException());
        recyclable.recycle();
        RecyclableInputStream again = RecyclableInputStream.obtain(new ByteArrayInputStream(new byte[] {7}));
        assertSame(recyclable, again);
        assertNull(again.getException());
        assertEquals(7, again.read());
    }

    @Test
    public void elapsedClockAndUtils() {
        assertEquals(2.5, ElapsedClock.elapsedMillis(ElapsedClock.nowNanos() - 2_500_000), 1e-9);
        // Two lowercase hex digits per byte with leading zeros kept, so 40 bytes give 80
        // characters.
        assertEquals("0fff", Utils.toHex(new byte[] {0x0f, (byte) 0xff}));
        assertEquals("00", Utils.toHex(new byte[1]));
        assertEquals(80, Utils.toHex(new byte[40]).length());
        assertTrue(Utils.isMainThread());
        // RGB_565 takes two bytes a pixel: 100 × 50 × 2 = 10,000.
        assertEquals(10_000, Utils.getBitmapSize(100, 50, android.graphics.Bitmap.Config.RGB_565));
        assertArrayEquals(new Object[] {"x", "y"}, Utils.copyToList(List.of("x", "y")).toArray());
    }
}
