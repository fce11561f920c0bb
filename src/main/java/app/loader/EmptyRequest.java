/*
 * Null-object RequestSource: one shared instance whose four getters all return null, handed out
 * through empty() under any type parameters, so a lookup that finds nothing still yields an object
 * to call.
 */
package app.loader;

import load.ModelLoader;
import load.ResourceDecoder;
import load.ResourceEncoder;

import java.io.File;

public class EmptyRequest<T, Z> implements RequestSource<T, Z> {
    /**
     * One instance serves every type pair because it holds no state.
     */
    private static final RequestSource<?, ?> EMPTY = new EmptyRequest<Object, Object>();

    @SuppressWarnings("unchecked")
    public static <T, Z> RequestSource<T, Z> empty() {
        return (RequestSource<T, Z>) EMPTY;
    }

    @Override
    public ModelLoader<T> getModelLoader() {
        return null;
    }

    @Override
    public ResourceEncoder<Z> getEncoder() {
        return null;
    }

    @Override
    public ResourceDecoder<T, Z> getSourceDecoder() {
        return null;
    }

    @Override
    public ResourceDecoder<File, Z> getFileDecoder() {
        return null;
    }
}
