/*
 * Overlays per-request overrides on a parent FullRequest. Each component getter returns the local
 * field when it is set and otherwise asks the parent, so a null field means the parent's value is
 * inherited. Only the source decoder and model loader have setters here, and the data fetcher
 * always comes from the parent. clone gives a shallow copy that shares the parent and the current
 * overrides; setting a field on the copy leaves the original's fields alone.
 */
package app.loader;

import data.DataFetcher;
import load.ModelLoader;
import load.ResourceDecoder;
import load.ResourceEncoder;
import transcode.ResourceTranscoder;

import java.io.File;

public class LayeredRequest<A, T, Z, R> implements FullRequest<A, T, Z, R>, Cloneable {
    /**
     * Must be non-null: any getter whose own field is null calls through to it.
     */
    private final FullRequest<A, T, Z, R> parent;
    private ResourceDecoder<File, Z> fileDecoder;
    private ResourceTranscoder<Z, R> transcoder;
    private ModelLoader<T> modelLoader;
    private ResourceEncoder<Z> encoder;
    private ResourceDecoder<T, Z> sourceDecoder;

    public LayeredRequest(FullRequest<A, T, Z, R> parent) {
        this.parent = parent;
    }

    @Override
    public ModelLoader<T> getModelLoader() {
        return modelLoader != null ? modelLoader : parent.getModelLoader();
    }

    @Override
    public ResourceTranscoder<Z, R> getTranscoder() {
        return transcoder != null ? transcoder : parent.getTranscoder();
    }

    @Override
    public ResourceEncoder<Z> getEncoder() {
        return encoder != null ? encoder : parent.getEncoder();
    }

    @Override
    public ResourceDecoder<T, Z> getSourceDecoder() {
        return sourceDecoder != null ? sourceDecoder : parent.getSourceDecoder();
    }

    @Override
    public ResourceDecoder<File, Z> getFileDecoder() {
        return fileDecoder != null ? fileDecoder : parent.getFileDecoder();
    }

    @Override
    public LayeredRequest<A, T, Z, R> clone() {
        try {
            return (LayeredRequest<A, T, Z, R>) super.clone();
        } catch (CloneNotSupportedException e) {
            // Shouldn't happen, we implement Cloneable.
            throw new RuntimeException(e);
        }
    }

    @Override
    public DataFetcher<A, T> getDataFetcher() {
        return parent.getDataFetcher();
    }

    /**
     * Passing null removes the override, so the parent's decoder is returned again.
     */
    public void setSourceDecoder(ResourceDecoder<T, Z> sourceDecoder) {
        this.sourceDecoder = sourceDecoder;
    }

    public void setModelLoader(ModelLoader<T> modelLoader) {
        this.modelLoader = modelLoader;
    }
}
