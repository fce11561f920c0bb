package core.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A wrapper class for {@link InputStream InputStreams} that throws an {@link IOException} if the stream
 * closes before dispensing the expected number of bytes.
 */
public final class ExpectedLengthInputStream extends FilterInputStream {
    private final long expectedLength;
    private int bytesRead;

    /**
     * Package-private; callers use wrap().
     */
    ExpectedLengthInputStream(InputStream in, long expectedLength) {
        super(in);
        this.expectedLength = expectedLength;
    }

    /**
     * Counts delivered bytes. At end of stream (-1) it throws if fewer than expectedLength
     * arrived. Reading past expectedLength is not reported.
     */
    private int checkCount(int read) throws IOException {
        if (read >= 0) {
            bytesRead += read;
        } else if (expectedLength - bytesRead > 0) {
            throw new IOException("Failed to read all expected data"
                    + ", expected: " + expectedLength
                    + ", but read: " + bytesRead);
        }
        return read;
    }

    @Override
    public synchronized int available() throws IOException {
        // Reports the larger of the bytes still expected and the wrapped stream's estimate.
        // Expected 100, read 40 and in.available() 10 gives 60.
        int futureBytes = (int) Math.max(expectedLength - bytesRead, in.available());
        return futureBytes;
    }

    @Override
    public synchronized int read() throws IOException {
        return checkCount(super.read());
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // Routes through the three-argument read so bytes are counted in one place.
        return read(buffer, 0 /*byteOffset*/, buffer.length /*byteCount*/);
    }

    @Override
    public synchronized int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        return checkCount(super.read(buffer, byteOffset, byteCount));
    }

    /**
     * Wraps the given stream so that it fails if it ends before delivering the expected number of bytes.
     */
    public static InputStream wrap(InputStream stream, long expectedLength) {
        return new ExpectedLengthInputStream(stream, expectedLength);
    }
}
