/*
 * A checked exception whose message is the body of an HTTP response.
 */
package app.weather;

public final class HttpException extends Exception {

   /**
    * Only the response body becomes the message; the status code is not kept.
    */
   public HttpException(final Integer statusCode, final String responseBody) {
      super(responseBody);
   }
   
}
