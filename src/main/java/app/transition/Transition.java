package app.transition;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Responsible for performing the transition between some existing content and a new resource.
 *
 * @param <R> The type of resource that needs to be bound to the target.
 */
public interface Transition<R> {
    /**
     * An adapter interface providing access to the target view and its drawable.
     */
    interface ViewAdapter {
        /**
         * May return null. CrossFadeTransition then skips the cross fade.
         */
        Drawable getPreviousDrawable();

        void setDrawable(Drawable drawable);

        /**
         * AnimationTransition checks this for null before animating.
         */
        View getView();
    }

    /**
     * Performs the transition.
     * @param current The loaded resource that will be set on the view.
     * @param adapter An adapter for performing actions on the view or its content.
     * @return Returns true if the transition itself set the resource on the view.
     */
    boolean transition(R current, ViewAdapter adapter);
}
