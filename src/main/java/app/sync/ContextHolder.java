/*
 * Implements ContextProvider by handing back the Context and ContentResolver given at
 * construction. Neither can be replaced afterwards.
 */
package app.sync;

import android.content.ContentResolver;
import android.content.Context;

import app.provider.ContextProvider;

/**
 * Holds a Context and a ContentResolver.
 */
public class ContextHolder implements ContextProvider {

    private Context context;
    private ContentResolver resolver;

    /**
     * Neither argument is checked, so a null passed here is later returned by its getter.
     */
    public ContextHolder(Context context, ContentResolver resolver) {
        this.context = context;
        this.resolver = resolver;
    }

    @Override
    public ContentResolver getContentResolver() {
        return resolver;
    }

    @Override
    public Context getContext() {
        return context;
    }
}
