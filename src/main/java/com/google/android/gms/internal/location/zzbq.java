/*
 * Maps a finished Task onto a Status result on a ResultHolder; zzbv.zza attaches it to the task of
 * each TaskCompletionSource it creates.
 */
package com.google.android.gms.internal.location;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class zzbq implements OnCompleteListener {
    public final BaseImplementation.ResultHolder zza;

    @Override
    public final void onComplete(Task task) {
        BaseImplementation.ResultHolder resultHolder = this.zza;

        // Success always yields RESULT_SUCCESS, ignoring any task value.
        if (task.isSuccessful()) {
            resultHolder.setResult(Status.RESULT_SUCCESS);
            return;
        }
        // Checked before the exception so cancellation reports RESULT_CANCELED instead of an
        // error.
        if (task.isCanceled()) {
            resultHolder.setFailedResult(Status.RESULT_CANCELED);
            return;
        }
        Exception exception = task.getException();
        // An ApiException passes its own status through unchanged, so the caller sees the real
        // error code.
        if (exception instanceof ApiException) {
            resultHolder.setFailedResult(((ApiException) exception).getStatus());
            return;
        }
        // Any other exception, or none at all, becomes RESULT_INTERNAL_ERROR.
        resultHolder.setFailedResult(Status.RESULT_INTERNAL_ERROR);
    }

    public zzbq(BaseImplementation.ResultHolder resultHolder) {
        this.zza = resultHolder;
    }
}
