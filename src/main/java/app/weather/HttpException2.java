package app.weather;

public final class HttpException2 extends Exception {

   /**
    * Only the response body becomes the message; the status code is not kept.
    */
   public HttpException2(final Integer statusCode, final String responseBody) {
      super(responseBody);
   }
   
}
