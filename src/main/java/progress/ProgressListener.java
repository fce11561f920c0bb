/*
 * Has a single abstract method, so a lambda can implement it.
 */
package progress;

/** Told how many bytes of a request body have been written (ProgressRequestBody). */
public interface ProgressListener {
    void onProgress(long bytesWritten, long contentLength);
}
