package it.garnotix.myapplication.stripe;

import android.content.Context;

import it.garnotix.myapplication.dto.PublishableKeyResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

public class PublishableKeyTask extends BaseHttpAsyncTask<PublishableKeyResponseDTO> {

    public PublishableKeyTask(Context context) {
        super(context);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<PublishableKeyResponseDTO> result) {
        super.onPostExecute(result);

        // instanceof is false for null, so a collected context drops the result.
        if (!(getContextWeakReference().get() instanceof PublishableKeyTaskCallback)) {
            return;
        }
        PublishableKeyTaskCallback callback = (PublishableKeyTaskCallback) getContextWeakReference().get();

        if (result.getResults() != null) {
            callback.publishableKeyTaskSuccess(result.getResults());
        } else if (result.getHttpStatusCode() != null) {
            callback.publishableKeyTaskFailedWithHttpStatusCode(result.getHttpStatusCode());
        } else if (result.getException() != null) {
            callback.publishableKeyTaskFailedWithException(result.getException());
        }
    }
}
