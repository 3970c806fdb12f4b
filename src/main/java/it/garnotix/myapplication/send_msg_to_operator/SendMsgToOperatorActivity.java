/*
 * Collects a title, a body and an optional photo from the user and posts them as a message for one
 * of the stored wallets. The send button's listener checks connectivity and that both fields are
 * filled, then picks the wallet. With one wallet it sends at once. With two it either sends for
 * the first or shows an OperatorChoiceFragment. Sending detaches the button listener, encodes the
 * attachment, shows a progress dialog and starts SendMsgToOperatorTask, whose outcome comes back
 * through the MsgToOperatorSender callbacks. Camera and gallery results replace
 * imageAttachmentGetter, which is read only at send time.
 */
package it.garnotix.myapplication.send_msg_to_operator;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.textfield.TextInputLayout;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.images_utils.CameraLauncher;
import it.garnotix.myapplication.images_utils.CameraLauncherClientActivity;
import it.garnotix.myapplication.images_utils.GalleryLauncherClientActivity;
import it.garnotix.myapplication.images_utils.ImageGalleryLauncher;
import it.garnotix.myapplication.images_utils.ImagesUtil;
import it.garnotix.myapplication.network.NetworkUtils;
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

public class SendMsgToOperatorActivity extends ActivityWithDialogs implements MsgToOperatorSender, CameraLauncherClientActivity, GalleryLauncherClientActivity {
    private static final String LOG_TAG = "SendMsgToOperActivity";
    /**
     * Given to CameraLauncher together with the "myPreferences" instance. onCameraLauncherResult
     * reads the photo file path back from the same key.
     */
    private final String SHARED_PREF_SEND_MSG_SAVE_PHOTO_KEY = "SendMsgToOperActivity_SAVE_PHOTO_KEY";
    private DBManager dbManager;
    private String accessToken;

