/*
 * Scans a QR or Data Matrix code with the back camera and carries out the operation it encodes for
 * the wallet named by the intent's accountId extra. Camera frames feed a barcode detector whose
 * processor acts only on the first detection, decodes it with QRCodeUtil and asks the user to
 * confirm either a recharge or a policy activation. Confirmed operations run as QrCodeRechargeTask
 * or ActivatePolicyMaskTask. Their outcomes come back as broadcasts to a receiver that closes the
 * activity, or, for a policy response body, as a call to activatePolicyMaskTaskSucceeded. The
 * receiver lives between onStart and onStop.
 */
package it.garnotix.myapplication.qrcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.gson.JsonSyntaxException;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.ActivatePolicyMaskDTO;
import it.garnotix.myapplication.dto.ActivatePolicyMaskResponseDTO;
import it.garnotix.myapplication.dto.RechargeQrCodeDTO;
import it.garnotix.myapplication.dto.ValidQrCodeDTO;
import it.garnotix.myapplication.util.PermissionsUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

public class QrCodeActivity extends ActivityWithDialogs {

    private static final String LOG_TAG = "QrCodeActivity";

    /**
     * Loaded in onCreate; if it is missing, the activity finishes before any other member reads
     * it.
     */
    private Wallet currentWallet;
    /**
     * Read once in onCreate and reused for the recharge request; the policy request reads the
     * token again through its own parameters.
     */
    private String accessToken;
    private SharedPreferences preferences;
    /**
     * Guards registerReceiver and unregisterReceiver so repeated onStart or onStop calls do not
     * register twice or unregister a receiver that is not registered.
     */
    private boolean isSetReceiver;
    /**
     * Shared singleton instance; this activity closes it in onDestroy.
     */
    private DBManager dbManager;

    private SurfaceView cameraView;
    private AppCompatTextView qrCodeInfo;

