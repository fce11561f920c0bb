/*
 * Supplies the model loader, the encoder and the two decoders (from source data or from a File)
 * for one pair of model and resource types.
 */
package app.loader;

import load.ModelLoader;
import load.ResourceDecoder;
import load.ResourceEncoder;

import java.io.File;

public interface RequestSource<T, Z> {
    ModelLoader<T> getModelLoader();
    ResourceEncoder<Z> getEncoder();
    ResourceDecoder<T, Z> getSourceDecoder();
    ResourceDecoder<File, Z> getFileDecoder();
}
