/*
 * Checked exception whose message is the response body passed to the constructor.
 */
package app.weather;

public final class ServerException extends Exception {

   public ServerException(final Integer statusCode, final String responseBody) {
      super(responseBody);
   }

}
