/*
 * Supplies one shared transition that does nothing and a factory that always hands out that
 * transition.
 */
package app.transition;

public class NoTransition<R> implements Transition<R> {
    /**
     * One instance serves every R, and the unchecked cast holds at use because transition never
     * touches the resource.
     */
    public static <R> Transition<R> getNoTransition() {
        //noinspection unchecked
        return (Transition<R>) noTransition;
    }

    public static <R> TransitionFactory<R> getNoTransitionFactory() {
        //noinspection unchecked
        return (TransitionFactory<R>) noTransitionFactory;
    }

    private static final NoTransition<?> noTransition = new NoTransition<>();
    private static final TransitionFactory<?> noTransitionFactory = new NoTransitionFactory<>();

    @Override
    public boolean transition(R current, ViewAdapter adapter) {
        // False tells the caller the resource was not set, so the caller must set it itself.
        return false;
    }

    public static class NoTransitionFactory<R> implements TransitionFactory<R> {

        @Override
        public Transition<R> buildTransition(boolean isFromMemoryCache,
                boolean isFirstResource) {
            // Ignores both flags.
            return getNoTransition();
        }
    }
}
