/*
 * Checks which transition DefaultTransitionFactory builds from its two boolean arguments. Adapter
 * serves as the view side, so the test can see the drawable it was given and any animation on its
 * View.
 */
package app.transition;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultTransitionFactoryTest {

    static class Adapter implements Transition.ViewAdapter {
        final View view = new View(RuntimeEnvironment.getApplication());
        /**
         * Left null, this means the view has no earlier drawable to fade from.
         */
        Drawable previous;
        Drawable set;

        @Override public Drawable getPreviousDrawable() { return previous; }
        @Override public void setDrawable(Drawable drawable) { set = drawable; }
        @Override public View getView() { return view; }
    }

    @Test
    public void picksNoTransitionOrCrossFade() {
        DefaultTransitionFactory<Drawable> factory = new DefaultTransitionFactory<>();
        // Both arguments true yields the shared NoTransition instance.
        assertSame(NoTransition.getNoTransition(), factory.buildTransition(true, true));

        Adapter adapter = new Adapter();
        adapter.previous = new ColorDrawable(0xff000000);
        // With an earlier drawable, the cross-fade sets a TransitionDrawable and returns true.
        assertTrue(factory.buildTransition(false, true).transition(new ColorDrawable(0xffffffff), adapter));
        assertTrue(adapter.set instanceof TransitionDrawable);

        Adapter fresh = new Adapter();
        // Without one, it returns false and starts an animation on the view instead; with the
        // second argument false, no animation starts.
        assertFalse(factory.buildTransition(false, true).transition(new ColorDrawable(0xffffffff), fresh));
        assertNotNull(fresh.view.getAnimation());

        Adapter plain = new Adapter();
        assertFalse(factory.buildTransition(false, false).transition(new ColorDrawable(0xffffffff), plain));
        assertSame(null, plain.view.getAnimation());
    }
}
