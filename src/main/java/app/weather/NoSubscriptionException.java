/*
 * Checked exception whose message is always the fixed text "No subscription".
 */
package app.weather;

public final class NoSubscriptionException extends Exception {

   public NoSubscriptionException() {
      super("No subscription");
   }
   
}
