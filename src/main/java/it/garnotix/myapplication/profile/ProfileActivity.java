/*
 * Shows the signed-in user's profile: name and email read from the "myPreferences" shared
 * preferences, a circular photo that can be retaken with the camera, a change-password panel that
 * can be shown and hidden, and a delete-account flow. The user id and access token are read once
 * in onCreate and passed to the async password and delete tasks. Those tasks report back through
 * the callback methods below, and each callback first hides the progress dialog shown at launch.
 * The photo path is shared with CameraLauncher through the "userPhoto" preference key, while
 * oldPhotoPath keeps the last accepted path so a cancelled shot can put it back.
 */
package it.garnotix.myapplication.profile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Space;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.textfield.TextInputLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.ChangePasswordResponseDTO;
import it.garnotix.myapplication.dto.DeleteAccountResponseDTO;
import it.garnotix.myapplication.images_utils.CameraLauncher;
import it.garnotix.myapplication.images_utils.CameraLauncherClientActivity;
import it.garnotix.myapplication.images_utils.ImagesUtil;
import it.garnotix.myapplication.images_utils.ProfileImageLoader;
import it.garnotix.myapplication.images_utils.ProfileImageLoaderClient;
import it.garnotix.myapplication.util.FormUtil;
import it.garnotix.myapplication.util.PermissionsUtil;
import it.garnotix.myapplication.util.StartActivityForResultsCode;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

/**
 * Implements the camera, image-loader and delete-task client interfaces so those helpers can call
 * back into this screen with permission outcomes, camera results, image visibility and
 * delete-account results.
 */
