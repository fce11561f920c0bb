package app.transition;

import android.graphics.drawable.Drawable;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * A factory that produces no transition when the first flag is set and otherwise a
 * {@link CrossFadeTransition} backed by a fade in animation transition.
 *
 * @param <R> The type of resource that will be transitioned.
 */
public class DefaultTransitionFactory<R extends Drawable> implements TransitionFactory<R> {
    /**
     * Supplies the fallback transition used when there is no previous drawable to fade from.
     */
    private final AnimationTransitionFactory<R> transitionFactory;
    private final int duration;

    /**
     * Both transitions are built on first request and reused for every later load.
     */
    private CrossFadeTransition<R> crossFadeTransition;
    private CrossFadeTransition<R> plainTransition;

    /**
     * Constructor for {@link DefaultTransitionFactory} that uses a duration, in milliseconds,
     * of 300 for the animation transition factory.
     *
     * @see #DefaultTransitionFactory(int duration)
     */
    public DefaultTransitionFactory() {
        // The 300 ms applies to both the fade-in animation and the cross fade.
        this(300);
    }

    /**
     * Constructor for {@link DefaultTransitionFactory} that sets the duration of the fade in
     * transition.
     *
     * @param duration Duration in milliseconds for the animation to fade the resource in.
     */
    public DefaultTransitionFactory(int duration) {
        this(new AnimationTransitionFactory<>(new FadeAnimationBuilder(duration)),
                duration);
    }

    /**
     * Package-private so a custom animation factory can be supplied.
     */
    DefaultTransitionFactory(AnimationTransitionFactory<R> transitionFactory, int duration) {
        this.transitionFactory = transitionFactory;
        this.duration = duration;
    }

    @Override
    public Transition<R> buildTransition(boolean isFromMemoryCache, boolean isFirstResource) {
        // Memory-cache hits are shown at once, with no animation.
        if (isFromMemoryCache){
            return NoTransition.<R>getNoTransition();
        } else {
            if (isFirstResource){
                return getCrossFadeTransition();
            }
            // For a resource after the first the inner factory returns NoTransition. This path therefore
            // cross fades only when a previous drawable exists, and otherwise leaves setting the
            // resource to the caller.
            return getPlainTransition();
        }
    }

    private Transition<R> getCrossFadeTransition() {
        if (crossFadeTransition == null) {
            // (false, true) asks the inner factory for its fade-in AnimationTransition, not
            // NoTransition.
            Transition<R> transition = this.transitionFactory.buildTransition(false,true);
            crossFadeTransition = new CrossFadeTransition<>(transition, duration);
        }
        return crossFadeTransition;
    }

    private Transition<R> getPlainTransition() {
        if (plainTransition == null) {
            Transition<R> transition = this.transitionFactory.buildTransition(false,false);
            plainTransition = new CrossFadeTransition<>(transition, duration);
        }
        return plainTransition;
    }

    private static class FadeAnimationBuilder implements AnimationTransition.AnimationBuilder {
        private final int durationMs;
        FadeAnimationBuilder(int duration) {
            this.durationMs = duration;
        }

        @Override
        public Animation build() {
            // Fades alpha from fully transparent to opaque.
            Animation animation = new AlphaAnimation(0f, 1f);
            animation.setDuration(durationMs);
            return animation;
        }
    }
}
