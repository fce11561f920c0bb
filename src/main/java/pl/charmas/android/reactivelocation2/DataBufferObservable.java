package pl.charmas.android.reactivelocation2;

import com.google.android.gms.common.data.AbstractDataBuffer;

import q4.c_2;
import q4.d_2;
import q4.e;

import v4.a_2;

public final class DataBufferObservable {

  private DataBufferObservable() {
  }

  /**
   * Every subscription iterates this same buffer, so releasing it from one subscription affects
   * all later ones.
   */
  public static <T> c_2<T> from(final AbstractDataBuffer<T> buffer) {
    return c_2.d(new e<T>() {
      @Override
      public void subscribe(d_2<T> emitter) {
        // All items are emitted synchronously, before the release callback is registered.
        for (T item : buffer) {
          emitter.onNext(item);
        }
        // Release the buffer once the subscription is disposed
        emitter.d(t4.d_2.c(new a_2() {
          @Override
          public void run() throws Exception {
            buffer.release();
          }
        }));
      }
    });
  }

}
