/*
 * Exposes an integer priority for any implementing object.
 */
package priority;

public interface Prioritized {
    int getPriority();
}