public class ProfileActivity extends ActivityWithDialogs implements CameraLauncherClientActivity,
        ProfileImageLoaderClient, DeleteAccountTaskResponder {

    private static final String LOG_TAG = "ProfileActivity";

    /**
     * Read from the "id" preference, falling back to 0 when the key is absent, and sent with both
     * the change-password and delete-account requests.
     */
    private Long userId;
    private String accessToken;
    /**
     * Obtained in onCreate and closed in onDestroy; it serves the pending-transactions check, the
     * wallet list and the cleanup done on forced logout.
     */
    private DBManager dbManager;

    /**
     * Built with the "userPhoto" key; onCameraLauncherResult reads the new photo's path back from
     * that same preference once a shot ends.
     */
    private CameraLauncher cameraLauncher;
    /**
     * Path of the last photo the user kept; it is written back into "userPhoto" when a shot is
     * cancelled and moved forward when a shot succeeds.
     */
    private String oldPhotoPath;

    private CircleImageView circleImageView;
    /**
     * Drawn around the photo; it is visible only while an image is shown, as onImageLoaded
     * decides.
     */
    private CircleImageView imageBorder;
    /**
     * Stays null when no photo was stored at startup, which is why onDestroy checks it before
     * resetting.
     */
    private ProfileImageLoader profileImageLoader;

    /**
     * The three password fields share one filter array set in onCreate and are read when the save
     * button is pressed.
     */
    private AppCompatEditText oldPasswordEditText;
    private AppCompatEditText newPasswordEditText;
    private AppCompatEditText confirmPasswordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Prendo le views
        oldPasswordEditText = findViewById(R.id.activity_profile_input_old_password);
        newPasswordEditText = findViewById(R.id.activity_profile_input_new_password);
        confirmPasswordEditText = findViewById(R.id.activity_profile_input_confirm_password);

        // Set filtri solo alfanumerici
        FormUtil.AlphanumericInputFilter alphanumericInputFilter = new FormUtil.AlphanumericInputFilter();
        // setFilters replaces any input filters the layout had already given these fields, so this
        // single alphanumeric filter is the only one left on them.
        InputFilter[] filters = {alphanumericInputFilter};
        oldPasswordEditText.setFilters(filters);
        newPasswordEditText.setFilters(filters);
        confirmPasswordEditText.setFilters(filters);

        // Prendo preference & DB
        SharedPreferences mPrefs = getApplicationContext().getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        dbManager = DBManager.getInstance(this);

        // Prendo userID e access token
        userId = mPrefs.getLong("id", 0L);
        accessToken = Util.getStoredAccessToken(mPrefs);

        // Imposto le text views con nome cognome e email salvati nelle prefernces
        AppCompatTextView nameSurnameView = findViewById(R.id.activity_profile_name_and_surname);
        AppCompatTextView emailView = findViewById(R.id.activity_profile_email);
        // The name and surname are inserted into the placeholder string in that order; if either
        // preference is missing, the formatter prints it as the text "null".
        String nameSurnameText = getString(R.string.name_and_surname_placeholder,
                mPrefs.getString("firstName", null), mPrefs.getString("lastName", null));
        nameSurnameView.setText(nameSurnameText);
        emailView.setText(mPrefs.getString("email", null));

        // Setto il listener click del pulsante che facènno apparire il pannello cambia password
        AppCompatButton changePasswordButton = findViewById(R.id.activity_profile_button_change_password);
        AppCompatButton deleteAccountButton = findViewById(R.id.activity_profile_button_eliminate_account);
        changePasswordButton.setOnClickListener(new ChangePasswordButtonListener());
        // The app name is upper-cased with the default locale and inserted into the button text
        // through its format placeholder.
        String deleteAccountText = String.format(getString(R.string.profile_delete_user_account), getString(R.string.app_name).toUpperCase());
        deleteAccountButton.setText(deleteAccountText);
        deleteAccountButton.setOnClickListener(new DeleteAccountButtonListener());

        // Gestisco l'immagine preparando l'image loader e il camera launcher
        // (l'immagine potrebbe essere null se è la prima volta che faccio il login con quest'utenza e non ho ancora scattato una foto profilo)
        imageBorder = findViewById(R.id.activity_profile_white_circle);
        circleImageView = findViewById(R.id.profileCircleImageView);
        // Null or empty when no photo has been stored yet; in that case no loader is created and
        // the view keeps its layout image.
        oldPhotoPath = mPrefs.getString("userPhoto", null);
        if (!TextUtils.isEmpty(oldPhotoPath)) {
            profileImageLoader = new ProfileImageLoader(this, circleImageView);
            // post runs the load on the main thread once the view is attached, rather than inside
            // onCreate itself.
            this.circleImageView.post(() -> profileImageLoader.startLoadingBitmap(oldPhotoPath));
        }
        // Created whether or not a photo exists, so tapping the circle can always start a new
        // shot.
        cameraLauncher =  new CameraLauncher(this, mPrefs, "userPhoto");
        circleImageView.setOnClickListener(view -> cameraLauncher.safelyLaunchCameraIntent());
    }

    @Override
    protected void onDestroy() {
        // Resetto l'imageLoader in caso di async task pending e chiudo il DB
        if (profileImageLoader != null) profileImageLoader.resetImageLoader();
        // The database is closed before super.onDestroy, so no DB-backed dialog callback of this
        // screen should run after this point.
        dbManager.closeDB(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the camera request code is handled here; any other code ends after the super call.
        if(requestCode == StartActivityForResultsCode.TAKE_PHOTO_FROM_CAMERA.getCode()) {
            onCameraLauncherResult(resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(LOG_TAG, "onRequestPermissionsResult: requestCode: " + requestCode + ", permission " +
                Arrays.toString(permissions) + ", grantResult" + Arrays.toString(grantResults));
        // 4: richiesta permessi fotocamera
        if (requestCode == 4) {
            onCameraLauncherRequestPermissionsResult(permissions, grantResults);
        }
    }

    /**
     * Writes the remembered path back to "userPhoto"; putting null here is the same as removing
     * the key, and apply commits in memory at once while writing to disk in the background.
     */
    private void resetPhotoPathStoredOnTheEditor(SharedPreferences.Editor editor) {
        editor.putString("userPhoto", oldPhotoPath);
        editor.apply();
    }

    /**
     * Used only for the permanently-denied permission dialog: pressing OK closes the dialog and
     * then the whole activity, because the camera can no longer be requested from here.
     */
    private class StronglyDeniedPermissionsListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            ProfileActivity.this.finish();
        }
    }

    private class ChangePasswordButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            hideOrShowChangePasswordPanel();
        }
    }

    /**
     * Whether the panel is open is judged from the old-password layout alone, so all five views
     * must be shown or hidden together to stay in step. The save listener is attached only while
     * the panel is visible, and a fresh one is set each time it opens.
     */
    private void hideOrShowChangePasswordPanel() {
        TextInputLayout oldPassLayout = findViewById(R.id.activity_profile_layout_input_old_password);
        TextInputLayout newPassLayout = findViewById(R.id.activity_profile_layout_input_new_password);
        TextInputLayout confirmPassLayout = findViewById(R.id.activity_profile_layout_input_confirm_password);
        AppCompatButton saveNewPasswordButton = findViewById(R.id.activity_profile_button_save);
        Space spaceRemovableIfError = findViewById(R.id.activity_profile_space_3);

        if (oldPassLayout.getVisibility() == View.GONE) {
            oldPassLayout.setVisibility(View.VISIBLE);
            newPassLayout.setVisibility(View.VISIBLE);
            confirmPassLayout.setVisibility(View.VISIBLE);
            saveNewPasswordButton.setVisibility(View.VISIBLE);
            spaceRemovableIfError.setVisibility(View.VISIBLE);
            saveNewPasswordButton.setOnClickListener(new SaveNewPasswordClickListener());
        } else {
            oldPassLayout.setVisibility(View.GONE);
            newPassLayout.setVisibility(View.GONE);
            confirmPassLayout.setVisibility(View.GONE);
            saveNewPasswordButton.setVisibility(View.GONE);
            spaceRemovableIfError.setVisibility(View.GONE);
            saveNewPasswordButton.setOnClickListener(null);
        }
    }

    // PROFILE IMAGE LOADER STUFF

    @Override
    public void onImageLoaded(boolean isImageVisible) {
        if(isImageVisible) {
            imageBorder.setVisibility(View.VISIBLE);
        } else {
            imageBorder.setVisibility(View.INVISIBLE);
        }
    }

    // CAMERA STUFF

    @Override
    public void onCameraLauncherRequestPermissionsResult(String[] permissions, int[] grantResults) {
        // A cancelled request takes the same path as a granted one, calling
        // safelyLaunchCameraIntent again; any outcome other than 1–4 is ignored.
        switch (PermissionsUtil.permissionRequestOutcome(this, permissions, grantResults)) {
            case 2: // Permessi negati: direi che basta così
                String permissionsDeniedMessage = PermissionsUtil.createPermissionsDeniedMessage(this, permissions, grantResults);
                showAlertDialog(permissionsDeniedMessage, getString(android.R.string.ok), null);
                break;
            case 3: // Permessi negati definitivamente: mostro una dialog e chiudo l'activity
                String permissionsStronglyDeniedMessage = PermissionsUtil.createPermissionsStronglyDeniedMessage(this,permissions, grantResults);
                showAlertDialog(permissionsStronglyDeniedMessage, getString(android.R.string.ok), new StronglyDeniedPermissionsListener());
                break;
            case 4: // Richiesta annullata
                Log.w(LOG_TAG, "PERMISSIONS_CANCELED");
                cameraLauncher.safelyLaunchCameraIntent();
                break;
            case 1: // Permessi concessi
                cameraLauncher.safelyLaunchCameraIntent();
                break;

            default:
                break;
        }
    }

    @Override
    public void onCameraLauncherResult(int resultCode, Intent data) {
        // The new photo's path comes from the preference that CameraLauncher filled, not from the
        // returned intent.
        SharedPreferences mPrefs = getApplicationContext().getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        Log.d(LOG_TAG, "Pic taken");
        String photoPath = mPrefs.getString("userPhoto", null);
        // With no path stored there is neither a file to keep nor one to delete, so the
        // preferences stay as they are.
        if (TextUtils.isEmpty(photoPath)) return;
        switch (resultCode) {
            case Activity.RESULT_OK: // Scatto effettuato
                ImagesUtil.androidGalleryAddPic(ProfileActivity.this, photoPath); // Aggiungo l'immagine alla galleria
                // Moving oldPhotoPath to the new path means a later cancelled shot will restore
                // this photo instead of the earlier one.
                oldPhotoPath = photoPath;
                mEditor.putBoolean("userPhotoUpdated", true);
                mEditor.apply();
                // Shows the border before the new bitmap is set, since the image loader is not
                // involved in this path.
                onImageLoaded(true);
                ImagesUtil.updateImageView(photoPath, circleImageView); // Aggiorno il circle image view
                break;
            case Activity.RESULT_CANCELED: // Scatto non avvenuto, o foto non salvata
                // Restores the prior path and then deletes the new file. For example, if the kept
                // photo was A and the launcher stored B, after cancelling "userPhoto" holds A
                // again and B's file is removed.
                resetPhotoPathStoredOnTheEditor(mEditor);
                deleteUnusedFileOnResultCanceled(photoPath);
                break;
            // Any other result code leaves "userPhoto" exactly as the launcher wrote it.
            default: break;
        }
    }

    @Override
    public void deleteUnusedFileOnResultCanceled(String photoPath) {
        cameraLauncher.deleteFileOnPath(photoPath);
    }

    @Override
    public void noCameraAvailable() {
        ToastManager.showCenteredCustomToast(R.string.no_camera_available, this);
    }

    // DELETE ACCOUNT STUFF

    private class DeleteAccountButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String alertMessage;
            boolean transactionsExist;
            try {
                // Controllo di non avere transazioni locali da inviare
                transactionsExist = dbManager.containsTransactions();
            } catch (Exception e) {
                alertMessage = getString(R.string.unexpected_error);
                showAlertDialog(alertMessage, getString(android.R.string.ok), (dialog, which) -> finish());
                return;
            }

            // Non ho transazioni locali da sincronizzare, procedo
            if (!transactionsExist) {
                String deleteWarningText = String.format(getString(R.string.profile_delete_warning),
                        getString(R.string.app_name).toUpperCase());
                // Only the positive button carries a listener; the cancel button gets null, so
                // cancelling just closes the dialog.
                showAlertDialog(deleteWarningText, getString(android.R.string.ok),
                        getString(R.string.profile_delete_cancel_button_text), new FirstConfirmationDeleteAccountButtonListener(),
                        null);
            } else {
                // Sono presenti transazioni da sincronizzare
                alertMessage = getString(R.string.profile_error_sync_needed);
                // Deletion is refused while local transactions still exist, and pressing OK closes
                // the screen.
                showAlertDialog(alertMessage, getString(android.R.string.ok), (dialog, which) -> finish());
            }
        }
    }

    private class FirstConfirmationDeleteAccountButtonListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            String alertMessage;
            List<Wallet> wallets = dbManager.getAllWallets();
            // The wallet count decides the next step: with none the deletion starts at once, and
            // with one or two a balance summary asks for a second confirmation. Any other count
            // falls to default, which shows no dialog and starts no task.
            switch (wallets.size()) {
                case 0: // Nessun wallet... -> procedo con l'eliminazione dell'account
                    showProgressDialogAndLaunchDeleteAccountTask();
                    break;
                case 1:
                    Wallet wallet = wallets.get(0);
                    String walletId = String.valueOf(wallet.getId());
                    // The balance is turned into text from its stored amount, decimal places and
                    // currency before being placed in the message.
                    String walletBalance = Util.formatToStringAmount(wallet.getBalance(), wallet.getDecimalPlaces(),
                            wallet.getCurrency());
                    // Arguments are passed as id then balance, matching the order of the
                    // placeholders in the string resource.
                    alertMessage = String.format(getString(R.string.profile_delete_single_wallet_warning),
                            walletId, walletBalance);
                    showAlertDialog(alertMessage, getString(android.R.string.ok), getString(android.R.string.cancel),
                            new SecondConfirmationDeleteAccountButtonListener(), null);
                    break;
                case 2:
                    Wallet wallet1 = wallets.get(0);
                    Wallet wallet2 = wallets.get(1);
                    String walletId1 = String.valueOf(wallet1.getId());
                    String walletId2 = String.valueOf(wallet2.getId());
                    String walletBalance1 = Util.formatToStringAmount(wallet1.getBalance(),
                            wallet1.getDecimalPlaces(), wallet1.getCurrency());
                    String walletBalance2 = Util.formatToStringAmount(wallet2.getBalance(),
                            wallet2.getDecimalPlaces(), wallet2.getCurrency());
                    // The two wallets are listed in the order the database returned them, each as
                    // id followed by balance.
                    alertMessage = String.format(getString(R.string.profile_delete_double_wallet_warning),
                            walletId1, walletBalance1, walletId2, walletBalance2);
                    showAlertDialog(alertMessage, getString(android.R.string.ok), getString(android.R.string.cancel),
                            new SecondConfirmationDeleteAccountButtonListener(), null);
                    break;

                default: break;
            }
        }
    }

    private class SecondConfirmationDeleteAccountButtonListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            showProgressDialogAndLaunchDeleteAccountTask();
        }
    }

    private void showProgressDialogAndLaunchDeleteAccountTask() {
        showProgressDialog();
        // Posting to the main looper delays creating and running the task until the current dialog
        // callback has returned.
        new Handler(Looper.getMainLooper()).post(() ->
        new DeleteAccountTask(ProfileActivity.this).execute(
                new DeleteAccountTaskParameters(accessToken, userId)));
    }

    @Override
    public void deleteAccountTaskExecuted(DeleteAccountResponseDTO jsonBean) {
        hideProgressDialog();
        String alertMessage;
        // Only "OK" and "KO" are handled; any other status hides the progress dialog and shows
        // nothing more.
        switch (jsonBean.getStatus()) {
            case "KO":
                alertMessage = getString(R.string.unexpected_error);
                showAlertDialog(alertMessage, getString(android.R.string.ok), (dialog, which) -> finish());
                break;
            case "OK":
                alertMessage = getString(R.string.profile_delete_account_success);
                // On success the only way out of the dialog is the button that runs the forced
                // logout.
                showAlertDialog(alertMessage, getString(android.R.string.yes), new ForceLogoutButtonListener());
                break;

            default: break;
        }
    }

    private class ForceLogoutButtonListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Hands over the DB manager so the local data can be removed before the app exits.
            Util.deleteDataAndExit(ProfileActivity.this, dbManager);
        }
    }

    @Override
    public void deleteAccountTaskStatusCode(int statusCode) {
        hideProgressDialog();
        String alertMessage;
        switch (statusCode) {
            // 400 and 401 are treated alike: both go to the shared alert that deletes the stored
            // token and exits.
            case HttpURLConnection.HTTP_BAD_REQUEST: case HttpURLConnection.HTTP_UNAUTHORIZED:
                Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                alertMessage = getString(R.string.internalServerError);
                showAlertDialog(alertMessage, getString(android.R.string.ok), (dialog, which) -> finish());
                break;

            // Any other status code is logged with its value and shown as the generic error, after
            // which the screen closes.
            default:
                Log.e(LOG_TAG, "Errore: DeleteAccountTask fallito con http status code IMPREVISTO: " + statusCode);
                alertMessage = getString(R.string.unexpected_error);
                showAlertDialog(alertMessage, getString(android.R.string.ok), (dialog, which) -> finish());
                break;
        }
    }

    @Override
    public void deleteAccountTaskException(Exception e) {
        Log.e(LOG_TAG, "Errore: DeleteAccountTask fallito con eccezione: " + e.getMessage());
        hideProgressDialog();
        // The listener passed here closes the screen once the error dialog is confirmed.
        Util.asyncTaskExecutedWithException(this, e, (dialog, which) -> finish());
    }

    // CHANGE PASSWORD STUFF

    private class SaveNewPasswordClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Editable oldPassText = oldPasswordEditText.getText();
            Editable newPassText = newPasswordEditText.getText();
            Editable confirmPassText = confirmPasswordEditText.getText();

            // getText may return null on these fields; if any of the three does, the click is
            // ignored.
            if (oldPassText == null || newPassText == null || confirmPassText == null) return;

            String oldPassword = oldPassText.toString();
            String newPassword = newPassText.toString();
            String confirmPassword = confirmPassText.toString();

            // The network call is made only after every local check passes; otherwise the first
            // failing field already shows its error and has focus.
            boolean isDataValid = insertedDataIsValid(oldPassword, newPassword, confirmPassword);
            if (isDataValid) {
                showProgressDialog();
                // Same deferral as the delete flow: the task is created and run after the click
                // callback has returned.
                new Handler(Looper.getMainLooper()).post(() ->
                new ChangePasswordTask(ProfileActivity.this).execute(
                        new ChangePasswordTaskParameters(accessToken, oldPassword, newPassword, confirmPassword, userId)));
            }
        }
    }

    /**
     * Checks run in a fixed order: empty old, empty new, empty confirm, a too-short new password,
     * then a mismatch. Only the first failure is flagged. For example, an empty old password
     * together with mismatched new passwords marks only the old field.
     */
    private boolean insertedDataIsValid(String oldPassword, String newPassword, String confirmPassword) {
        if (TextUtils.isEmpty(oldPassword)) {
            oldPasswordEditText.setError(getText(R.string.error_mypassword));
            oldPasswordEditText.requestFocus();
            return false;
        }
        if (TextUtils.isEmpty(newPassword)) {
            newPasswordEditText.setError(getText(R.string.error_mypassword));
            newPasswordEditText.requestFocus();
            return false;
        }
        if (TextUtils.isEmpty(confirmPassword)) {
            confirmPasswordEditText.setError(getText(R.string.error_mypassword));
            confirmPasswordEditText.requestFocus();
            return false;
        }
        if (FormUtil.isPasswordTooShort(newPassword)){
            newPasswordEditText.setError(getText(R.string.error_short_password));
            newPasswordEditText.requestFocus();
            return false;
        }
        // A case-sensitive String.equals comparison, so "Abc123" and "abc123" count as different.
        if (!newPassword.equals(confirmPassword)) {
            confirmPasswordEditText.setError(getText(R.string.password_confirm_error));
            confirmPasswordEditText.requestFocus();
            return false;
        }
        return true;
    }

    public void changePasswordTaskExecuted(ChangePasswordResponseDTO jsonBean) {
        hideProgressDialog();
        String alertMessage;
        // A successful change closes the screen after OK. A "KO" reply keeps the screen open with
        // its null listener, so the user can correct the fields and try again.
        switch (jsonBean.getMessage()) {
            case "OK":
                alertMessage = getString(R.string.profile_password_change_success);
                showAlertDialog(alertMessage, getString(android.R.string.ok), (dialog, which) -> finish());
                break;
            case "KO":
                // Known error codes are mapped to specific messages, and any unknown code falls
                // back to the generic error text.
                switch (jsonBean.getError()) {
                    case "100":
                        alertMessage = getString(R.string.password_confirm_error);
                        Log.e(LOG_TAG, "Error - change password: server says the passwords do not match. This case should be avoided on the app's side");
                        break;
                    case "101":
                        alertMessage = getString(R.string.profile_error_invalid_old_password);
                        break;
                    case "102":
                        alertMessage = getString(R.string.profile_error_user_not_found);
                        break;
                    default:
                        alertMessage = getString(R.string.unexpected_error);
                        break;
                }
                showAlertDialog(alertMessage, getString(android.R.string.ok), null);
                break;
            default: break;
        }
    }

    public void changePasswordTaskStatusCode(int statusCode) {
        hideProgressDialog();
        String alertMessage;
        switch (statusCode) {
            // Same handling as the delete flow: 400 and 401 both lead to the token-deleting exit
            // alert.
            case HttpURLConnection.HTTP_BAD_REQUEST: case HttpURLConnection.HTTP_UNAUTHORIZED:
                Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                alertMessage = getString(R.string.internalServerError);
                showAlertDialog(alertMessage, getString(android.R.string.ok), (dialog, which) -> finish());
                break;

            // Unexpected codes are logged and shown as the generic error, and the screen closes
            // when the dialog is confirmed.
            default:
                Log.e(LOG_TAG, "Errore: ChangePasswordTask ritorna http status code IMPREVISTO " + statusCode);
                alertMessage = getString(R.string.unexpected_error);
                showAlertDialog(alertMessage, getString(android.R.string.ok), (dialog, which) -> finish());
                break;
        }
    }

    public void changePasswordTaskException(Exception e) {
        Log.e(LOG_TAG, "Errore: ChangePasswordTask lancia eccezione: " + e.getMessage());
        hideProgressDialog();
        // A null listener here leaves the screen open after the error dialog, unlike the
        // delete-account path, which closes it.
        Util.asyncTaskExecutedWithException(this, e, null);
    }
}