    private CameraLauncher cameraLauncher;
    private ImageGalleryLauncher imageGalleryLauncher;
    private AppCompatButton sendMsgButton;
    private NetworkUtils.InternetConnectivityMonitor internetConnectivityMonitor;
    private ImageView attachmentImageView;
    /**
     * Null means no attachment. It is set by a successful camera or gallery result and reset to
     * null after a successful send.
     */
    private ImageAttachmentGetter imageAttachmentGetter= null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_msg_to_operator);

        dbManager = DBManager.getInstance(this);

        Intent startingIntent = getIntent();
        // -1 stands for a missing TYPE_OF_MESSAGE extra and also covers a null starting intent.
        int messageType = -1;
        if (startingIntent != null) {
            messageType = startingIntent.getIntExtra("TYPE_OF_MESSAGE", -1);
        }
        if (messageType == - 1) {
            Log.e(LOG_TAG, "Errore: SendMsgToOperatorActivity non ha l'intent extra TYPE_OF_MESSAGE");
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            finish();
        }

        SharedPreferences sharedPreferences = getSharedPreferences("myPreferences", MODE_PRIVATE);

        // Read once here. Every send reuses this token in its task parameters.
        accessToken = Util.getStoredAccessToken(sharedPreferences);

        // tipi 1 e 2: segnalazione di un guasto
        TextInputLayout titleLabel = findViewById(R.id.send_msg_to_operator_title_edit_container);
        // Every type other than 1 and 2, -1 included, gets the generic message hint.
        if (messageType == 1 ||
                messageType== 2) {
            titleLabel.setHint(R.string.report_failure_to_operator_title_hint);
        } else {
            titleLabel.setHint(R.string.send_msg_to_operator_title_hint);
        }

        attachmentImageView = findViewById(R.id.send_msg_to_operator_chosen_image);
        AppCompatImageView takePictureButton = findViewById(R.id.send_msg_to_operator_use_camera_button);
        AppCompatImageView pickImageButton = findViewById(R.id.send_msg_to_operator_pick_from_gallery_button);
        sendMsgButton = findViewById(R.id.send_msg_to_operator_button);

        // The launcher receives the preferences and key from which onCameraLauncherResult later
        // reads the photo path.
        cameraLauncher = new CameraLauncher(this, sharedPreferences, SHARED_PREF_SEND_MSG_SAVE_PHOTO_KEY);
        takePictureButton.setOnClickListener(v-> {
            cameraLauncher.safelyLaunchCameraIntent();
        });

        imageGalleryLauncher = new ImageGalleryLauncher(this);
        pickImageButton.setOnClickListener(v-> {
            imageGalleryLauncher.safelyLaunchGetImageIntent();
        });

        // This listener is removed while a send is in flight, and the task callbacks install a
        // fresh one.
        sendMsgButton.setOnClickListener(new ButtonSendMsgToOperatorListener());

        // Used only by the send button listener, to refuse sending while offline.
        internetConnectivityMonitor = new NetworkUtils.InternetConnectivityMonitor(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // chiudere l'activity se la lista di wallets è vuota
        if (dbManager.getAllWallets().size()==0) {
            // Checked on every start, not only at creation. The activity closes only when the user
            // confirms the dialog.
            showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok),
                    (dialog, which) -> finish());
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the database before super.onDestroy, pairing with getInstance in onCreate.
        dbManager.closeDB(this);
        super.onDestroy();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Two separate checks against the StartActivityForResultsCode values. Any other request
        // code is ignored after the super call.
        if (requestCode ==  StartActivityForResultsCode.TAKE_PHOTO_FROM_CAMERA.getCode()) {
            onCameraLauncherResult(resultCode, data);
        }

        if (requestCode ==  StartActivityForResultsCode.PICK_IMAGE.getCode()) {
            onGalleryLauncherResult(resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(LOG_TAG, "onRequestPermissionsResult: requestCode: " + requestCode + ", permission " + Arrays.toString(permissions)+ ", grantResult" + Arrays.toString(grantResults));
        // Only request codes 4 and 5 are dispatched. Any other code is just logged above.
        switch (requestCode) {
            case 4:  // permessi per la fotocamera
                onCameraLauncherRequestPermissionsResult(permissions, grantResults);
                break;

            case 5:  // permessi per la galleria
                onGalleryLauncherRequestPermissionsResult(permissions, grantResults);
                break;

        }
    }

    // --- validazione dati e metodo per fare partire l'invio del messaggio ---
    private void validateFieldsAndSendMsgForWallet(int messageWalletId) {
        // Repeats the field checks done by the button listener because sendMsgForWallet also
        // reaches this method directly. An empty field gets focus and keyboard, and the method
        // returns before the button is detached.
        EditText titleEditText = findViewById(R.id.send_msg_to_operator_title_edit_text);
        String title = titleEditText.getText().toString().trim();
        if (title.isEmpty()) {
            FormUtil.showSoftKeyboard(titleEditText, this);  //mostra tastiera con focus
            return;
        }

        EditText bodyEditText = findViewById(R.id.send_msg_to_operator_body_edit_text);
        String body = bodyEditText.getText().toString().trim();
        if (body.isEmpty()) {
            FormUtil.showSoftKeyboard(bodyEditText, this);  //mostra tastiera con focus
            return;
        }

        // Detaching blocks a second send while the task runs. Each task callback reattaches a new
        // listener, except the 400/401 path, which leaves the screen through Util.
        sendMsgButton.setOnClickListener(null);

        // Stays empty when there is no attachment or encoding fails. In the failure case the
        // message is still sent, with an empty attachment, after a toast.
        String encodedPhotoString  = "";
        if (imageAttachmentGetter != null) {
            encodedPhotoString = imageAttachmentGetter.getEncodedBitmapAttachment();
            if (encodedPhotoString == null) {
                ToastManager.showCenteredCustomToast(R.string.send_msg_image_attaching_failed, this);
                encodedPhotoString = "";
            }
        }

        // Re-read from the starting intent rather than kept from onCreate, so a missing extra
        // yields -1 here too.
        int messageType = getIntent().getIntExtra("TYPE_OF_MESSAGE", -1);

        showProgressDialog(getString(R.string.getBToken));
        // The parameters capture the values at this moment. Later edits to the form do not change
        // this request.
        SendMsgToOperatorTaskParameters parameters = new SendMsgToOperatorTaskParameters(accessToken, title, body, encodedPhotoString, messageWalletId, messageType);
        // Posting to the main looper starts the task only after the current click handling has
        // returned.
        Handler myHandler = new Handler(Looper.getMainLooper());
        myHandler.post(()->{
            new SendMsgToOperatorTask(this).
                    execute(parameters);
        });
    }


    // --- MsgToOperatorSender-related methods ---
    @Override
    public void sendMsgForWallet(int messageWalletId) {
        // Public entry point from MsgToOperatorSender. It goes through the same validation as the
        // button path before sending for the given wallet id.
        validateFieldsAndSendMsgForWallet(messageWalletId);
    }

    @Override
    public void taskFailedWithException(Exception exception) {
        Log.e(LOG_TAG, "Errore: SendMsgToOperatorTask fallito con eccezione" + exception.getMessage());
        // The progress dialog shown before the task started is hidden on every callback path.
        hideProgressDialog();
        ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
        sendMsgButton.setOnClickListener(new ButtonSendMsgToOperatorListener());
    }

    @Override
    public void connectionFailedWithHttpStatusCode(int statusCode) {
        Log.i(LOG_TAG, "SendMsgToOperatorTask fallito con http status code" + statusCode);
        hideProgressDialog();

        // 400 and 401 both hand over to Util.showAlertFor401DeleteTokenAndExit and return without
        // reattaching the listener. 500 and 409 show a toast. Any other code falls through to
        // reattaching with no message.
        switch(statusCode) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
                return;

            case HttpURLConnection.HTTP_INTERNAL_ERROR:
            case HttpURLConnection.HTTP_CONFLICT:
                ToastManager.showCenteredCustomToast(getString(R.string.internalServerError), this);
        }

        sendMsgButton.setOnClickListener(new ButtonSendMsgToOperatorListener());
    }

    @Override
    public void msgToTheOperatorTaskCompleted() {
        Log.i(LOG_TAG, "SendMsgToOperatorTask eseguito con successo");

        // Success resets the whole form: a toast, the placeholder image, empty fields and no
        // attachment, so the next message starts clean.
        hideProgressDialog();
        ToastManager.showCenteredCustomToast(getString(R.string.send_msg_to_operator_success), this);
        attachmentImageView.setImageResource(R.drawable.ic_send_msg_attach);

        EditText titleEditText = findViewById(R.id.send_msg_to_operator_title_edit_text);
        titleEditText.setText("");
        EditText bodyEditText = findViewById(R.id.send_msg_to_operator_body_edit_text);
        bodyEditText.setText("");
        imageAttachmentGetter = null;
        sendMsgButton.setOnClickListener(new ButtonSendMsgToOperatorListener());
    }


    // --- CameraLauncherClientActivity-related methods ---
    @Override
    public void onCameraLauncherRequestPermissionsResult(String[] permissions, int[] grantResults) {
        // The outcome values 1 to 4 are mapped by PermissionsUtil. Any other value does nothing.
        int permissionStatus =  PermissionsUtil.permissionRequestOutcome(this, permissions, grantResults);
        switch(permissionStatus) {
            case 1:  // permessi concessi
                cameraLauncher.safelyLaunchCameraIntent();
                break;

            case 2:  // permessi negati
                String messageDeniedPermissions=PermissionsUtil.createPermissionsDeniedMessage(this, permissions, grantResults);
                // A null listener leaves the user on this screen after OK, so they can try again.
                showAlertDialog(messageDeniedPermissions, getString(android.R.string.ok), null);
                break;

            case 3:  // permessi negati in modo permanente
                String messageStronglyDeniedPermissions=PermissionsUtil.createPermissionsStronglyDeniedMessage(this, permissions, grantResults);
                // On OK this dialog closes the whole activity through
                // StronglyDeniedPermissionsListener.
                showAlertDialog(messageStronglyDeniedPermissions, getString(android.R.string.ok),
                        new StronglyDeniedPermissionsListener());
                break;

            case 4:  // richiesta annullata
                Log.w(LOG_TAG,"PERMISSIONS_CANCELED");
                // A cancelled request launches the camera again instead of giving up.
                cameraLauncher.safelyLaunchCameraIntent();
                break;
        }
    }

    @Override
    public void onCameraLauncherResult(int resultCode, Intent data) {
        SharedPreferences sharedPreferences = getApplicationContext().
                getSharedPreferences("myPreferences", MODE_PRIVATE);
        // The path comes from the same preference key handed to CameraLauncher. A missing or empty
        // path makes the whole result, cancellations included, a no-op.
        String cameraPhotoPath = sharedPreferences.getString(SHARED_PREF_SEND_MSG_SAVE_PHOTO_KEY, null);
        if (TextUtils.isEmpty(cameraPhotoPath)) {
            return;
        }

        switch(resultCode) {
            // Only RESULT_OK and RESULT_CANCELED are handled. Any other result code leaves both
            // the file and the current attachment as they were.
            case RESULT_OK:
                Log.v(LOG_TAG, "Pic taken from camera");
                // The photo is added to the gallery and previewed, but it is decoded and encoded
                // only later, when a message is sent.
                ImagesUtil.androidGalleryAddPic(this, cameraPhotoPath);
                ImagesUtil.updateImageView(cameraPhotoPath, attachmentImageView);
                imageAttachmentGetter = new ImageAttachmentGetter(cameraPhotoPath);
                break;

            case RESULT_CANCELED:
                // Removes the file that was prepared for a photo the user did not take.
                deleteUnusedFileOnResultCanceled(cameraPhotoPath);
                break;
        }
    }

    @Override
    public void deleteUnusedFileOnResultCanceled(String photoFilePath) {
        cameraLauncher.deleteFileOnPath(photoFilePath);
    }

    @Override
    public void noCameraAvailable() {
        ToastManager.showCenteredCustomToast(R.string.no_camera_available, this);
    }


    // --- GalleryLauncherClientActivity-related methods ---
    @Override
    public void onGalleryLauncherRequestPermissionsResult(String[] permissions, int[] grantResults) {
        // Same outcome mapping as the camera case, but a grant or a cancellation reopens the
        // gallery picker.
        int permissionStatus =  PermissionsUtil.permissionRequestOutcome(this, permissions, grantResults);
        switch(permissionStatus) {
            case 1:  // permessi concessi
                imageGalleryLauncher.safelyLaunchGetImageIntent();
                break;

            case 2:  // permessi negati
                String messageDeniedPermissions=PermissionsUtil.createPermissionsDeniedMessage(this, permissions, grantResults);
                showAlertDialog(messageDeniedPermissions, getString(android.R.string.ok), null);
                break;

            case 3:  // permessi negati in modo permanente
                String messageStronglyDeniedPermissions=PermissionsUtil.createPermissionsStronglyDeniedMessage(this, permissions, grantResults);
                showAlertDialog(messageStronglyDeniedPermissions, getString(android.R.string.ok),
                        new StronglyDeniedPermissionsListener());
                break;

            case 4:  // richiesta annullata
                // request image pick from gallery again
                Log.w(LOG_TAG,"PERMISSIONS_CANCELED");
                imageGalleryLauncher.safelyLaunchGetImageIntent();
                break;
        }
    }

    @Override
    public void onGalleryLauncherResult(int resultCode, Intent data) {
        // Non-OK results are ignored, so a previously chosen attachment is kept.
        if (resultCode == RESULT_OK) {
            Log.d(LOG_TAG, "Pic selected from gallery");
            // data can be null for some pickers even when the result is RESULT_OK; then, as with a
            // null Uri, the result is ignored.
            Uri selectedImage = data != null ? data.getData() : null;
            if (selectedImage == null) {
                return;
            }
            ImagesUtil.updateImageView(getContentResolver(), selectedImage, attachmentImageView);
            // Only the content Uri is stored. The bitmap is read through the content resolver at
            // send time.
            imageAttachmentGetter = new ImageAttachmentGetter(selectedImage);
        }
    }


    // --- my methods ---
    private class StronglyDeniedPermissionsListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            finish();
        }
    }


    private class ButtonSendMsgToOperatorListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Connectivity is checked before the fields, so an offline tap never focuses an empty
            // field.
            if (!internetConnectivityMonitor.phoneIsConnectedToInternet()) {
                ToastManager.showCenteredCustomToast(R.string.no_networks_available, SendMsgToOperatorActivity.this);
                return;
            }

            // titolo e messaggio obbligatori
            EditText titleEditText = findViewById(R.id.send_msg_to_operator_title_edit_text);
            String title = titleEditText.getText().toString().trim();
            if (title.isEmpty()) {
                FormUtil.showSoftKeyboard(titleEditText, SendMsgToOperatorActivity.this);  //mostra tastiera con focus
                return;
            }

            EditText bodyEditText = findViewById(R.id.send_msg_to_operator_body_edit_text);
            String body= bodyEditText.getText().toString().trim();
            if (body.isEmpty()) {
                FormUtil.showSoftKeyboard(bodyEditText, SendMsgToOperatorActivity.this);  //mostra tastiera con focus
                return;
            }

            //prosegui
            List<Wallet> walletList = dbManager.getAllWallets();
            // Only one or two wallets lead to a send. Zero, three or more wallets make the click
            // do nothing; the zero case is caught by the dialog in onStart.
            switch (walletList.size()) {
                case 1:
                    validateFieldsAndSendMsgForWallet(walletList.get(0).getId());
                    break;

                case 2:
                    manageTwoWalletCase(walletList.get(0), walletList.get(1));
                    break;
            }
        }

        // con due wallet dello stesso merchant si invia subito, altrimenti l'utente sceglie l'operatore
        private void manageTwoWalletCase(Wallet contextualWallet, Wallet otherWallet) {
            // Merchant ids are compared with equals. When they match, the first wallet in the list
            // is used; for example, wallets 7 and 9 of the same merchant send for id 7.
            if (contextualWallet.getMerchantId().equals(otherWallet.getMerchantId())) {
                // stesso merchant: si invia per la prima wallet
                validateFieldsAndSendMsgForWallet(contextualWallet.getId());
                return;
            }

            // se le due wallet hanno merchantId diversi
            OperatorChoiceFragment operatorChoiceFragment = new OperatorChoiceFragment();
            Bundle args = new Bundle();

            // The id and name arrays are parallel: index 0 belongs to the first wallet and index 1
            // to the second.
            int[] selectableWalletsIdsForDialogContext = new int[] {contextualWallet.getId(),
                    otherWallet.getId()};
            args.putIntArray("SEND_MSG_SELECTABLE_WALLETS_IDS",
                    selectableWalletsIdsForDialogContext);
            String[] selectableOperatorsStringsForDialogContext = new String[] {contextualWallet.getName(),
                    otherWallet.getName()};
            args.putStringArray("SEND_MSG_SELECTABLE_OPERATORS_NAMES_STRINGS",
                    selectableOperatorsStringsForDialogContext);
            operatorChoiceFragment.setArguments(args);

            // Nothing is sent here. A send happens only if sendMsgForWallet is later called with
            // one of the offered ids.
            operatorChoiceFragment.show(getSupportFragmentManager(), "walletChoiceDialog");
        }
    }

    /**
     * Holds exactly one image source, a camera file path or a gallery content Uri, with the other
     * left null. Decoding is deferred until getEncodedBitmapAttachment is called.
     */
    private class ImageAttachmentGetter {
        /**
         * Passed as the size limit to both ImagesUtil bitmap loaders.
         */
        private static final int DEFAULT_MAX_SIZE=1024;
        private final String cameraPhotoPath;
        private final Uri galleryPhotoContentUri;

        ImageAttachmentGetter(String photoPath) {
            cameraPhotoPath = photoPath;
            galleryPhotoContentUri = null;
        }

        ImageAttachmentGetter(Uri photoContentUri) {
            cameraPhotoPath = null;
            galleryPhotoContentUri = photoContentUri;
        }

        /**
         * Picks the source by checking whether cameraPhotoPath is null. It returns null when no
         * bitmap could be loaded, which the caller turns into a toast and an empty attachment.
         */
        String getEncodedBitmapAttachment() {
            Bitmap newBitmap = null;
            if (cameraPhotoPath != null) {
                newBitmap = ImagesUtil.getRotatedBitmapFromImagePath(cameraPhotoPath, DEFAULT_MAX_SIZE);
            } else{
                newBitmap = ImagesUtil.getRotatedBitmapFromContentUri(getContentResolver(),
                        galleryPhotoContentUri, DEFAULT_MAX_SIZE);
            }

            if (newBitmap == null) {
                return null;
            }

            return ImagesUtil.compressAndEncodeBitmapToBase64String(newBitmap);
        }
    }
}
