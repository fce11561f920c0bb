package app.transition;

import android.view.View;
import android.view.animation.Animation;

/**
 * An implementation of {@link Transition} that starts a freshly built animation on the view.
 *
 * @param <R> The type of resource being loaded into the target.
 */
public class AnimationTransition<R> implements Transition<R> {
    private final AnimationBuilder animationBuilder;

    AnimationTransition(AnimationBuilder animationBuilder) {
        this.animationBuilder = animationBuilder;
    }

    interface AnimationBuilder {
        Animation build();
    }

    @Override
    public boolean transition(R current, ViewAdapter adapter) {
        View view = adapter.getView();
        if (view != null) {
            // Stops any running animation so two fades do not overlap.
            view.clearAnimation();
            // A new Animation is built on every call rather than reused.
            view.startAnimation(animationBuilder.build());
        }

        // Always false: the animation only acts on the view, so the caller still sets the
        // resource.
        return false;
    }
}
