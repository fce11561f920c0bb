package transcode;

/**
 * Declares no methods, only the type parameters Z and R.
 */
public interface ResourceTranscoder<Z, R> {
}
