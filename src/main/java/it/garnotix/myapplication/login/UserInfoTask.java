package it.garnotix.myapplication.login;

import it.garnotix.myapplication.dto.UserInfoWithWalletResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

/**
 * Delivers the user info with wallets to LoginActivity.
 */
public class UserInfoTask extends BaseHttpAsyncTask<UserInfoWithWalletResponseDTO> {

    /**
     * The token is kept only to be handed back, since it is not stored yet when this request runs.
     */
    private final String accessToken;

    /**
     * The token is handed back with the result, since it is stored only once the user info
     * arrived.
     */
    UserInfoTask(LoginActivity activity, String accessToken) {
        super(activity);
        this.accessToken = accessToken;
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<UserInfoWithWalletResponseDTO> result) {
        super.onPostExecute(result);
        // The constructor only accepts a LoginActivity, so the cast holds; a collected activity
        // drops the result.
        LoginActivity activity = (LoginActivity) getContextWeakReference().get();
        if (activity == null) {
            return;
        }
        // Results come first, then the status code, then the exception; a result with none of them
        // reaches no callback.
        if (result.getResults() != null) {
            activity.userInfoTaskExecuted(result.getResults(), accessToken);
        } else if (result.getHttpStatusCode() != null) {
            activity.userInfoTaskStatusCode(result.getHttpStatusCode());
        } else if (result.getException() != null) {
            activity.userInfoTaskException(result.getException());
        }
    }
}
