package app.transition;

/**
 * A factory class that produces {@link AnimationTransition}s lazily using the given
 * {@link AnimationTransition.AnimationBuilder}.
 *
 * @param <R> The type of resource that will be loaded as a result of the transitions created by
 *            this factory.
 */
public class AnimationTransitionFactory<R> implements TransitionFactory<R> {
    private final AnimationTransition.AnimationBuilder animationBuilder;
    private Transition<R> cachedTransition;

    AnimationTransitionFactory(AnimationTransition.AnimationBuilder animationBuilder) {
        this.animationBuilder = animationBuilder;
    }

    @Override
    public Transition<R> buildTransition(boolean isFromMemoryCache, boolean isFirstResource) {
        // Memory-cache hits and resources after the first get no animation.
        if (isFromMemoryCache || !isFirstResource){
            return NoTransition.getNoTransition();
        }
        // One instance is shared by all later loads; it keeps no per-load state.
        if (cachedTransition == null) {
            cachedTransition = new AnimationTransition<>(animationBuilder);
        }
        return cachedTransition;
    }
}
