package app.transition;

/**
 * Picks a transition from where the resource came from and whether it is the first one.
 */
public interface TransitionFactory<R> {
   Transition<R> buildTransition(boolean isFromMemoryCache, boolean isFirstResource);
}
