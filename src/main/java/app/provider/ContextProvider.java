/*
 * Two getters; the sync code reaches Android's Context and ContentResolver only through them.
 */
package app.provider;

import android.content.ContentResolver;
import android.content.Context;

/**
 * Gives the sync code its Context and ContentResolver (implemented by app.sync.ContextHolder).
 */
public interface ContextProvider {
	Context getContext();

	ContentResolver getContentResolver();
}
