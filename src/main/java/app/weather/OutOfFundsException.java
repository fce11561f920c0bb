/*
 * Checked exception whose message is always the fixed text "Out of funds".
 */
package app.weather;

public final class OutOfFundsException extends Exception {
   
   public OutOfFundsException() {
      super("Out of funds");
   }
}
