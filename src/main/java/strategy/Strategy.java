package strategy;

/**
 * What {@code ThrowableSuppressor.createStrategy()} hands out.
 */
public interface Strategy {
}
