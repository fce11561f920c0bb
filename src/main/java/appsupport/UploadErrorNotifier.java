/*
 * Wraps the event's title and the message into one Exception, as "title: message", and hands it to
 * EventDispatcher.reportError with the provider's Context.
 */
package appsupport;

import com.prilelia.android.model.Event;

import app.provider.ContextProvider;
import events.EventDispatcher;

/** Tells the user that an event could not be sent to its invitees. */
public class UploadErrorNotifier {

    public static void notifyInvalidRecipients(Event event, String message, ContextProvider contextProvider) {
        EventDispatcher.reportError(contextProvider.getContext(), new Exception(event.getTitle() + ": " + message));
    }
}
