/*
 * Adapts a completed Task into a Status result on a BaseImplementation.ResultHolder, so task-based
 * work can finish a PendingResult-style call.
 */
package com.google.android.gms.internal.location;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class zzah implements OnCompleteListener {
    public final BaseImplementation.ResultHolder zza;

    @Override
    public final void onComplete(Task task) {
        BaseImplementation.ResultHolder resultHolder = this.zza;

        // A successful task always reports RESULT_SUCCESS, whatever value the task itself carries.
        if (task.isSuccessful()) {
            resultHolder.setResult(Status.RESULT_SUCCESS);
            return;
        }
        // Cancellation is checked before the exception, so a cancelled task reports
        // RESULT_CANCELED rather than an error status.
        if (task.isCanceled()) {
            resultHolder.setFailedResult(Status.RESULT_CANCELED);
            return;
        }
        Exception exception = task.getException();
        // An ApiException keeps its own status code, for example a failure raised with a specific
        // location status is passed through unchanged.
        if (exception instanceof ApiException) {
            resultHolder.setFailedResult(((ApiException) exception).getStatus());
            return;
        }
        // Any other exception, including a null one, falls back to RESULT_INTERNAL_ERROR.
        resultHolder.setFailedResult(Status.RESULT_INTERNAL_ERROR);
    }

    public zzah(BaseImplementation.ResultHolder resultHolder) {
        this.zza = resultHolder;
    }
}
