/*
 * Decorates an OkHttp RequestBody: the type and length pass through unchanged, and writeTo routes
 * the body through a counting sink that reports to the listener.
 */
package progress;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/** Writes the given body and tells the listener the bytes written so far after each chunk. */
public class ProgressRequestBody extends RequestBody {
    private final RequestBody body;
    private final ProgressListener listener;

    public ProgressRequestBody(RequestBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Read once before writing; a body of unknown length reports -1, and that value reaches
        // every callback.
        final long length = contentLength();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            private long written;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                // Counted only after the write succeeds, so a failed write is never reported.
                super.write(source, byteCount);
                written += byteCount;
                listener.onProgress(written, length);
            }
        });
        body.writeTo(counting);
        // The Okio buffer holds bytes back; without this flush the tail would neither reach sink
        // nor be counted.
        counting.flush();
    }
}
