/*
 * Adds the transcoder and data fetcher that a complete request needs.
 */
package app.loader;

import data.DataFetcher;
import transcode.ResourceTranscoder;

public interface FullRequest<A, T, Z, R> extends RequestSource<T, Z> {
    ResourceTranscoder<Z, R> getTranscoder();
    DataFetcher<A, T> getDataFetcher();
}
