package app.transition;

/**
 * Picks a transition from where the resource came from and whether its class matches.
 */
public interface TransitionFactory<R> {
   Transition<R> buildTransition(boolean isFromMemoryCache, boolean isMatchingGlideClass);
}
