package app.transition;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

/**
 * A transition that either performs a cross fade between drawables using
 * {@link TransitionDrawable}, or delegates to another {@link Transition} if no previous drawable
 * is available.
 *
 * @param <R> The type of resource being loaded.
 */
public class CrossFadeTransition<R extends Drawable> implements Transition<R> {
    private final Transition<R> nextTransition;
    private final int duration;

    public CrossFadeTransition(Transition<R> nextTransition, int duration) {
        this.nextTransition = nextTransition;
        this.duration = duration;
    }

    @Override
    public boolean transition(R current, ViewAdapter adapter) {
        Drawable previous = adapter.getPreviousDrawable();
        // With no previous drawable there is nothing to fade from, so the fallback runs. Returning
        // false then tells the caller to set the resource itself.
        if (previous != null) {
            TransitionDrawable transitionDrawable =
                    new TransitionDrawable(new Drawable[] {previous, current});
            // With cross fade on, the old drawable fades out while the new one fades in. Otherwise
            // the old one stays visible underneath.
            transitionDrawable.setCrossFadeEnabled(true);
            transitionDrawable.startTransition(duration);
            adapter.setDrawable(transitionDrawable);
            return true;
        } else {
            nextTransition.transition(current, adapter);
            return false;
        }
    }
}
