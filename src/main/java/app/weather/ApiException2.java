package app.weather;

public final class ApiException2 extends Exception {

   /**
    * Only the response body becomes the message; the status code is not kept.
    */
   public ApiException2(final Integer statusCode, final String responseBody) {
      super(responseBody);
   }
}
