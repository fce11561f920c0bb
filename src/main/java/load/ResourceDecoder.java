/*
 * Declares no methods; it has only the type parameters T and Z.
 */
package load;

public interface ResourceDecoder<T, Z> {
}