    private CameraSource cameraSource;
    private BarcodeDetector barcodeDetector;
    // Set by the first code found (or by pending transactions); later detections are ignored.
    private volatile boolean detectionsIgnored;
    /**
     * Kept in a field rather than created in onStart, so each onStart passes the same object to
     * the holder.
     */
    private final SurfaceHolder.Callback startCameraCallback = new StartCameraOnSurfaceCreatedCallback();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_qr_code);

        dbManager = DBManager.getInstance(this);

        // Defaults to 0 when the extra is absent; findWalletById then decides whether that id
        // exists.
        int walletId = getIntent().getIntExtra("accountId", 0);
        currentWallet = dbManager.findWalletById(walletId);
        if(currentWallet == null) {
            Log.e(LOG_TAG, String.format("Error: wallet with id %d is null", walletId));
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            // Finishing inside onCreate skips onStart and onStop, so only onDestroy runs
            // afterwards, with cameraSource still null.
            finish();
            return;
        }

        preferences = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        accessToken = Util.getStoredAccessToken(preferences);
        qrCodeInfo = findViewById(R.id.activity_qr_code_info_text);

        cameraView = findViewById(R.id.activity_qr_code_camera_view);

        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        defaultDisplay .getMetrics(outMetrics);

        int screenWidth = outMetrics.widthPixels;
        int screenHeight= outMetrics.heightPixels;

        getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // Only QR and Data Matrix formats are requested from the detector.
        barcodeDetector = new BarcodeDetector.Builder(getApplicationContext())
                .setBarcodeFormats(Barcode.QR_CODE | Barcode.DATA_MATRIX)
                .build();
        // The detector is passed in, so every camera frame goes to it and on to the processor
        // installed in onStart.
        cameraSource = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setAutoFocusEnabled(true)
                .setRequestedFps(35.0f)
                .build();

        // Multiplying before dividing keeps the two-thirds exact to the pixel: a 1080x1920 screen
        // gives a 720x1280 view.
        cameraView.getLayoutParams().width=2*screenWidth/3;
        cameraView.getLayoutParams().height=2*screenHeight/3;

        // Pending transactions block scanning: codes in view are ignored and the dialog closes the
        // activity.
        if(dbManager.containsTransactions()) {
            // Set before onStart installs the processor, so even the first frame with a code is
            // dropped.
            detectionsIgnored = true;
            showAlertDialog(
                    getString(R.string.pending_transactions_message),
                    getString(android.R.string.ok),
                    (dialog, which) -> QrCodeActivity.this.finish());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered before the permission check, so the finish path below still leaves a receiver
        // that onStop unregisters.
        safelyRegisterBroadcastReceiver();
        // Without the camera permissions the activity closes before any surface callback or
        // processor is installed.
        if(!PermissionsUtil.hasPermissions(this, PermissionsUtil.QR_CODE_ACTIVITY_PERMISSIONS)) {
            finish();
            return;
        }
        // The camera starts only when the surface exists; starting it earlier would fail on a
        // missing surface. The holder keeps one callback however often this runs.
        cameraView.getHolder().addCallback(startCameraCallback);
        // Each onStart installs a fresh processor, but all of them read the shared
        // detectionsIgnored flag, so a code already handled stays handled.
        barcodeDetector.setProcessor(new MyBarcodeProcessor());
    }

    @Override
    protected void onStop() {
        // Stops frames but keeps the camera source for a later onStart; resources are released
        // only in onDestroy.
        cameraSource.stop();
        safelyUnregisterBroadcastReceiver();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // cameraSource is still null when onCreate finished early on a missing wallet, so release
        // is skipped in that case.
        if (cameraSource != null) {
            cameraSource.release();
            barcodeDetector.release();
        }
        dbManager.closeDB(this);
        super.onDestroy();
    }

    private void safelyRegisterBroadcastReceiver() {
        if(!isSetReceiver) {
            this.registerReceiver(mReceiver, getIntentFilter());
            this.isSetReceiver = true;
        }
    }

    private void safelyUnregisterBroadcastReceiver() {
        if(isSetReceiver) {
            this.unregisterReceiver(mReceiver);
            this.isSetReceiver = false;
        }
    }

    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("qrCodeOk");
        intentFilter.addAction("QR_CODE_TASK_STATUS_400_401");
        intentFilter.addAction("QR_CODE_TASK_STATUS_409");
        intentFilter.addAction("QR_CODE_TASK_STATUS_500");
        intentFilter.addAction("QR_CODE_TASK_STATUS_UNEXPECTED");
        return intentFilter;
    }

    /**
     * Every action in the filter, success or any failure, ends the same way: the progress dialog
     * is hidden and the activity closes.
     */
    private class QrCodeActivityBrReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            QrCodeActivity.this.hideProgressDialog();
            QrCodeActivity.this.finish();
        }
    }

    private final BroadcastReceiver mReceiver = new QrCodeActivityBrReceiver();

    private void stopQrCodeDetectionAndExecuteOperation(SparseArray<Barcode> qrcodes) {
        // UI work and the camera stop are posted to the main looper rather than run inline, since
        // this runs from the detector's processor callback.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(() -> {
            qrCodeInfo.setText(getString(R.string.qr_code_found));
            showProgressDialog();
            cameraSource.stop();
        });

        // When several codes are in view, only the first entry is used; displayValue holds the
        // decoded text.
        String qrCodeScanRecord = qrcodes.valueAt(0).displayValue;
        ValidQrCodeDTO qrCodeDTO;

        try {
            qrCodeDTO = QRCodeUtil.decodeScanRecord(qrCodeScanRecord);
        } catch (JsonSyntaxException | QRCodeUtil.InvalidQrCodeException e) {
            handler.post(QrCodeActivity.this::hideProgressDialog);
            // Malformed JSON and an unrecognised payload end in the same dialog, whose OK button
            // closes the activity.
            showAlertDialog(
                    String.format(getString(R.string.qrCodeUnknown), getString(R.string.app_name).toUpperCase()),
                    getString(android.R.string.ok),
                    (dialog, which) -> finish());
            return;
        }

        // There is no final else, because decodeScanRecord returns only these two types or throws.
        if(qrCodeDTO instanceof RechargeQrCodeDTO) {
            rechargeQrCode((RechargeQrCodeDTO) qrCodeDTO);
        } else if(qrCodeDTO instanceof ActivatePolicyMaskDTO) {
            activatePolicyMask((ActivatePolicyMaskDTO) qrCodeDTO);
        }
    }

    private void activatePolicyMask(ActivatePolicyMaskDTO activatePolicyMaskDTO) {
        // The friendly name fills the confirmation message; OK starts the activation through the
        // listener, and cancel closes the activity.
        showAlertDialog(
                getString(R.string.qr_code_policy_mask_confirmation, activatePolicyMaskDTO.getFriendlyName()),
                getString(android.R.string.ok),
                getString(android.R.string.cancel),
                new ActivatePolicyMaskListener(activatePolicyMaskDTO),
                (dialog, which) -> QrCodeActivity.this.finish());
    }

    /**
     * Holds the decoded payload so the click can send its policy mask together with the current
     * wallet id.
     */
    private class ActivatePolicyMaskListener implements DialogInterface.OnClickListener {

        private final ActivatePolicyMaskDTO activatePolicyMaskDTO;

        ActivatePolicyMaskListener(ActivatePolicyMaskDTO activatePolicyMaskDTO) {
            this.activatePolicyMaskDTO = activatePolicyMaskDTO;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            SharedPreferences preferences = QrCodeActivity.this.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
            // The task is started on the UI thread; its outcome comes back through
            // ActivatePolicyMaskTask.onPostExecute, either to activatePolicyMaskTaskSucceeded or
            // as a broadcast.
            QrCodeActivity.this.runOnUiThread(() -> new ActivatePolicyMaskTask(QrCodeActivity.this).execute(
                    new ActivatePolicyMaskTaskParameters(
                            preferences,
                            activatePolicyMaskDTO.getPolicyMask(),
                            currentWallet.getId()
                    )
            ));
        }
    }

    private void rechargeQrCode(RechargeQrCodeDTO rechargeQrCodeDTO) {
        Handler handler = new Handler(Looper.getMainLooper());

        String qrCodeUUID = rechargeQrCodeDTO.getUuid();
        String mobileUUID = Util.getStoredMobileUid(preferences);
        int qrCodeAmount = rechargeQrCodeDTO.getAmount();
        // Formats the integer amount using the wallet's decimal places and currency, for display
        // in the confirmation only; the request itself sends just the uuid.
        String amountToPrint = Util.formatToStringAmount(qrCodeAmount, currentWallet.getDecimalPlaces(), currentWallet.getCurrency());

        showAlertDialog(
                String.format(getString(R.string.qrCodeConfirm), amountToPrint, currentWallet.getId()),
                getString(android.R.string.ok),
                getString(android.R.string.cancel),
                (dialog, which) -> {
                    // OK dismisses the dialog, shows a recharge progress message and posts the
                    // task; cancel closes the activity without any request.
                    dialog.dismiss();
                    showProgressDialog(getString(R.string.qrCodeRecharge));
                    // The int amount widens to the task's long field, so the success broadcast can
                    // carry it as SELECTED_QR_CODE_AMOUNT.
                    handler.post(() -> new QrCodeRechargeTask(QrCodeActivity.this, qrCodeAmount).execute(
                            new QrCodeRechargeTaskParameters(accessToken, qrCodeUUID, mobileUUID, currentWallet.getId())
                    ));
                    },
                (dialog, which) -> QrCodeActivity.this.finish()
        );
    }

    /**
     * Ties the camera to the surface lifecycle: it starts when the surface exists and stops when
     * the surface goes away.
     */
    private class StartCameraOnSurfaceCreatedCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            QrCodeActivity.this.safelyStartCameraSource();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) { QrCodeActivity.this.cameraSource.stop(); }
    }

    private void safelyStartCameraSource() {
        // Any failure of start, such as an IOException, shows a generic error whose OK button
        // closes the activity.
        try {
            cameraSource.start(cameraView.getHolder());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: eccezione in cameraSource.start(): " + e.getMessage());
            showAlertDialog(
                    getString(R.string.unexpected_error),
                    getString(android.R.string.ok),
                    (dialog, which) -> finish());
        }
    }

    private class MyBarcodeProcessor implements Detector.Processor<Barcode> {

        @Override
        public void release() {}

        @Override
        public void receiveDetections(Detector.Detections<Barcode> detections) {
            final SparseArray<Barcode> barcodes = detections.getDetectedItems();
            // The flag is set before handling, so frames arriving later are dropped by this check.
            if(barcodes.size() != 0 && !detectionsIgnored) {
                detectionsIgnored = true;
                stopQrCodeDetectionAndExecuteOperation(barcodes);
            }
        }
    }

    /**
     * Called by ActivatePolicyMaskTask when a response body arrived; the server's status string in
     * that body decides success or failure.
     */
    public void activatePolicyMaskTaskSucceeded(ActivatePolicyMaskResponseDTO activatePolicyMaskTaskResult) {
        hideProgressDialog();
        int result;

        // Handled before the switch because a Java switch on a null String throws
        // NullPointerException.
        if(activatePolicyMaskTaskResult.getStatus() == null) {
            Log.e(LOG_TAG, "Errore: ActivatePolicyMaskTask ritorna status = null");
            showAlertDialog(
                    getString(R.string.qr_code_policy_mask_failed),
                    getString(android.R.string.ok),
                    (dialog, which) -> QrCodeActivity.this.finish());
            return;
        }

        // Maps each status to a code, for example EXPIRED_CODE to 2; codes 3 to 6 and unknown
        // statuses (-1) share the default branch below.
        switch (activatePolicyMaskTaskResult.getStatus()) {
            case "OK":
                result = 0;
                break;
            case "INVALID_MERCHANT":
                result = 1;
                break;
            case "INVALID_LOCATION_CODE":
                result = 6;
                break;
            case "EXPIRED_CODE":
                result = 2;
                break;
            case "INVALID_GROUP":
                result = 3;
                break;
            case "INVALID_CODE":
                result = 4;
                break;
            case "INVALID_MACHINE":
                result = 5;
                break;
            default:
                result = -1;
        }

        switch (result) {
            case 0:
                // Success needs both device packets; if either is missing, the failure dialog is
                // shown and nothing is stored.
                if(activatePolicyMaskTaskResult.getDevicePacketV1() == null || activatePolicyMaskTaskResult.getDevicePacketV2() == null) {
                    Log.e(LOG_TAG, "Errore: ActivatePolicyMaskTask ritorna status = OK ma devicePacket = null");
                    showAlertDialog(
                            getString(R.string.qr_code_policy_mask_failed),
                            getString(android.R.string.ok),
                            (dialog, which) -> QrCodeActivity.this.finish());
                    return;
                }

                // Passes the current balance unchanged alongside the two new packets for this
                // wallet id.
                dbManager.refreshWallet(currentWallet.getId(),
                        activatePolicyMaskTaskResult.getDevicePacketV1(),
                        activatePolicyMaskTaskResult.getDevicePacketV2(),
                        currentWallet.getBalance());
                showAlertDialog(
                        getString(R.string.qr_code_policy_mask_success),
                        getString(android.R.string.ok),
                        (dialog, which) -> QrCodeActivity.this.finish());
                break;
            case 1:
                // The merchant and expiry failures have their own messages; INVALID_GROUP, for
                // example, gives 3 and takes the generic failure dialog.
                Log.e(LOG_TAG, String.format("Errore: ActivatePolicyMaskTask fallisce con status = %s su currentWallet %d", activatePolicyMaskTaskResult.getStatus(), currentWallet.getId()));
                showAlertDialog(
                        getString(R.string.wrong_merchant),
                        getString(android.R.string.ok),
                        (dialog, which) -> QrCodeActivity.this.finish());
                break;
            case 2:
                Log.e(LOG_TAG, String.format("Errore: ActivatePolicyMaskTask fallisce con status = %s su currentWallet %d", activatePolicyMaskTaskResult.getStatus(), currentWallet.getId()));
                showAlertDialog(
                        getString(R.string.qr_code_policy_mask_expired),
                        getString(android.R.string.ok),
                        (dialog, which) -> QrCodeActivity.this.finish());
                break;
            default:
                Log.e(LOG_TAG, String.format("Errore: ActivatePolicyMaskTask fallisce con status = %s su currentWallet %d", activatePolicyMaskTaskResult.getStatus(), currentWallet.getId()));
                showAlertDialog(
                        getString(R.string.qr_code_policy_mask_failed),
                        getString(android.R.string.ok),
                        (dialog, which) -> QrCodeActivity.this.finish());
        }
    }
}
