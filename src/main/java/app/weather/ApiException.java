/*
 * A checked exception whose message is the body of an API response.
 */
package app.weather;

public final class ApiException extends Exception {

   /**
    * Only the response body becomes the message; the status code is not kept.
    */
   public ApiException(final Integer statusCode, final String responseBody) {
      super(responseBody);
   }
}
