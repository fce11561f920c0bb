/*
 * Wraps a Play Services data buffer as an Observable that, on subscribe, emits every buffered item
 * in iteration order and then completes, releasing the buffer when the emitter is disposed.
 */
package pl.charmas.android.reactivelocation2;

import com.google.android.gms.common.data.AbstractDataBuffer;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Action;

public final class DataBufferObservable {

  private DataBufferObservable() {
  }

  public static <T> Observable<T> from(final AbstractDataBuffer<T> buffer) {
    return Observable.create(new ObservableOnSubscribe<T>() {
      @Override
      public void subscribe(ObservableEmitter<T> emitter) {
        // Items are pushed synchronously on the subscribing thread, before the release action is
        // attached below.
        for (T item : buffer) {
          emitter.onNext(item);
        }
        // Release the buffer once the subscription is disposed
        emitter.setDisposable(Disposables.fromAction(new Action() {
          @Override
          public void run() throws Exception {
            // Runs once, when the emitter is disposed by completion or by the subscriber.
            buffer.release();
          }
        }));
        // Completing disposes the emitter, which releases the buffer.
        emitter.onComplete();
      }
    });
  }

}
