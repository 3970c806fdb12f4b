/*
 * Main screen of a wallet app that pays vending machines over Bluetooth LE. It shows the stored
 * wallets, scans for nearby machines and runs a session in which each packet a machine returns
 * becomes a stored transaction with a recomputed balance. Startup follows a fixed order: onStart
 * checks permissions and queues a sync through sendPackets, and only when that queue ends, fails
 * or finds no network does continueOnStartOperations bind the BLE channel, draw the wallets and
 * open the device list whose grids start the scan. Channel and task callbacks are posted to the UI
 * thread and update the DBManager database, SharedPreferences flags and dialogs. NFC machines are
 * reached by reading a tag in onNewIntent and then connecting over BLE to the machine it names.
 */
package it.garnotix.myapplication;

import android.app.PendingIntent;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.util.Strings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import it.garnotix.ble.core.BLEChannel;
import it.garnotix.ble.core.BLEChannelListener;
import it.garnotix.ble.core.access_packet.AccessPacketParser;
import it.garnotix.ble.core.access_packet.AccessPacketParserBuilder;
import it.garnotix.ble.core.access_packet.AccessPacketType;
import it.garnotix.ble.core.access_packet.AccessPacketsSet;
import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.ble.core.advertisement.AdvertisementParser;
import it.garnotix.ble.core.connection.BLEConnectionService;
import it.garnotix.ble.core.device.Device;
import it.garnotix.ble.core.device.DeviceManager;
import it.garnotix.ble.core.util.ConstantsBLE;
import it.garnotix.myapplication.activation.UserActivationTask;
import it.garnotix.myapplication.activation.UserActivationTaskParameters;
import it.garnotix.myapplication.activation.UserActivationTaskResponder;
import it.garnotix.myapplication.adapter.DeviceAdapter;
import it.garnotix.myapplication.adapter.DeviceInfoAdapter;
import it.garnotix.myapplication.adapter.SidebarAdapter;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.ActivationResponseWithRechargeListDTO;
import it.garnotix.myapplication.dto.DeleteAccountResponseDTO;
import it.garnotix.myapplication.dto.LogoutResponseDTO;
import it.garnotix.myapplication.dto.LoyaltyPointsResponseDTO;
import it.garnotix.myapplication.dto.NfcCredentials;
import it.garnotix.myapplication.dto.ReadTagDTO;
import it.garnotix.myapplication.dto.RechargeResponse;
import it.garnotix.myapplication.dto.SatispayGetNewPacketResponseDTO;
import it.garnotix.myapplication.dto.StripeUpdateWalletResponseDTO;
import it.garnotix.myapplication.dto.TransactionsResponseWithRechargeListDTO;
import it.garnotix.myapplication.dto.WalletInfo;
import it.garnotix.myapplication.firebase.FirebaseBroadcastReceiver;
import it.garnotix.myapplication.firebase.FirebaseUtil;
import it.garnotix.myapplication.fragment.BLEConnectionFragment;
import it.garnotix.myapplication.fragment.BLEConnectionFragmentBuilder;
import it.garnotix.myapplication.fragment.ConnectionFragmentListener;
import it.garnotix.myapplication.fragment.DevicesFragment;
import it.garnotix.myapplication.fragment.NfcScanFragment;
import it.garnotix.myapplication.info.DisclaimerActivity;
import it.garnotix.myapplication.login.LoginActivity;
import it.garnotix.myapplication.login.LogoutTaskResponder;
import it.garnotix.myapplication.machine_info.MachineInfoActivity;
import it.garnotix.myapplication.main_activity.ConnectionStartingScanListener;
import it.garnotix.myapplication.main_activity.DummyStopScanListener;
import it.garnotix.myapplication.main_activity.MDBUtil;
import it.garnotix.myapplication.main_activity.MainActivityUtil;
import it.garnotix.myapplication.main_activity.StopScanListener;
import it.garnotix.myapplication.main_activity.WalletViewData;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.nfc.NTAG213_Commands;
import it.garnotix.myapplication.nfc.NfcUI;
import it.garnotix.myapplication.nfc.NfcUtils;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.profile.DeleteAccountTask;
import it.garnotix.myapplication.profile.DeleteAccountTaskParameters;
import it.garnotix.myapplication.profile.DeleteAccountTaskResponder;
import it.garnotix.myapplication.profile.ProfileActivity;
import it.garnotix.myapplication.satispay.SatispayGetNewPacketTaskParameters;
import it.garnotix.myapplication.send_msg_to_operator.ChooseMessageTypeActivity;
import it.garnotix.myapplication.transactions.ForegroundSyncService;
import it.garnotix.myapplication.transactions.MultipleProgressDialogManager;
import it.garnotix.myapplication.transactions.PercentDiscountDeactivationOnBleConnectionFields;
import it.garnotix.myapplication.transactions.SendTransactionsBeforeLogoutFields;
import it.garnotix.myapplication.transactions.SendTransactionsForInvalidPacketFields;
import it.garnotix.myapplication.transactions.SendTransactionsFromMainFields;
import it.garnotix.myapplication.transactions.SendTransactionsFromSyncFields;
import it.garnotix.myapplication.transactions.SendTransactionsManager;
import it.garnotix.myapplication.transactions.SendTransactionsManagerResponder;
import it.garnotix.myapplication.transactions.SendTransactionsTaskAction;
import it.garnotix.myapplication.transactions.SendTransactionsTaskFields;
import it.garnotix.myapplication.transactions.SyncOnAppOpeningFields;
import it.garnotix.myapplication.transactions.TappedBonusNotificationFields;
import it.garnotix.myapplication.transactions.TappedFreeDrinksNotificationFields;
import it.garnotix.myapplication.transactions.TransactionsUtil;
import it.garnotix.myapplication.user_agreement_privacy.AcceptPrivacyPolicyTask;
import it.garnotix.myapplication.user_agreement_privacy.AcceptPrivacyPolicyTaskParameters;
import it.garnotix.myapplication.user_agreement_privacy.AcceptPrivacyPolicyTaskResponder;
import it.garnotix.myapplication.user_agreement_privacy.AcceptUserAgreementAndPrivacyTask;
import it.garnotix.myapplication.user_agreement_privacy.AcceptUserAgreementAndPrivacyTaskParameters;
import it.garnotix.myapplication.user_agreement_privacy.AcceptUserAgreementAndPrivacyTaskResponder;
import it.garnotix.myapplication.user_agreement_privacy.AcceptUserAgreementTask;
import it.garnotix.myapplication.user_agreement_privacy.AcceptUserAgreementTaskParameters;
import it.garnotix.myapplication.user_agreement_privacy.AcceptUserAgreementTaskResponder;
import it.garnotix.myapplication.user_agreement_privacy.PrivacyAcceptanceStatus;
import it.garnotix.myapplication.util.AccessPacketParserWithWalletInfo;
import it.garnotix.myapplication.util.PermissionsUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wallet_choice.WalletChoiceActivity;
import it.garnotix.myapplication.wallet_choice.WalletChoiceUtil;
import it.garnotix.myapplication.wizard.ScreenSlidePagerActivity;
import it.garnotix.myapplication.wizard.WizardType;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.FirebaseNotification;
import it.garnotix.self_db.model.StripePendingTransaction;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements one listener or responder interface per collaborator, so the fragments, the BLE
 * channel and every network task call straight back into this activity. Shared state therefore
 * lives in the fields below and is read and written both by those callbacks and by the lifecycle
 * methods.
 */
public class MainActivity extends ActivityWithDialogs implements SidebarAdapter.OnItemClickListener, DevicesFragment.DevicesFragmentListener, ConnectionFragmentListener, NfcScanFragment.NfcScanFragmentListener, BLEChannelListener, UserActivationTaskResponder, LogoutTaskResponder, SendTransactionsManagerResponder, DeleteAccountTaskResponder, AcceptUserAgreementAndPrivacyTaskResponder, AcceptUserAgreementTaskResponder, AcceptPrivacyPolicyTaskResponder {
    private static final String LOG_TAG = "MainActivity";
    private static final int ACCESS_FINE_LOCATION_REQUEST_CODE = 2;
    private static final int ALL_PERMISSIONS_REQUEST_CODE = 3;
    /**
     * 1024 * 1024 = 1,048,576 bytes. A log file larger than this when the activity is created is
     * deleted before logcat starts writing to it again.
     */
    private static final long LOG_FILE_MAXIMUM_LENGTH_BYTES = 1024 * 1024;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000. Dividing epoch milliseconds by it gives a whole day count
     * since the epoch in UTC, so 90,000,000 ms is day 1. Used to show the update and policy
     * dialogs at most once per day and to measure the remind-later delay.
     */
    private static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;

    private DrawerLayout drawerLayout;
    private DBManager dbManager;
    /**
     * Passed with pendingIntent and mFilters to enableForegroundDispatch when an NFC machine is
     * tapped in the list.
     */
    private String[][] mTechLists;
    private GridView devicesGrid;
    private GridView devicesInfoGrid;
    private AppCompatTextView merchantTextView;
    private AppCompatTextView balanceTextView;
    private AppCompatImageButton leftWalletButton;
    private AppCompatImageButton rightWalletButton;
    private AppCompatTextView nameAndSurnameTextView;
    private SharedPreferences sharedPreferences;
    /**
     * One editor reused by every method and listener for the life of the activity; a put only
     * reaches the preferences file when some later apply() runs on it.
     */
    private SharedPreferences.Editor editor;
    private BroadcastReceiver mainActivityBrReceiver;
    /**
     * Set by showConnectionFragment and cleared by showDevicesFragmentAndStartScanning and
     * disconnectProcess. Back, the options menu and onStop test it to know whether a session
     * screen is shown.
     */
    private BLEConnectionFragment bleConnectionFragment;
    private IntentFilter[] mFilters;
    private BLEChannel bleChannel;
    /**
     * True from the start of a scan until onScanFailed or onScanStopped resets it.
     * onCreateOptionsMenu uses it to restore the spinner, and wallet activation uses it to avoid
     * starting a second scan.
     */
    private boolean isScanning = false;
    private ConstraintLayout notificationsButton;
    private MenuItem menuItemScanRefresh;
    /**
     * Called by onScanStopped before being reset to a dummy. waitStopScanToStartConnection swaps
     * in a listener that carries the pending connection, so that connection begins only after the
     * scanner has stopped.
     */
    private StopScanListener stopScanListener = new DummyStopScanListener();
    private LinearLayout layoutNoDevices;
    /**
     * Owns the progress dialog of transaction queues and of the consent and account-deletion
     * tasks, separate from the inherited showProgressDialog dialog used while connecting and
     * activating.
     */
    private final MultipleProgressDialogManager multipleProgressDialogManager = new MultipleProgressDialogManager();
    /**
     * Display data per wallet, keyed by wallet id. SparseArray keeps keys in ascending order, so
     * index 0 holds the lowest id; updateFreeDrinksBadge and SwapWalletListener read entries by
     * index and handle at most two.
     */
    private final SparseArray<WalletViewData> walletsViewData = new SparseArray<>();
    /**
     * Key into walletsViewData of the wallet on screen. 0 means none chosen yet, and
     * saveAndShowWallets then picks the first key.
     */
    private int currentlyShowingWalletId = 0;
    private BroadcastReceiver firebaseBroadcastReceiver;
    /**
     * Non-null while a transaction queue runs. sendPackets drops any request while it is set, and
     * the queue's terminate and failure callbacks set it back to null.
     */
    private SendTransactionsManager sendTransactionsManager = null;
    private NetworkUtils.InternetConnectivityMonitor internetConnectivityMonitor;
    private final ToastManager toastManager = new ToastManager();
    /**
     * Wallet header. Hidden while a session screen is shown and made visible again by showWallets.
     */
    private ConstraintLayout walletsLayout;
    private PendingIntent pendingIntent;
    private NfcAdapter nfcAdapter;
    private NfcScanFragment nfcScanFragment;
    /**
     * Recorded when an NFC machine is tapped and read in onNewIntent. The tag must carry this
     * merchant id, and the wallet id selects which stored NFC credentials authenticate the tag.
     */
    private int selectedDeviceMerchantId;
    private int selectedDeviceWalletId;
    private BroadcastReceiver wifiSettingsBroadcastReceiver;
    private ContentObserver mobileDataSettingsObserver;
    /**
     * The logcat child process started by writeLogFile. It keeps writing until onDestroy destroys
     * it.
     */
    private Process logFileProcess = null;
    /**
     * Set when a runtime permission request is sent and cleared in onRequestPermissionsResult.
     * While set, the start operations and the network check return at once, so no second system
     * request is raised over the first.
     */
    private boolean thereIsAPendingRuntimePermissionRequest = false;

    /**
     * Sets up what lives for the activity's whole life: preferences, the database, log capture,
     * views, the two receivers that onDestroy unregisters, the sidebar and the NFC dispatch
     * parameters. No network or BLE work starts here; that begins in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceStateBundle)
    {
        Log.d(LOG_TAG, "onCreate - started");
        super.onCreate(savedInstanceStateBundle);
        setContentView(R.layout.activity_main);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        sharedPreferences = getApplicationContext().getSharedPreferences("myPreferences", MODE_PRIVATE);
        editor = sharedPreferences.edit();
        MainActivityUtil.initAppInstanceId(sharedPreferences, editor);
        // Cleared on every creation of the activity, so a value left in the preferences by an
        // earlier run does not carry into this one.
        editor.putBoolean("THERE_IS_A_PENDING_ZETA_PAYMENT", false);
        editor.apply();
        dbManager = DBManager.getInstance(this);

        writeLogFile();

        walletsLayout = findViewById(R.id.activity_main_layout_wallet);

        merchantTextView = findViewById(R.id.txtMerchant);

        balanceTextView = findViewById(R.id.activity_main_balance);
        nameAndSurnameTextView = findViewById(R.id.txtUserName);
        leftWalletButton = findViewById(R.id.activity_main_button_left_wallet);
        rightWalletButton = findViewById(R.id.activity_main_button_right_wallet);

        layoutNoDevices = findViewById(R.id.activity_main_no_devices_found_layout);

        notificationsButton = findViewById(R.id.activity_main_notification_slot);
        ConstraintLayout freeDrinksButton = findViewById(R.id.activity_main_free_drinks_slot);

        freeDrinksButton.setOnClickListener(new FreeDrinksButtonClickListener());
        notificationsButton.setOnClickListener(new NotificationsButtonClickListener());

        mainActivityBrReceiver = new MainActivityBrReceiver();
        // Registered here and unregistered only in onDestroy, so it keeps receiving the listed
        // actions while the activity is stopped.
        Util.safelyRegisterBroadcastReceiver(this, mainActivityBrReceiver, getMainActivityBroadcastReceiverIntentFilter());

        firebaseBroadcastReceiver = new MainActivityFirebaseReceiver();
        Util.safelyRegisterBroadcastReceiver(this, firebaseBroadcastReceiver, FirebaseUtil.getFirebaseIntentFilter());
        initAndMergeToolbarAndSidebar();

        internetConnectivityMonitor = new NetworkUtils.InternetConnectivityMonitor(this);

        // Null on a device without NFC; stopNfc and the device click listener wrap their calls on
        // it in try blocks.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // FLAG_ACTIVITY_SINGLE_TOP makes NFC dispatch deliver a tag to this running instance
        // through onNewIntent instead of starting a new activity.
        pendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0
        );

        IntentFilter ndefDetected = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);

        mFilters = new IntentFilter[] {
                ndefDetected
        };

        // A tag matches when it supports every technology in one inner array, so here a tag must
        // offer NfcA, NdefFormatable and MifareUltralight together.
        mTechLists = new String[][] {
                new String[] { NfcA.class.getName(),
                        NdefFormatable.class.getName(),
                        MifareUltralight.class.getName()}
        };

        Log.d(LOG_TAG, "onCreate - finished");
    }

    /**
     * When userPhotoUpdated is true the sidebar header is redrawn. The flag is cleared only after
     * the adapter was found, so a redraw that could not happen is tried again on the next restart.
     */
    @Override
    protected void onRestart() {
        Log.d(LOG_TAG, "onRestart");
        super.onRestart();

        if(sharedPreferences.getBoolean("userPhotoUpdated", false)) {
            RecyclerView recyclerView = findViewById(R.id.RecyclerView);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if(adapter instanceof SidebarAdapter) {
                ((SidebarAdapter) adapter).notifyHeaderChanged();
                editor.putBoolean("userPhotoUpdated", false);
                editor.apply();
            }
        }
    }

    /**
     * Stops the background sync service that onStop starts when transactions are still stored,
     * then runs the permission check and the startup sync.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        Log.d(LOG_TAG, "onStart - started");
        stopForegroundSyncService();

        safelyPerformOnStartOperations();
    }

    @Override
    protected void onPause() {
        // Foreground dispatch may only stay enabled while the activity is resumed, so it is turned
        // off here and the NFC scan sheet closed; the user taps the machine again to restart it.
        stopNfc();

        super.onPause();
    }

    /**
     * Undoes what continueOnStartOperations set up for the visible screen: the network watchers
     * are removed, an open session is disconnected, the BLE service is unbound and the shared
     * channel instance reset.
     */
    @Override
    protected void onStop() {
        Log.d(LOG_TAG, "onStop");
        // Null when continueOnStartOperations never reached the registration because of one of its
        // early returns.
        if(mobileDataSettingsObserver != null)
            getContentResolver().unregisterContentObserver(mobileDataSettingsObserver);
        Util.safelyUnregisterBroadcastReceiver(this, wifiSettingsBroadcastReceiver);

        if (bleConnectionFragment != null)
        {
            Log.d(LOG_TAG, "bleConnectionFragment is NOT null");
            disconnectClicked();
        }

        if (bleChannel != null) {
            try {
                bleChannel.unbindBLEServiceAndResetBLEChannelInstance(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The background service takes over sending only when transactions are still stored
        // locally; onStart stops it again.
        if(dbManager.containsTransactions()) {
            startForegroundSyncService();
        }

        super.onStop();
    }

    /**
     * Releases what onCreate acquired: both receivers, the logcat process, the database handle and
     * the queue progress dialog.
     */
    @Override
    protected void onDestroy()
    {
        Log.d(LOG_TAG, "on Destroy");
        Util.safelyUnregisterBroadcastReceiver(this, firebaseBroadcastReceiver);
        Util.safelyUnregisterBroadcastReceiver(this, mainActivityBrReceiver);

        if(logFileProcess != null) {
            try {
                logFileProcess.destroy();
            } catch(Exception e) {
                Log.e(LOG_TAG, "Errore nella distruzione del processo di scrittura del file di log: " + e.getMessage());
            }
        }

        dbManager.closeDB(this);

        multipleProgressDialogManager.destroyTransactionsProgressDialog();
        super.onDestroy();
    }

    /**
     * During a session Back never leaves the activity. It disconnects unless the fragment reports
     * the button locked, in which case it does nothing; the screen returns to the device list when
     * onGattDisconnected arrives.
     */
    @Override
    public void onBackPressed()
    {
        if (bleConnectionFragment != null)
        {
            if(!bleConnectionFragment.backButtonIsLocked())
                disconnectClicked();
        }

        else
            super.onBackPressed();
    }

    /**
     * The menu can be created after a scan began, so the spinner is reapplied from isScanning;
     * setRefreshActionButtonState does nothing while menuItemScanRefresh is still null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menuItemScanRefresh = menu.findItem(R.id.menu_refresh);
        if (isScanning)
            setRefreshActionButtonState(true);
        return true;
    }

    /**
     * Every item is consumed while a session screen is shown, so refresh cannot restart scanning
     * in the middle of a connection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (bleConnectionFragment != null)
            return true;
        int id = item.getItemId();

        if (id == R.id.menu_refresh)
        {
            startBLEScanningSequenceAndBindBleService();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles answers to the two permission requests. Both ask for the same full permission set
     * and differ only in what resumes: ACCESS_FINE_LOCATION_REQUEST_CODE comes from the network
     * check and calls it again, ALL_PERMISSIONS_REQUEST_CODE comes from startup and reruns the
     * start operations.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult)
    {
        Log.d(LOG_TAG, "onRequestPermissionsResult: requestCode: " + requestCode + ", permission " + Arrays.toString(permissions) + ", grantResult" + Arrays.toString(grantResult));
        // Cleared before any branch so the retries below can send a new request instead of being
        // blocked by the guard.
        thereIsAPendingRuntimePermissionRequest = false;
        switch(requestCode)
        {
            case ACCESS_FINE_LOCATION_REQUEST_CODE:
                switch (PermissionsUtil.permissionRequestOutcome(this, permissions, grantResult))
                {
                    case 1: // granted
                        safelyCheckWifiOrDataEnabled();
                        break;
                    case 4: // canceled
                        //if the flow gets here, this is not a normal case flow (empty array means focus lost)
                        safelyCheckWifiOrDataEnabled();
                        Log.w(LOG_TAG, "PERMISSIONS_CANCELED. Request code: " + requestCode);
                        return;
                    // Strongly denied shows a dialog whose button finishes the activity; plain
                    // denial shows a dialog whose button asks again with the same request code.
                    case 3: // strongly denied
                        showAlertDialog(PermissionsUtil.createPermissionsStronglyDeniedMessage(this, permissions, grantResult), getString(android.R.string.ok), new StronglyDeniedPermissionsListener());
                        break;
                    case 2: // denied
                        showAlertDialog(PermissionsUtil.createPermissionsDeniedMessage(this, permissions, grantResult), getString(android.R.string.ok), new DeniedBluetoothAndInternetPermissionsListener());
                        break;
                    default:
                        break;
                }
                break;
            case ALL_PERMISSIONS_REQUEST_CODE:
                switch (PermissionsUtil.permissionRequestOutcome(this, permissions, grantResult))
                {
                    case 1: // granted
                        safelyPerformOnStartOperations();
                        return;
                    case 4: // canceled
                        //if the flow gets here, this is not a normal case flow (empty array means focus lost)
                        safelyPerformOnStartOperations();
                        Log.w(LOG_TAG, "PERMISSIONS_CANCELED. Request code: " + requestCode);
                        return;
                    case 3: // strongly denied
                        showAlertDialog(PermissionsUtil.createPermissionsStronglyDeniedMessage(this, permissions, grantResult), getString(android.R.string.ok), new StronglyDeniedPermissionsListener());
                        return;
                    case 2: // denied
                        showAlertDialog(PermissionsUtil.createPermissionsDeniedMessage(this, permissions, grantResult), getString(android.R.string.ok), new DeniedBackupManagerPermissionsListener());
                        return;
                    default:
                        return;
                }
        }

        Log.e(LOG_TAG, "Errore: in onRequestPermissionsResult arriva un request code non previsto");
    }

    /**
     * Second half of the NFC flow. A tag delivered by foreground dispatch is authenticated with
     * the credentials stored for selectedDeviceWalletId, its merchant is checked against the
     * machine tapped in the list, and the machine id read from the tag picks a scanned device to
     * connect over BLE.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Any other intent that reaches this SINGLE_TOP activity is ignored.
        if(!NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()))
            return;

        NfcCredentials nfcCredentials = NfcUtils.getNfcCredentials(sharedPreferences, selectedDeviceWalletId);
        if (nfcCredentials == null || nfcCredentials.areInvalid()) {
            Log.i(LOG_TAG, "Credenziali NFC non trovate nelle shared preferences oppure non valide");
            // Without valid credentials the user can confirm, which runs the same before-logout
            // transaction queue as the sidebar logout entry, or cancel, which re-enables the
            // device list that the click listener disabled.
            showAlertDialog(
                    getString(R.string.nfc_missing_pwd),
                    getString(android.R.string.ok),
                    getString(android.R.string.cancel),
                    (d, w) -> sendPackets(new SendTransactionsBeforeLogoutFields()),
                    (d, w) -> enableDeviceClick()
            );
            return;
        }

        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        NfcA nfcA = NfcA.get(tag);

        // A failed connect ends the attempt with a toast; foreground dispatch and the scan sheet
        // stay active, so another tap on the tag can be tried.
        try {
            nfcA.connect();
        } catch(Exception e) {
            Log.e(LOG_TAG, "Errore in nfcA.connect(): " + e.getMessage());
            ToastManager.showCustomToast(R.string.nfc_read_error, this);
            return;
        }

        ReadTagDTO readTagDTO;
        try {
            // Authentication and reading happen in one call on the open connection, closed on
            // failure too.
            readTagDTO = NTAG213_Commands.authenticateAndReadData(
                    nfcA,
                    nfcCredentials.getPwd(),
                    nfcCredentials.getAck()
            );
        } catch(Exception e) {
            Log.e(LOG_TAG, "Errore nell'interazione col tag: " + e.getMessage());
            ToastManager.showCustomToast(R.string.nfc_read_error, this);
            return;
        } finally {
            try {
                nfcA.close();
            } catch(Exception e) {
                Log.e(LOG_TAG, "Errore in nfcA.close(): " + e.getMessage());
            }
        }

        // The tag must belong to the merchant of the device chosen in the list; a tag of another
        // merchant is rejected even when its machine is in range.
        if(readTagDTO.getMerchantId() != selectedDeviceMerchantId) {
            ToastManager.showCustomToast(R.string.nfc_wrong_merchant, this);
            return;
        }

        // The machine named by the tag must also be among the devices found by the current scan,
        // and a channel must exist, for a BLE connection to be attempted.
        Device device = DeviceManager.getInstance().getDevice(readTagDTO.getMachineId());
        if (bleChannel == null || device == null) {
            ToastManager.showCustomToast(R.string.nfc_machine_unavailable, this);
            return;
        }

        // performPreliminaryDeviceCheck gates the connection; when it returns false nothing else
        // happens here.
        if (bleChannel.performPreliminaryDeviceCheck(device))
            bleChannel.executeBleConnection(device);

    }

    /**
     * Turns off foreground dispatch and closes the scan sheet. Called from onPause, from the
     * sheet's dismiss callback and when enabling dispatch fails; clearing nfcScanFragment lets
     * later calls skip the dismiss.
     */
    private void stopNfc() {
        try {
            // Wrapped because nfcAdapter is null on devices without NFC; any failure is only
            // logged.
            nfcAdapter.disableForegroundDispatch(this);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore in stopNfc: " + e.getMessage());
        }

        if (nfcScanFragment != null) {
            nfcScanFragment.dismiss();
            nfcScanFragment = null;
        }
    }

    /**
     * First step of startup, also re-entered from the permission result. Missing permissions raise
     * one request and stop here; otherwise the startup sync is queued, and
     * continueOnStartOperations runs when that queue ends, fails or cannot start for lack of
     * network.
     */
    private void safelyPerformOnStartOperations() {
        if(thereIsAPendingRuntimePermissionRequest)
            return;

        if(!PermissionsUtil.hasPermissions(this, PermissionsUtil.getAllNecessaryPermissions())) {
            thereIsAPendingRuntimePermissionRequest = true;
            ActivityCompat.requestPermissions(this, PermissionsUtil.getAllNecessaryPermissions(), ALL_PERMISSIONS_REQUEST_CODE);
            return;
        }

        sendPackets(new SyncOnAppOpeningFields());
    }

    /**
     * Second step of startup. With no wallets the create-wallet wizard opens instead, unless
     * CREATE_WALLET_WIZARD_JUST_SHOWN is true, in which case the flag is cleared and the normal
     * path runs with no wallets. The normal path sets up the backup manager, the BLE channel and
     * the network watchers, then draws the wallets and the device list.
     */
    private void continueOnStartOperations() {
        if (dbManager.getAllWallets().size() == 0 && !sharedPreferences.getBoolean("CREATE_WALLET_WIZARD_JUST_SHOWN", false)) {
            Intent intentScreenSlideCreateWalletWizardActivity = new Intent(this, ScreenSlidePagerActivity.class);
            intentScreenSlideCreateWalletWizardActivity.putExtra("WIZARD_TYPE", WizardType.CREATE_WALLET);
            startActivity(intentScreenSlideCreateWalletWizardActivity);
        }
        else {
            editor.putBoolean("CREATE_WALLET_WIZARD_JUST_SHOWN", false);
            editor.apply();
            // One-shot flag, cleared before the dialog is shown so the loyalty hint appears only
            // once.
            if(sharedPreferences.getBoolean("WALLET_CREATED_WIZARD_JUST_SHOWN_WITH_LOYALTY_CARD", false)) {
                editor.putBoolean("WALLET_CREATED_WIZARD_JUST_SHOWN_WITH_LOYALTY_CARD", false);
                editor.apply();
                showAlertDialog(getString(R.string.earn_points_with_loyalty_card), getString(android.R.string.ok), null);
            }
            dbManager.initializeBackupManager(Util.createSafeAppNameWithProductFlavor(this), Util.getBackupFileName(this));

            try {
                // Any exception from getSharedInstance is reported as the missing Bluetooth
                // adapter message and the dialog finishes the activity; the watchers, wallets and
                // device list below are then never set up.
                bleChannel = BLEChannel.getSharedInstance(this);
            } catch (Exception e) {
                showAlertDialog(getString(R.string.ble_default_adapter_null), getString(android.R.string.ok), (dialog, which) -> finish());
                return;
            }

            // Registered on each start that gets this far and removed in onStop, so the Wi-Fi and
            // mobile-data watchers only act while the activity is started.
            wifiSettingsBroadcastReceiver = new WifiBroadcastReceiver();
            Util.safelyRegisterBroadcastReceiver(this, wifiSettingsBroadcastReceiver, NetworkUtils.getWifiIntentFilter());
            mobileDataSettingsObserver = new MobileDataSettingsObserver(new Handler(), this);
            // Observes the global mobile_data setting, including descendant URIs, so
            // MobileDataSettingsObserver hears when mobile data is switched off.
            getApplicationContext().getContentResolver().registerContentObserver(Settings.Global.getUriFor("mobile_data"), true, mobileDataSettingsObserver);

            saveAndShowWallets(true);
            showDevicesFragmentAndStartScanning();
            updateIconNotification();
        }
    }

    private void startForegroundSyncService() {
        Intent intent = new Intent(this, ForegroundSyncService.class);
        this.startService(intent);
    }

    private void stopForegroundSyncService() {
        Intent intent = new Intent(this, ForegroundSyncService.class);
        this.stopService(intent);
    }

    /**
     * Sidebar wallets entry: two wallets open the chooser, one goes straight to its summary, none
     * shows a hint. Any other count does nothing.
     */
    private void makeActionDependingOnNumberOfActiveWallets()
    {
        List<Wallet> walletList = dbManager.getAllWallets();

        switch (walletList.size())
        {
            case 2:
                //start the selection activity
                startActivity(new Intent(this, WalletChoiceActivity.class));
                break;

            case 1:
                WalletChoiceUtil.goToSummaryActivity(this, walletList.get(0).getId());
                break;

            case 0:
                showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok), null);
                break;
        }
    }

    /**
     * The sidebar list takes its labels from sidebar_items and reports taps to onClick(int); the
     * drawer toggle links the toolbar's navigation icon to the drawer.
     */
    private void initAndMergeToolbarAndSidebar()
    {
        RecyclerView mRecyclerView = findViewById(R.id.RecyclerView);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // specify an adapter
        mRecyclerView.setAdapter(new SidebarAdapter(getResources().getStringArray(R.array.sidebar_items), this));

        // use a linear layout manager
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        Toolbar toolbar;
        toolbar = findViewById(R.id.activity_main_tool_bar);

        // Rimuove la scritta nativa
        if (toolbar != null)
            toolbar.setTitle("");

        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.activity_main_drawer_layout);
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.openDrawer, R.string.closeDrawer);

        if (drawerLayout != null)
            drawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
    }

    /**
     * Shows the unread count from the database on the badge, so 3 unread notifications show "3".
     * Zero hides the badge but keeps its space (INVISIBLE); a layout without the badge is skipped.
     */
    private void updateIconNotification() {
        AppCompatTextView notificationBadge = findViewById(R.id.activity_main_notification_badge);

        int numberOfUnreadNotifications = dbManager.countUnreadNotifications();
        if(numberOfUnreadNotifications > 0 && notificationBadge != null) {
            notificationBadge.setVisibility(View.VISIBLE);
            notificationBadge.setText(String.valueOf(numberOfUnreadNotifications));
        }
        else if(notificationBadge != null)
            notificationBadge.setVisibility(View.INVISIBLE);
    }

    /**
     * Single entry point for every transaction queue. Only one SendTransactionsManager runs at a
     * time: a request while one is active is dropped, not queued. The manager reports back through
     * this class's SendTransactionsManagerResponder methods, which null the field when the queue
     * ends or fails.
     */
    private void sendPackets(SendTransactionsTaskFields fields) {
        Log.d(LOG_TAG, "sendPackets()");
        if(sendTransactionsManager != null)
            return;

        // Offline, the startup sync still continues startup so the app works without a network;
        // any other action only shows a toast.
        if(!internetConnectivityMonitor.phoneIsConnectedToInternet()) {
            if(fields.getAction() == SendTransactionsTaskAction.SYNC_ON_APP_OPENING)
                continueOnStartOperations();
            else
                ToastManager.showCustomToast(R.string.no_networks_available, this);
            return;
        }

        runOnUiThread(() -> {
            sendTransactionsManager = new SendTransactionsManager(this, dbManager, fields);
            sendTransactionsManager.executeNextTask();
        });
    }

    /**
     * Attaches the file filled by writeLogFile's logcat process, found by the same name from
     * createLogFileName, to an email; nothing is sent without a network.
     */
    private void sendLogThroughEmail() {
        if(!internetConnectivityMonitor.phoneIsConnectedToInternet()) {
            ToastManager.showCustomToast(R.string.no_networks_available, this);
            return;
        }

        String logFileName = Util.createLogFileName(this);
        File logFile = new File(getFilesDir(), logFileName);
        Util.sendEmailWithAttachment(this, "info@support.example",
                "Log " + getText(R.string.app_name),
                "Log di " + getText(R.string.app_name) + ", " + new Date(),
                logFile);
    }

    /**
     * Starts logcat as a child process writing to a file in the app's private files directory. The
     * size check runs only here, so the file can grow past the limit while the process runs and is
     * removed at the next creation of the activity.
     */
    private void writeLogFile() {
        String logFileName = Util.createLogFileName(this);

        try {
            File logFile = new File(getFilesDir(), logFileName);
            if(logFile.exists() && logFile.length() > LOG_FILE_MAXIMUM_LENGTH_BYTES)
                logFile.delete();

            // The process keeps running after this method returns; onDestroy ends it through
            // logFileProcess.
            logFileProcess = Runtime.getRuntime().exec("logcat -f " + logFile.getAbsolutePath());
        } catch(Exception e) {
            Log.e(LOG_TAG, "Errore in writeLogFile(): " + e.getMessage());
        }
    }
    private void showNoNetworkDialog()
    {
        showAlertDialog(String.format(getString(R.string.enable_network), getString(R.string.app_name)), getString(android.R.string.ok), null);
    }


    /**
     * Puts the device list back: status bar shown, drawer unlocked, session reference cleared and
     * a new DevicesFragment placed in the frame with NUMBER_OF_WALLETS as its argument. Scanning
     * starts when onDevicesFragmentViewCreated is called with the new fragment's grids.
     */
    private void showDevicesFragmentAndStartScanning()
    {
        ConstraintLayout statusBar = findViewById(R.id.activity_main_status_bar);
        statusBar.setVisibility(View.VISIBLE);
        if (drawerLayout != null)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        bleConnectionFragment = null;
        Fragment devicesFragment = new DevicesFragment();
        Bundle argumentsForFragment = new Bundle();
        argumentsForFragment.putInt("NUMBER_OF_WALLETS", dbManager.getAllWallets().size());
        devicesFragment.setArguments(argumentsForFragment);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.activity_main_frame_layout_for_fragment, devicesFragment);
        // commit throws IllegalStateException once the activity state is saved; that case is only
        // logged and the previous screen stays.
        try {
            fragmentTransaction.commit();
        } catch (IllegalStateException e) {
            Log.d(LOG_TAG, "Errore: tentativo di commit del DevicesFragment mentre l'app è onStop");
        }

        // Lets the screen turn off again; showConnectionFragment keeps it on during a session.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /**
     * Switches to the session screen for one device: status bar and wallet header hidden, drawer
     * locked closed, screen kept on. The balance comes from onGattConnected. If the commit fails
     * because the state is already saved, the activity finishes.
     */
    private void showConnectionFragment(int balance, Wallet wallet, Device device)
    {
        Log.d(LOG_TAG, "balance: " + balance);
        ConstraintLayout statusBar = findViewById(R.id.activity_main_status_bar);
        statusBar.setVisibility(View.GONE);
        if (drawerLayout != null)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        bleConnectionFragment = new BLEConnectionFragmentBuilder(device, wallet, balance).build();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.activity_main_frame_layout_for_fragment, bleConnectionFragment);
        walletsLayout.setVisibility(View.GONE);
        try {
            fragmentTransaction.commit();
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG, "Errore: tentativo di commit del BLEConnectionFragment mentre l'app è onStop");
            finish();
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


    }

    /**
     * Starts a fresh scan. Bluetooth off leads to the settings prompt and no scan. Otherwise the
     * BLE service is bound, found devices are cleared, the no-devices view is shown until
     * onScanResultFound reports a device, and the channel gets the current wallet packets before
     * scanning for DEFAULT_SCAN_PERIOD_MILLISECONDS. Without grids from the devices fragment it
     * stops after the bind.
     */
    private void startBLEScanningSequenceAndBindBleService()
    {
        if(bleChannel == null)
            return;

        try
        {
            if (!bleChannel.bleAdapterIsEnabled())
            {
                requestBluetoothEnabling();
                return;
            }
        }

        catch (NullPointerException e)
        {
            // A NullPointerException means the adapter is not ready yet; it is only logged and the
            // method goes on to bind the service.
            Log.e(LOG_TAG, "Errore: bleAdapter non ancora (re)inizializzato");
        }

        try
        {
            bleChannel.bindBLEService(this);
        }

        catch (Exception e)
        {
            ToastManager.showCustomToast(R.string.ble_service_unbound, this);
            return;
        }

        // Emptied and the adapters notified so the grids start blank for the new scan.
        DeviceManager.getInstance().deleteAllDevices();
        showNoDevicesDisclaimerAndHideDevicesGrid();

        if (devicesGrid == null)
        {
            Log.e(LOG_TAG, "Errore: devicesGrid non ancora (re)inizializzato\"");
            return;
        }
        ((DeviceAdapter) devicesGrid.getAdapter()).notifyDataSetChanged();
        ((DeviceInfoAdapter) devicesInfoGrid.getAdapter()).notifyDataSetChanged();
        setRefreshActionButtonState(true);
        isScanning = true;

        // Refreshed before every scan so the channel matches advertisements against the wallets
        // and newest packets as they are now.
        updateBLEChannelLocationCodesAndMerchantIds();

        try
        {
            bleChannel.createScannerIfNeededAndStartScanning(ConstantsBLE.DEFAULT_SCAN_PERIOD_MILLISECONDS);
        }

        catch (NullPointerException e)
        {
            Log.e(LOG_TAG, "Errore: bleAdapter non ancora (re)inizializzato\"");
        }
    }

    /**
     * Refreshes the state (displayed with a progress bar)
     * of the (Actionbar) refresh option button.
     * @param refreshing whether the progress bar should be displayed
     */
    public void setRefreshActionButtonState(boolean refreshing)
    {
        if (menuItemScanRefresh == null)
            return;
        if (refreshing)
            menuItemScanRefresh.setActionView(R.layout.actionbar_indeterminate_progress);
        else
            menuItemScanRefresh.setActionView(null);
    }

    /**
     * Actions handled by MainActivityBrReceiver; an action added here without a case there is
     * received and ignored.
     */
    private IntentFilter getMainActivityBroadcastReceiverIntentFilter()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SYNC_NOTIFICATION");
        intentFilter.addAction("SYNC_PROMOTION_NOTIFICATION");
        intentFilter.addAction("HTTP_ERROR_400_OR_401");
        intentFilter.addAction("server_error");
        intentFilter.addAction("409Flux");
        intentFilter.addAction("http_status_code_unexpected");
        return intentFilter;
    }

    /**
     * Leaves to the user the task to enable Bluetooth, pointing to the Bluetooth settings.
     */
    private void requestBluetoothEnabling()
    {
        // OK opens the system Bluetooth settings, cancel only closes the dialog; no scan is
        // retried from here, the refresh item or a rebuilt device list starts the next one.
        showAlertDialog(String.format(getString(R.string.no_bluetooth_dialog_text), getString(R.string.app_name)),
                getString(android.R.string.ok) , getString(android.R.string.cancel), new RequestBluetoothEnablingClickListener(), null);
    }

    /**
     * Common end of a session, whether the link closed normally or with an error. Stored
     * transactions are sent with SendTransactionsFromMainFields, the wallet header is redrawn from
     * the database including the free-drinks badge, and the device list is rebuilt, which starts a
     * new scan.
     */
    private void disconnectProcess()
    {
        Log.d(LOG_TAG, "disconnectProcess");
        hideProgressDialog();
        bleConnectionFragment = null;

        sendPackets(new SendTransactionsFromMainFields());
        if(notificationsButton != null)
            notificationsButton.setVisibility(View.VISIBLE);

        saveAndShowWallets(true);
        showDevicesFragmentAndStartScanning();
    }

    /**
     * Rebuilds the header data from the database. A wallet's view data is created once, with the
     * user's name and the wallet's name, currency, scale and decimals; later calls only update
     * balance and free drinks. Balance and packet come from the wallet's newest local transaction
     * when one exists, else from the wallet row, so unsent transactions are reflected.
     */
    private void saveAndShowWallets(boolean updateFreeDrinks)
    {
        Log.d(LOG_TAG, "saveAndShowWallets()");
        List<Wallet> wallets = dbManager.getAllWallets();

        for (Wallet wallet : wallets)
        {
            if (walletsViewData.get(wallet.getId()) == null) {
                String fullNameString = getString(R.string.name_and_surname_placeholder, sharedPreferences.getString("firstName", null), sharedPreferences.getString("lastName", null));
                walletsViewData.append(wallet.getId(), new WalletViewData(fullNameString, wallet.getName(), wallet.getCurrency(), wallet.getScaleFactor(), wallet.getDecimalPlaces().intValue()));
            }

            String packetToParse;

            Transazione lastTransaction = dbManager.findLastTransactionByLocAndMid(wallet.getLocationCode(), wallet.getMerchantId());

            // Example: wallet balance 1000 and newest transaction balance 700 shows 700 and reads
            // free drinks from that transaction's packet.
            if (lastTransaction == null) {
                walletsViewData.get(wallet.getId()).setBalance(wallet.getBalance());
                packetToParse = wallet.getAccessPacket63bytes();
            }

            else {
                walletsViewData.get(wallet.getId()).setBalance((int) lastTransaction.getBalance());
                packetToParse = lastTransaction.getPacket();
            }

            AccessPacketParserWithWalletInfo packetParser = new AccessPacketParserWithWalletInfo(wallet, packetToParse);

            // A packet without a free-drinks promotion leaves the previous count as it was.
            if(packetParser.hasFreeDrinksPromotion())
                walletsViewData.get(wallet.getId()).setFreeDrinks(packetParser.getPromotionCounter());

        }

        // non ci sono wallet
        if (walletsViewData.size() == 0)
            return;

        // keyAt(0) is the lowest wallet id, so that wallet is shown first.
        if (currentlyShowingWalletId == 0)
            currentlyShowingWalletId = walletsViewData.keyAt(0);

        if(updateFreeDrinks)
            updateFreeDrinksBadge();

        showWallets();
    }

    /**
     * Draws the wallet at currentlyShowingWalletId. The arrows are shown and get listeners only
     * with exactly two wallets; with fewer they keep the visibility the layout gives them. The
     * balance is formatted with the wallet's decimal places and currency before the symbol is
     * shrunk in the view.
     */
    private void showWallets()
    {
        walletsLayout.setVisibility(View.VISIBLE);

        if (walletsViewData.size() == 2) {
            leftWalletButton.setVisibility(View.VISIBLE);
            rightWalletButton.setVisibility(View.VISIBLE);

            leftWalletButton.setOnClickListener(new SwapWalletListener());
            rightWalletButton.setOnClickListener(new SwapWalletListener());
        }

        merchantTextView.setText(walletsViewData.get(currentlyShowingWalletId).getMerchantName());
        String balanceString = Util.formatToStringAmount(walletsViewData.get(currentlyShowingWalletId).getBalance(), walletsViewData.get(currentlyShowingWalletId).getDecimalPlaces(), walletsViewData.get(currentlyShowingWalletId).getCurrency());
        Util.shrinkCurrencySymbolAndSetInTextView(balanceTextView, balanceString);
        nameAndSurnameTextView.setText(walletsViewData.get(currentlyShowingWalletId).getUserNameAndSurname());
    }

    private void showNoDevicesDisclaimerAndHideDevicesGrid() {
        setNoDevicesDisclaimerOn(true);
    }

    private void hideNoDevicesDisclaimerAndShowDevicesGrid() {
        setNoDevicesDisclaimerOn(false);
    }

    /**
     * The disclaimer and the fragment frame are always set to opposite states, so exactly one of
     * them takes space.
     */
    private void setNoDevicesDisclaimerOn(Boolean isOn) {
        layoutNoDevices.setVisibility(isOn ? View.VISIBLE : View.GONE); // se invisibile non computa nel layout, che si restringe
        FrameLayout frameLayoutForFragment = findViewById(R.id.activity_main_frame_layout_for_fragment);
        frameLayoutForFragment.setVisibility(isOn ? View.GONE: View.VISIBLE); // con il gone non copre la vista senza dispositivi
    }

    /**
     * Ends the scan state in one place. The dummy listener means a later stop event cannot start a
     * connection set up for an earlier scan.
     */
    private void resetScanRelatedMainActivityVariables() {
        isScanning = false;
        setRefreshActionButtonState(false);
        stopScanListener = new DummyStopScanListener();
    }

    /**
     * Pushes the table from getKnownLocationCodesAndMerchantIds to the channel. Called before
     * every scan and after wallets or their packets change through activation, sync or recharge.
     */
    public void updateBLEChannelLocationCodesAndMerchantIds()
    {
        Map<String, AccessPacketsSet> newLocationCodesAndMerchantIds = getKnownLocationCodesAndMerchantIds();
        if (bleChannel == null)
            return;

        bleChannel.setKnownAccessPackets(newLocationCodesAndMerchantIds);
    }

    /**
     * Used for conflict responses and the matching broadcast; the dialog's OK wipes local data and
     * returns to login through Error409NewFluxListener.
     */
    public void error409NewFlux() {
        hideProgressDialog();
        showAlertDialog(String.format(getString(R.string.logged_in_elsewhere), getString(R.string.app_name)), getString(android.R.string.ok), new Error409NewFluxListener());
    }

    private void serverError()
    {
        hideProgressDialog();
        ToastManager.showCustomToast(R.string.internalServerError, this);
    }

    private void manageUnexpectedHttpError() {
        hideProgressDialog();
        ToastManager.showCustomToast(R.string.unexpected_error, this);
    }

    /**
     * Maps the 409 body of an activation to an action by its exact message text. Two messages lead
     * to the same logout-and-login dialog, the wallet-limit message shows a dialog that returns to
     * the device list, and any other text is shown raw in a toast. A body that is not JSON or
     * lacks message falls into the catch.
     */
    private void walletConflict(String response)
    {
        hideProgressDialog();
        try
        {
            final int ERROR_409_DUE_TO_OLD_LOGGED_FLUX_401 = 0;
            final int ERROR_409_DUE_TO_LOGGED_OUT_FLUX_0 = 1;
            final int ERROR_409_DUE_TO_MAX_NUMBER_OF_WALLET_REACHED_6 = 2;

            int errorType;

            JSONObject jsonObject = new JSONObject(response);
            String errorTypeString = jsonObject.getString("message");
            switch(errorTypeString) {
                case "You must be logged out by your previous App installation":
                    errorType = ERROR_409_DUE_TO_OLD_LOGGED_FLUX_401;
                    break;
                case "Your wallet is logged out.":
                    errorType = ERROR_409_DUE_TO_LOGGED_OUT_FLUX_0;
                    break;
                case "Max number of allowed wallets is: 2":
                    errorType = ERROR_409_DUE_TO_MAX_NUMBER_OF_WALLET_REACHED_6;
                    break;
                default:
                    errorType = -1;
            }

            switch (errorType) {
                case -1:
                    ToastManager.showCustomToast(response, this);
                    break;
                case ERROR_409_DUE_TO_OLD_LOGGED_FLUX_401:
                case ERROR_409_DUE_TO_LOGGED_OUT_FLUX_0:
                    error409NewFlux();
                    break;
                case ERROR_409_DUE_TO_MAX_NUMBER_OF_WALLET_REACHED_6:
                    showAlertDialog(getString(R.string.maxNumberOfAllowedWallets), getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showDevicesFragmentAndStartScanning();
                            dialog.dismiss();
                        }
                    });
                    break;
            }
        }

        catch(Exception e) //JSONException or any other exception
        {
            Log.e(LOG_TAG, "Could not parse malformed JSON: \"" + response + "\"");
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
        }
    }

    // sidebar
    @Override
    public void onClick(int position)
    {
        // Sidebar taps by adapter position; positions outside 2 to 8 only close the drawer.
        Log.d(LOG_TAG, "onClick " + position);

        switch (position)
        {
            case 2: // profile
                Log.d(LOG_TAG, "PROFILE");
                Intent intentProfile = new Intent(this, ProfileActivity.class);
                startActivity(intentProfile);
                break;

            case 3: // wallets
                Log.d(LOG_TAG, "WALLETS");
                makeActionDependingOnNumberOfActiveWallets();
                break;


            case 4: // sync
                Log.d(LOG_TAG, "SYNC");

                sendPackets(new SendTransactionsFromSyncFields());
                break;

            case 5: // message to operator
                Log.d(LOG_TAG, "MSG TO OPERATOR");
                Intent intentSendMsgToOperator = new Intent(this, ChooseMessageTypeActivity.class);
                startActivity(intentSendMsgToOperator);
                break;

            case 6: // infos
                Log.d(LOG_TAG, "INFOS");
                Intent intentInfos = new Intent(this, DisclaimerActivity.class);
                startActivity(intentInfos);
                break;

            case 7: // report
                Log.d(LOG_TAG, "REPORT");
                sendLogThroughEmail();
                break;

            // Logout first sends stored transactions; logoutSucceeded then wipes data and
            // onTaskQueueTerminated opens LoginActivity.
            case 8: // logout
                Log.d(LOG_TAG, "LOGOUT");
                sendPackets(new SendTransactionsBeforeLogoutFields());
        }

        if (drawerLayout != null)
            drawerLayout.closeDrawers();
    }

    /**
     * Receives the new fragment's grids: the first shows device info and opens machine details,
     * the second starts connections. Both adapters are built from DeviceManager's list after it is
     * emptied, clicks are enabled and a scan starts. Without a BLE channel the grids get no
     * adapters or listeners, and the scan call returns at once.
     */
    @Override
    public void onDevicesFragmentViewCreated(GridView firstGrid, GridView secondGrid) {
        Log.d(LOG_TAG, toString() + "takeViewsReferencesAndConfigureDevicesGrid");

        if(bleChannel != null)
        {
            try
            {
                DeviceManager.getInstance().deleteAllDevices();
                DeviceInfoAdapter deviceInfoAdapter = new DeviceInfoAdapter(DeviceManager.getInstance().getAllDevices());
                DeviceAdapter deviceAdapter = new DeviceAdapter(DeviceManager.getInstance().getAllDevices());
                firstGrid.setAdapter(deviceInfoAdapter);
                secondGrid.setAdapter(deviceAdapter);
                devicesInfoGrid = firstGrid;
                devicesGrid = secondGrid;
                enableDeviceClick();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Errore: in onDevicesFragmentViewCreated: " + e.getMessage());
            }
        }

        startBLEScanningSequenceAndBindBleService();
    }

    /**
     * Four uppercase hex digits of the code followed by two of the chips, zero-padded: code 26
     * with 3 chips gives "001A03". Values above 0xFFFF or 0xFF widen the string rather than being
     * cut.
     */
    @Override
    public void selectionClicked(int selectionCode, int chips) {
        String hexSelectionMessage =  String.format("%04X", selectionCode) + String.format("%02X", chips);
        bleChannel.writeSelectionPacket(hexSelectionMessage);
    }

    /**
     * Turns a selection and optional preselection into one code with no chips: none adds 1,
     * preselection 1 adds 7, preselection 2 adds 13. Selection 4 with preselection 2 sends 17,
     * written "001100". Other preselections are only logged and nothing is sent.
     */
    @Override
    public void selectionAndPreselectionClicked(Integer preselectionCode, int selectionCode) {
        if(preselectionCode == null)
            selectionClicked(selectionCode + 1, 0);
        else {
            switch (preselectionCode) {
                case 1:
                    selectionClicked(selectionCode + 7, 0);
                    break;
                case 2:
                    selectionClicked(selectionCode + 13, 0);
                    break;
                default:
                    Log.e(LOG_TAG, "Preselezione imprevista: " + preselectionCode);
            }
        }
    }

    /**
     * Asks the channel to unsubscribe and disconnect; the screen only changes when
     * onGattDisconnected arrives. Also used by onStop, Back, the network watchers and packet
     * errors to end a session.
     */
    @Override
    public void disconnectClicked()
    {
        Log.d(LOG_TAG, "disconnectClicked");
        if (bleChannel == null)
        {
            Log.e(LOG_TAG, "Errore, click su disconnect ma bleChannel == null");
            return;
        }

        bleChannel.unsubscribeFromBLECharacteristicsAndDisconnect();

    }

    /**
     * Codes are the ScanCallback constants. Each other failure shows its message, then the scan
     * state is reset so the refresh item can start again.
     */
    @Override
    public void onScanFailed(int failureType)
    {
         runOnUiThread(() ->
         {
             switch (failureType)
             {
                 // A scan already in progress leaves the scan state untouched.
                 case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                     return;
                 case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                     ToastManager.showCustomToast(R.string.ble_scan_failed_status_2, this);
                     break;
                 case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                     ToastManager.showCustomToast(R.string.ble_scan_failed_status_3, this);
                     break;
                 case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                     ToastManager.showCustomToast(R.string.ble_scan_failed_status_4, this);
                     break;
                 default:
                     break;
             }

             resetScanRelatedMainActivityVariables();
         });
    }

    /**
     * A result only redraws the grids, whose adapters read DeviceManager's devices. The first
     * result swaps the no-devices view for the grid.
     */
    @Override
    public void onScanResultFound(ScanResult scanResult)
    {
        if(((FrameLayout) findViewById(R.id.activity_main_frame_layout_for_fragment)).getVisibility() != View.VISIBLE)
           hideNoDevicesDisclaimerAndShowDevicesGrid();

        if(devicesInfoGrid != null && devicesGrid != null) {
            ((DeviceAdapter) devicesGrid.getAdapter()).notifyDataSetChanged();
            ((DeviceInfoAdapter) devicesInfoGrid.getAdapter()).notifyDataSetChanged();
        }

    }

    /**
     * The listener runs before it is replaced, so a connection waiting through
     * waitStopScanToStartConnection starts here. With no devices found, a dialog offers the
     * location settings when the GPS provider is off and DONT_ASK_AGAIN_GPS is not set, and the
     * no-devices view is shown.
     */
    @Override
    public void onScanStopped() {
        stopScanListener.scannerStopped();
        resetScanRelatedMainActivityVariables();

        // Devices were found, so the grid showing them stays and no hint is needed.
        if (DeviceManager.getInstance().devicesWereFound()) {
            return;
        }

        boolean gpsAlertAlreadyComeUpAndDoNotShowAgain = sharedPreferences.getBoolean("DONT_ASK_AGAIN_GPS", false);
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        if (!gpsAlertAlreadyComeUpAndDoNotShowAgain && locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showAlertDialog(getString(R.string.gps_is_disabled), getString(android.R.string.yes), getString(android.R.string.no),
                    getString(R.string.dont_ask_again),
                    new EnableGpsClickListener(), null, new DontAskAgainGpsClickListener());
        }

        showNoDevicesDisclaimerAndHideDevicesGrid();
    }

    @Override
    public void onBleServiceBind() {
        runOnUiThread(this::sendPacketsAndStartScanning);
    }

    /**
     * Runs after the BLE service binds; no network call is made. For each wallet for which
     * Util.socialDrinksExpired is true and neither stored packet parses with a per-cent promotion,
     * the stored expiry is set to null. Wallets with a per-cent promotion in either packet keep
     * it. A scan then starts.
     */
    private void sendPacketsAndStartScanning() {
        List<Wallet> walletList = dbManager.getAllWallets();
        for(Wallet w : walletList) {
            int walletId = w.getId();

            if(!Util.socialDrinksExpired(sharedPreferences, walletId)) {
                continue;
            }

            // Either parser can be null for a packet the builder does not accept, so both are
            // null-checked below.
            AccessPacketParser accessPacketShort = new AccessPacketParserBuilder(w.getAccessPacket40bytes()).build();
            AccessPacketParser accessPacketLong = new AccessPacketParserBuilder(w.getAccessPacket63bytes()).build();

            if ((accessPacketShort != null && accessPacketShort.hasPerCentPromotion()) || (accessPacketLong != null && accessPacketLong.hasPerCentPromotion()))
            {
                continue;
            }

            Util.storeSocialDrinksExpirationTime(editor, walletId, null);
        }

        startBLEScanningSequenceAndBindBleService();
    }

    @Override
    public void indexOutOfBoundExceptionThrown() {
        runOnUiThread(() -> ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this));
    }

    // quando l'utente clicca sul tasto activate del dialog -> l'attività principale deve tradurre i dati del ble device e chiamare l'api
    @Override
    public void selectedDeviceNeedsWalletActivation(String machineId, String locationId, String policyMask, String merchantId) {
        // The token is read when the dialog is built and passed with the advertised ids to
        // ActivateWalletClickListener; cancel rebuilds the device list.
        String accessToken = Util.getStoredAccessToken(sharedPreferences);
        showAlertDialog(getString(R.string.mustActivation), getString(android.R.string.ok), getString(android.R.string.cancel), new ActivateWalletClickListener(accessToken, merchantId, locationId, machineId, policyMask), new RefreshDevicesFragmentListener());
    }

    /**
     * Builds the channel's lookup table from the database. The key joins location code and
     * merchant id with a dot, so location 12 and merchant 345 give "12.345"; the value holds the
     * wallet id, both stored access packets and the newest local transaction's packet or null. Two
     * wallets with the same pair leave only the later one.
     */
    @Override
    public Map<String, AccessPacketsSet> getKnownLocationCodesAndMerchantIds() {
        Map<String, AccessPacketsSet> locationCodesAndMerchantIds = new HashMap<>(2);

        List<Wallet> walletList = dbManager.getAllWallets();

        for (Wallet wallet : walletList)

        {

            Long locationId = wallet.getLocationCode();

            Long merchantId = wallet.getMerchantId();

            String locIdMidCouple = locationId.toString() + "." + merchantId.toString();

            String accessPacket40bytes = wallet.getAccessPacket40bytes();
            String accessPacket63bytes = wallet.getAccessPacket63bytes();

            Transazione lastTransaction = dbManager.findLastTransactionByLocAndMid(locationId, merchantId);
            String lastTransactionPacket = lastTransaction == null ? null : lastTransaction.getPacket();

            locationCodesAndMerchantIds.put(locIdMidCouple, new AccessPacketsSet(wallet.getId(), accessPacket40bytes, accessPacket63bytes, lastTransactionPacket));
        }
        return locationCodesAndMerchantIds;
    }

    /**
     * Shows the connecting dialog; onGattConnected hides it when the link is up.
     */
    @Override
    public void onConnectionStarted() {
        showProgressDialog(getString(R.string.connecting_customized));
    }

    /**
     * The channel asks to connect while a scan runs. The dialog appears now, and the connection is
     * deferred until onScanStopped calls the new listener.
     */
    @Override
    public void waitStopScanToStartConnection(BLEConnectionService bleConnectionService, Device connectableDevice) {
        onConnectionStarted();
        stopScanListener = new ConnectionStartingScanListener(bleConnectionService, connectableDevice);
    }

    /**
     * Called off the UI thread, so the toast is posted to it.
     */
    @Override
    public void onBleServiceUnbind() {
        Log.e(LOG_TAG, "onBleServiceUnbind()");
        runOnUiThread(() -> ToastManager.showCustomToast(R.string.ble_service_unbound, this));
    }
    
    @Override
    public void infoRequired(int machineId) {
        Intent infoIntent = new Intent(this, MachineInfoActivity.class);
        infoIntent.putExtra("machineId", machineId);
        startActivity(infoIntent);
    }

    /**
     * Returns false without a dialog while a permission request is pending or when one has to be
     * sent; the answer to that request calls this again. Otherwise true when Wi-Fi is switched on
     * or mobile data is on; Wi-Fi being switched on is tested, not a working connection. False
     * shows a dialog whose OK rebuilds the device list.
     */
    @Override
    public boolean safelyCheckWifiOrDataEnabled() {
        if(thereIsAPendingRuntimePermissionRequest)
            return false;

        if(!PermissionsUtil.hasPermissions(this, PermissionsUtil.getAllNecessaryPermissions())) {
            thereIsAPendingRuntimePermissionRequest = true;
            ActivityCompat.requestPermissions(this, PermissionsUtil.getAllNecessaryPermissions(), ACCESS_FINE_LOCATION_REQUEST_CODE);
            return false;
        }

        int wifiStatus = NetworkUtils.getWifiStatus(this);
        boolean isConnectedToWifi = wifiStatus == NetworkUtils.WIFI_SWITCHED_ON;
        boolean isMobileDataOn = NetworkUtils.getMobileDataStatus(this) == NetworkUtils.MOBILE_DATA_SWITCHED_ON;
        boolean wifiDataCommunicationEnabled = isConnectedToWifi || isMobileDataOn;
        if (!wifiDataCommunicationEnabled)
            showAlertDialog(getString(R.string.activity_main_switch_on_wifi_or_data), getString(android.R.string.ok), new RefreshDevicesFragmentListener());
        return wifiDataCommunicationEnabled;
    }

    /**
     * Posted to the UI thread; rebuilding the device list also restarts scanning.
     */
    @Override
    public void notifyMachineNotEnabled() {
        runOnUiThread(() -> {
            ToastManager.showCustomToast(R.string.machineDisable, this);
            showDevicesFragmentAndStartScanning();
        });
    }

    /**
     * Online, sends SendTransactionsForInvalidPacketFields, and onTaskQueueTerminated returns to
     * the device list when that queue ends. Offline, the dialog's OK rebuilds the list at once.
     */
    @Override
    public void invalidAccessPacketFound() {
        if(internetConnectivityMonitor.phoneIsConnectedToInternet()) {
            sendPackets(new SendTransactionsForInvalidPacketFields());
        } else {
            showAlertDialog(getString(R.string.no_network_with_pending_empty_packet), getString(android.R.string.ok), new RefreshDevicesFragmentListener());
        }
    }

    /**
     * The dialog's OK wipes local data and returns to login, the same as the logged-in-elsewhere
     * flow.
     */
    @Override
    public void errorPacketFound() {
        showAlertDialog(getString(R.string.FFFFFF_packet_from_server), getString(android.R.string.ok), new Error409NewFluxListener());
    }

    /**
     * Runs the PercentDiscountDeactivationOnBleConnectionFields queue, with the same offline
     * fallback as invalidAccessPacketFound; the queue's end returns to the device list.
     */
    @Override
    public void perCentDiscountExpired(long walletId, long timeStamp) {
        if(internetConnectivityMonitor.phoneIsConnectedToInternet()) {
            sendPackets(new PercentDiscountDeactivationOnBleConnectionFields());
        } else {
            showAlertDialog(getString(R.string.no_network_with_pending_empty_packet), getString(android.R.string.ok), new RefreshDevicesFragmentListener());
        }
    }

    /**
     * The dialog's OK returns to a fresh device list.
     */
    @Override
    public void policyMaskActivationRequired() {
        showAlertDialog(getString(R.string.policy_mask_activation_required), getString(android.R.string.ok), new RefreshDevicesFragmentListener());
    }
    
    /**
     * Clicks on both grids are removed while a tap is handled, so a second tap cannot start
     * another connection or NFC session. Both methods need the grids set by
     * onDevicesFragmentViewCreated.
     */
    public void disableDeviceClick()
    {
        devicesGrid.setOnItemClickListener(null);
        devicesInfoGrid.setOnItemClickListener(null);
    }
    public void enableDeviceClick()
    {
        devicesGrid.setOnItemClickListener(new ClickOnSelfBlueDeviceListener());
        devicesInfoGrid.setOnItemClickListener(new ClickOnSelfBlueDeviceInfoListener());
    }

    /**
     * Runs once the GATT link is up. The wallet is found by the location code and merchant id in
     * the device's advertisement; without one the link is dropped. The balance shown starts from
     * the newest local transaction for that pair, else the wallet's stored balance, so purchases
     * not yet synced are counted.
     */
    @Override
    public void onGattConnected(final Device device)
    {
        Log.d(LOG_TAG, "onGattConnected");

        runOnUiThread(() ->
        {
            AdvertisementParser mAdvertisementParser = device.getAdvertisementParser();
            long locationCode = mAdvertisementParser.getLocationCode();
            long merchantId = mAdvertisementParser.getMerchantId();
            Transazione lastTransaction = dbManager.findLastTransactionByLocAndMid(locationCode, merchantId);
            Wallet wallet = dbManager.findWalletByLocAndMid(locationCode, merchantId);
            if (wallet == null)
            {
                Log.i(LOG_TAG, "UnexpectedException: Wallet with locationId " + locationCode + "and merchantId " + merchantId + " not found");
                disconnectClicked();
                ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
                return;
            }
            int returnedBalance;

            if (lastTransaction != null) {
                returnedBalance = (int) lastTransaction.getBalance();
                Log.d(LOG_TAG, "transactionBalanceByLocAndMid: " + returnedBalance);
            }
            else {
                returnedBalance = wallet.getBalance();
                Log.d(LOG_TAG, "balance WALLET: " + returnedBalance);
            }

            setNoDevicesDisclaimerOn(false);
            showConnectionFragment(returnedBalance, wallet, device);
            hideProgressDialog();
        });
    }

    /**
     * Turns one packet returned by the machine into a stored transaction. oldPacket identifies the
     * wallet, newPacket gives type, amount and ids, and the balance is carried forward from the
     * newest local transaction or the wallet and adjusted by the type. The transaction is written
     * to both tables; an invalid packet then ends the session, otherwise the session screen and
     * badges are refreshed.
     */
    @Override
    public void onTransactionResponseAvailable(String oldPacket, String newPacket)
    {
        Log.d(LOG_TAG, "onBleDataAvailable");

        runOnUiThread(() -> {
            if (oldPacket == null)
            {
                Log.e(LOG_TAG, "Errore: in bleDataAvailable() oldPacket = null");
                disconnectClicked();
                ToastManager.showCustomToastForUnexpectedException(LOG_TAG, MainActivity.this);
                return;
            }

            // MDBUtil decides from the new packet whether a flavour-specific error applies;
            // nothing is stored then.
            if(MDBUtil.packetHasFlavourSpecificError(newPacket, bleConnectionFragment))
                return;

            // A packet already stored is ignored, so the same response delivered twice changes the
            // balance once.
            if(dbManager.containsTransactionWithPacket(newPacket)) {
                Log.e(LOG_TAG, "Errore: ricevuto pacchetto duplicato: " + newPacket);
                return;
            }

                AccessPacketParser previousAccessPacketParser = new AccessPacketParserBuilder(oldPacket).build();

                long merchantId = previousAccessPacketParser.getMerchantId();

                long locCode = previousAccessPacketParser.getLocationCode();

                Wallet walletToUpdate = dbManager.findWalletByLocAndMid(locCode, merchantId);

                if (walletToUpdate == null)
                {
                    Log.e(LOG_TAG, "Errore: Wallet with locationId " + locCode + "and merchantId " + merchantId + " not found");
                    disconnectClicked();
                    ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
                    return;
                }

                AccessPacketParserWithWalletInfo newAccessPacket = new AccessPacketParserWithWalletInfo(walletToUpdate, newPacket);

                int currentType = newAccessPacket.getTransactionType();
                int decimalPlaces = walletToUpdate.getDecimalPlaces().intValue();
                int currentWalletId = walletToUpdate.getId();
                int scaleFactor = walletToUpdate.getScaleFactor();
                int socialDrinksDiscount =newAccessPacket.getDiscount();
                int currentTransactionNumber = newAccessPacket.getTransactionId();
                int newItemCode = newAccessPacket.getItemCode();
                // The packet's item price scaled by the wallet's scale factor: price 25 with
                // factor 10 gives 250, the amount stored and added or subtracted below.
                long correctedItemSelectionAmount = newAccessPacket.getCorrectedItemPrice() * scaleFactor;
                long policyMask = newAccessPacket.getPolicy();
                String currency = walletToUpdate.getCurrency();
                String hashCode = newAccessPacket.getEncryptedHashCode();
                long machineCode = newAccessPacket.getMachineCode();

                String eventString = "";
                Log.d(LOG_TAG, "currentWalletId: " + currentWalletId);
                Transazione lastTransaction = dbManager.findLastTransactionByLocAndMid(locCode, merchantId);

                int newBalance;

                // Starting balance, e.g. newest transaction balance 1000: a purchase of 250 leaves
                // 750, a cash recharge of 250 gives 1250.
                if (lastTransaction == null)
                    newBalance = walletToUpdate.getBalance();

                else
                    newBalance = (int) lastTransaction.getBalance();

                // Codes with no SelfBlueTransactionType, and types not listed below, are stored
                // with the unrecognized label and leave the balance unchanged.
                SelfBlueTransactionType selfBlueTransactionType = SelfBlueTransactionType.getEnumForCode(currentType);

                if(selfBlueTransactionType == null) {
                    eventString = getString(R.string.unrecognized_type);
                    Log.e(LOG_TAG, "Errore: currentType NON riconosciuto");
                }

                else {
                    switch (selfBlueTransactionType) {
                        case ACQUISTO_SU_VENDING_MACHINE:
                            eventString = getString(R.string.product_select);
                            // The compound assignment subtracts the long amount and narrows the
                            // result back to int.
                            newBalance -= correctedItemSelectionAmount;
                            break;
                        case RICARICA_CONTANTI:
                            eventString = getString(R.string.coin_inserted);
                            newBalance += correctedItemSelectionAmount;
                            MDBUtil.cashRechargeDone(bleConnectionFragment);
                            break;
                        case RIMBORSO_VIA_VENDING_MACHINE:
                            eventString = getString(R.string.vending_machine_refund);
                            newBalance += correctedItemSelectionAmount;
                            MDBUtil.cashRefundDone(bleConnectionFragment);
                            break;
                        case RICARICA_OMAGGIO:
                            eventString = getString(R.string.bonus_recharge);
                            newBalance += correctedItemSelectionAmount;
                            break;
                        default:
                            eventString = getString(R.string.unrecognized_type);
                            break;
                    }
                }

                String toastMsg = eventString + ": " + Util.formatToStringAmount((int) correctedItemSelectionAmount, decimalPlaces, currency);

                Date transactionDate = new Date();

                // Id -1 is passed for the new row; the timestamp is the phone's clock at receipt.
                Transazione newTransaction = new Transazione(-1, currentWalletId, currentType, currentTransactionNumber, transactionDate.getTime(), merchantId, newItemCode, correctedItemSelectionAmount, machineCode, locCode, socialDrinksDiscount, newBalance, hashCode, newPacket, policyMask);

                // An empty packet is not stored; only local values were computed up to here, so
                // nothing changes.
                if (newPacket.isEmpty())
                    return;

                // Stored twice: in the wallet's transactions, which later balances read, and in
                // the temporary table.
                dbManager.insertTransaction(newTransaction, currentWalletId);
                dbManager.insertTempTransaction(newTransaction);

                // The colour comes from the session fragment; when it is null or the lookup fails
                // the toast is skipped and processing goes on.
                try
                {
                    int resourceId = getResources().getColor(bleConnectionFragment.getUnresolvedColor());
                    if (newAccessPacket.isNotValid())
                        ToastManager.showColouredToast(resourceId, getString(R.string.empty_packet_on_ble_connection), this, false);
                    else
                        ToastManager.showColouredToast(resourceId, toastMsg, this, false);
                }

                catch (Exception e) {
                    Log.e(LOG_TAG, "Error: ToastManager.showCustomToast - " + e.getMessage());
                }


                // The invalid packet was still stored above; the disconnect then leads to
                // disconnectProcess, which sends stored transactions.
                if (newAccessPacket.isNotValid()) {
                    disconnectClicked();
                    return;
                }


            // Screen updates come after storage, so a failure here leaves the transaction saved.
            if(bleConnectionFragment != null) {
                try {
                    bleConnectionFragment.resetRemainingTime();
                    bleConnectionFragment.setCreditWithFixedDefaultScaleFactor(newBalance);
                    bleConnectionFragment.updateFreeDrinksBadge(newPacket);
                } catch(Exception e) {
                    Log.e(LOG_TAG, "Errore: bleDataAvailable, dati salvati, eccezione durante l'aggiornamento di bleConnectionFragment - " + e.getMessage());
                }
            }

                // A zero count hides the badge; a nonzero count only changes its text.
                if(newAccessPacket.hasFreeDrinksPromotion()) {
                    int freeDrinks = newAccessPacket.getPromotionCounter();
                    AppCompatTextView freeDrinksBadge = findViewById(R.id.free_drinks_badge);
                    if(freeDrinks == 0)
                        freeDrinksBadge.setVisibility(View.INVISIBLE);
                    else
                        freeDrinksBadge.setText(String.valueOf(freeDrinks));
                }

                // A per-cent promotion whose counter was nonzero in the old packet and is zero in
                // the new one ends the session with a warning, e.g. counter 1 before and 0 after.
                if(previousAccessPacketParser.hasPerCentPromotion() && previousAccessPacketParser.getPromotionCounter() != 0 && newAccessPacket.getPromotionCounter() == 0) {
                    disconnectClicked();
                    showAlertDialog(getString(R.string.free_drinks_finished_warning), getString(android.R.string.ok), null);
                }

            }
        );
    }

    /**
     * Normal disconnection and connection errors take the same path back to the device list.
     */
    @Override
    public void onGattDisconnected()
    {
        runOnUiThread(this::disconnectProcess);
    }

    @Override
    public void onGattConnectionError() {
        runOnUiThread(this::disconnectProcess);
    }

    @Override
    public void logoutStarted() {
        // Nothing to do here
    }

    /**
     * Runs inside the before-logout queue. Only a parsed response with result OK wipes local data
     * and lets the queue continue; its end then opens LoginActivity. A parse failure or any other
     * result goes to logoutFailedWithException, which drops the queue.
     */
    @Override
    public void logoutSucceeded(String response) {
        Log.d(LOG_TAG, "LogoutTask succeeded: responseBody = " + response);

        LogoutResponseDTO logoutResponseDTO;
        try {
            Gson gson = new Gson();
            logoutResponseDTO = gson.fromJson(response, LogoutResponseDTO.class);
        }

        catch (Exception e) {
            Log.e(LOG_TAG, "Errore: fallito mapping della response");
            logoutFailedWithException(e);
            return;
        }

        String results = logoutResponseDTO.getResult();

        if (results == null || !results.equals("OK")) {
            logoutFailedWithException(new Exception("Response inaspettata: result = " + results));
            return;
        }

        ToastManager.showCustomToast(String.format(getString(R.string.cheers), getString(R.string.app_name)), this);
        Util.resetApplicationData(this, dbManager);
        if (sendTransactionsManager != null)
            runOnUiThread(() -> sendTransactionsManager.executeNextTask());
    }

    /**
     * Drops the queue and its dialog, then maps the status: 400 and 401 show the token alert that
     * exits, 409 the logged-in-elsewhere dialog, 500 a server toast, anything else a generic
     * toast.
     */
    @Override
    public void logoutFailedWithHttpStatusCode(int httpStatusCode) {
        Log.d(LOG_TAG, "logoutFailedWithHttpStatusCode = " + httpStatusCode);
        sendTransactionsManager = null;
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();

        switch(httpStatusCode)
        {
            case HttpURLConnection.HTTP_BAD_REQUEST:
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                hideProgressDialog();
                Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
                break;
            case HttpURLConnection.HTTP_CONFLICT:
                error409NewFlux();
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                serverError();
                break;
            default:
                Log.e(LOG_TAG, "Errore: statusCode IMPREVISTO: " + httpStatusCode);
                manageUnexpectedHttpError();
                break;
        }
    }

    /**
     * Drops the queue; a connection failure gets its own message, anything else the generic one.
     */
    @Override
    public void logoutFailedWithException(Exception e) {
        Log.e(LOG_TAG, "Errore: task fallisce per eccezione: " + e.getMessage());
        sendTransactionsManager = null;
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();

        if (e instanceof BaseHttpAsyncTask.ConnectionFailedException)
            ToastManager.showCustomToast(R.string.utils_error_connection_server, this);

        else
            manageUnexpectedHttpError();
    }

    @Override
    public void onTaskQueueStarted(SendTransactionsTaskAction taskAction) {
        multipleProgressDialogManager.showProgressDialog(this, taskAction);
    }

    /**
     * Handles the server answer for one stored pending Stripe transaction. The pending row is
     * deleted on OK and on any error except 103 and 108, which keep it. Only OK refreshes the
     * wallet's packets and balance, stores a recharge in the temporary table and refreshes the
     * channel table and header.
     */
    @Override
    public void onStripePendingTransactionsResponseAvailable(StripeUpdateWalletResponseDTO stripeUpdateWalletResponseDTO, StripePendingTransaction stripePendingTransaction) {
        Log.i(LOG_TAG, "onStripePendingTransactionsResponseAvailable()");
        if(!stripeUpdateWalletResponseDTO.getStatus().equals("OK")) {
            int error = stripeUpdateWalletResponseDTO.getError();
            switch(error) {
                case 103:
                case 108:
                    break;
                default:
                    dbManager.deleteStripePendingTransactionByPaymentId(stripePendingTransaction.getPaymentId(), stripePendingTransaction.getWalletId());
            }
        }
        else
            dbManager.deleteStripePendingTransactionByPaymentId(stripePendingTransaction.getPaymentId(), stripePendingTransaction.getWalletId());

        if(!stripeUpdateWalletResponseDTO.getStatus().equals("OK"))
            return;

        dbManager.refreshWallet(stripeUpdateWalletResponseDTO.getWalletInfo().getAccountNumber(), stripeUpdateWalletResponseDTO.getDevicePacketV1(), stripeUpdateWalletResponseDTO.getDevicePacketV2(), stripeUpdateWalletResponseDTO.getWalletInfo().getBalance());

        Date transactionDate = new Date();
        // Amount times 100 cast to long: 12.5 gives 1250. The cast drops any fraction left after
        // scaling.
        long transactionAmountInCents = (long) (stripePendingTransaction.getRechargeAmount() * Math.pow(10.0, 2.0));
        Transazione rechargeTransaction = new Transazione(-1, stripeUpdateWalletResponseDTO.getWalletInfo().getAccountNumber(), SelfBlueTransactionType.RICARICA_BRAINTREE.getValue(), 0, transactionDate.getTime(), (long) stripeUpdateWalletResponseDTO.getWalletInfo().getMerchantId(), 0, transactionAmountInCents , 0L, (long) stripeUpdateWalletResponseDTO.getWalletInfo().getLocationCode(), 0, stripeUpdateWalletResponseDTO.getWalletInfo().getBalance(), "", stripeUpdateWalletResponseDTO.getDevicePacketV2(), 0L);
        dbManager.insertTempTransaction(rechargeTransaction);

            showAlertDialog(getString(R.string.walletRechargeDone), getString(android.R.string.ok), null);
            updateBLEChannelLocationCodesAndMerchantIds();
            saveAndShowWallets(false);
    }

    /**
     * Applies a sync response for one wallet. Local transactions for it are deleted and the wallet
     * takes the server's packets and balance; then come loyalty card changes, recharge notices, an
     * error-packet check, the social-drinks expiry, a generic message, the update hint and the
     * consent dialogs, in that order. An error packet stops processing before the channel table is
     * refreshed.
     */
    @Override
    public void onTransactionsResponseDataAvailable(TransactionsResponseWithRechargeListDTO transactionsResponseWithRechargeListDTO, SendTransactionsTaskFields fields) {
        int localAccountId = transactionsResponseWithRechargeListDTO.getWalletInfo().getAccountNumber();

        int localLocationCode = transactionsResponseWithRechargeListDTO.getWalletInfo().getLocationCode();
        int localMerchantId = transactionsResponseWithRechargeListDTO.getWalletInfo().getMerchantId();
        Log.d(LOG_TAG, "deleteAllTransactionsByLocationCodeAndMerchantId: " + localLocationCode + "->" + localMerchantId);
        // Deleting before refreshWallet makes the balance shown afterwards come from the server
        // alone, since saveAndShowWallets prefers a newest transaction when one remains.
        dbManager.deleteAllTransactionsByLocationCodeAndMerchantId(localAccountId, localLocationCode, localMerchantId);

        int localBalanceTotalAmount = transactionsResponseWithRechargeListDTO.getWalletInfo().getBalance();
        dbManager.refreshWallet(localAccountId, transactionsResponseWithRechargeListDTO.getDevicePacketV1(), transactionsResponseWithRechargeListDTO.getDevicePacketV2(), localBalanceTotalAmount);

        LoyaltyPointsResponseDTO fidelityCard = transactionsResponseWithRechargeListDTO.getFidelityCard();
        Wallet wallet = dbManager.findWalletById(localAccountId);
        String walletName = wallet == null ? null : wallet.getName();

        // Each check compares the stored card with the response before refreshWalletFidelityCard
        // overwrites it, so the comparison must come first; only the first matching change gets a
        // dialog.
        if (dbManager.walletFidelityCardNewlyActivated(localAccountId, fidelityCard.getStatus())) {
            showAlertDialog(getString(R.string.operator_has_activated_loyalty_card, walletName), getString(android.R.string.ok), null);
            dbManager.refreshWalletFidelityCard(localAccountId, fidelityCard.getCollectionType(), fidelityCard.getRechargeRule(), fidelityCard.getCollectionRule(), fidelityCard.getCurrencyUnit(), fidelityCard.getPoints(), fidelityCard.getThreshold(), fidelityCard.getReward(), fidelityCard.getStatus());
        }
        else if(dbManager.walletFidelityCardJustDeactivated(localAccountId, fidelityCard.getStatus())) {
            showAlertDialog(getString(R.string.operator_has_deactivated_loyalty_card, walletName), getString(android.R.string.ok), null);
            dbManager.refreshWalletFidelityCard(localAccountId, fidelityCard.getCollectionType(), fidelityCard.getRechargeRule(), fidelityCard.getCollectionRule(), fidelityCard.getCurrencyUnit(), fidelityCard.getPoints(), fidelityCard.getThreshold(), fidelityCard.getReward(), fidelityCard.getStatus());
        }
        else if(dbManager.walletFidelityCardJustModified(localAccountId, fidelityCard.getCollectionType(), fidelityCard.getRechargeRule(), fidelityCard.getCollectionRule(), fidelityCard.getCurrencyUnit(), fidelityCard.getPoints(), fidelityCard.getThreshold(), fidelityCard.getReward())) {
            showAlertDialog(getString(R.string.loyalty_card_modified, walletName), getString(android.R.string.ok), null);
            dbManager.refreshWalletFidelityCard(localAccountId, fidelityCard.getCollectionType(), fidelityCard.getRechargeRule(), fidelityCard.getCollectionRule(), fidelityCard.getCurrencyUnit(), fidelityCard.getPoints(), fidelityCard.getThreshold(), fidelityCard.getReward(), fidelityCard.getStatus());
        }

        List<RechargeResponse> rechargeResponseList = transactionsResponseWithRechargeListDTO.getRechargeResponseList();
        boolean newRechargeResponsesAreAvailable = rechargeResponseList != null && !rechargeResponseList.isEmpty();

        if(newRechargeResponsesAreAvailable) {
            // A tapped bonus notification passes its recharge id so that recharge is handled as
            // the tapped one; other actions pass 0.
            long tappedBonusNotificationRechargeId = (fields instanceof TappedBonusNotificationFields) ? ((TappedBonusNotificationFields) fields).getTappedNotificationRechargeId() : 0;
            TransactionsUtil.manageRechargeResponseList(this, dbManager, transactionsResponseWithRechargeListDTO, tappedBonusNotificationRechargeId, true);
            updateIconNotification();
        }
        else if (fields.getAction().equals(SendTransactionsTaskAction.TAPPED_BONUS_NOTIFICATION)) {
            long tappedBonusNotificationRechargeId = ((TappedBonusNotificationFields) fields).getTappedNotificationRechargeId();
            FirebaseNotification firebaseNotification = dbManager.findNotificationByRechargeId(tappedBonusNotificationRechargeId);
            if(firebaseNotification != null) {
                TransactionsUtil.manageBonusAlreadyRedeemed(this, dbManager, firebaseNotification, true);
            }
        }

        // Both server packets are checked against both error packet types; any match shows the
        // dialog that wipes data and returns to login.
        if (AccessPacketParserBuilder.getPacketType(transactionsResponseWithRechargeListDTO.getDevicePacketV1()).equals(AccessPacketType.ERROR_PACKET_40_BYTES) || AccessPacketParserBuilder.getPacketType(transactionsResponseWithRechargeListDTO.getDevicePacketV1()).equals(AccessPacketType.ERROR_PACKET_63_BYTES) || AccessPacketParserBuilder.getPacketType(transactionsResponseWithRechargeListDTO.getDevicePacketV2()).equals(AccessPacketType.ERROR_PACKET_40_BYTES) || AccessPacketParserBuilder.getPacketType(transactionsResponseWithRechargeListDTO.getDevicePacketV2()).equals(AccessPacketType.ERROR_PACKET_63_BYTES)) {
            showAlertDialog(getString(R.string.FFFFFF_packet_from_server), getString(android.R.string.ok), new Error409NewFluxListener());
            return;
        }

        updateBLEChannelLocationCodesAndMerchantIds();

        // The end time arrives in seconds and is stored in milliseconds: 3600 becomes 3,600,000.
        // Null clears the stored expiry.
        Long socialDrinksPromotionEndTimestamp = transactionsResponseWithRechargeListDTO.getEndPromotion();
        
        if(socialDrinksPromotionEndTimestamp == null) {
            Util.storeSocialDrinksExpirationTime(editor, localAccountId, null);

            // Actions not listed, such as the before-logout queue, redraw nothing here.
            switch(fields.getAction()) {
                case TAPPED_SOCIAL_DRINKS_NOTIFICATION:
                    saveAndShowWallets(false);
                    dbManager.setSocialDrinksNotificationsAsUsed(localAccountId);
                    saveAndShowWallets(false);
                    ToastManager.showCustomToast(R.string.wallet_updated, this);
                    break;
                case PERCENT_PROMOTION_DEACTIVATION:
                case PERCENT_PROMOTION_DEACTIVATION_ON_BLE_CONNECTION:
                case TAPPED_BONUS_NOTIFICATION:
                case SEND_TRANSACTIONS_FROM_MAIN:
                case SEND_TRANSACTIONS_FROM_SYNC_BUTTON:
                case SYNC_ON_APP_OPENING:
                case INVALID_PACKET_FOUND:
                    saveAndShowWallets(false);
                    ToastManager.showCustomToast(R.string.wallet_updated, this);
                    break;
            }
        }
        else {
            Util.storeSocialDrinksExpirationTime(editor, localAccountId, socialDrinksPromotionEndTimestamp * 1000L);
            switch(fields.getAction()) {
                case TAPPED_SOCIAL_DRINKS_NOTIFICATION:
                    saveAndShowWallets(true);
                    dbManager.setSocialDrinksNotificationsAsUsed(localAccountId);
                    ToastManager.showCustomToast(R.string.free_drinks_activated, this);

                    break;
                // wallet was read after refreshWallet, so the long packet parsed below is the
                // server's; when it still holds free drinks their count is shown in a toast.
                case PERCENT_PROMOTION_DEACTIVATION:
                case PERCENT_PROMOTION_DEACTIVATION_ON_BLE_CONNECTION:
                    saveAndShowWallets(false);
                    if(wallet == null)
                        return;

                    AccessPacketParser accessPacket63bytesParser = new AccessPacketParserBuilder(wallet.getAccessPacket63bytes()).build();
                    if(accessPacket63bytesParser == null || !accessPacket63bytesParser.hasFreeDrinksPromotion())
                        return;

                    int freeDrinks = accessPacket63bytesParser.getPromotionCounter();
                    String promotionCounterString = String.valueOf(freeDrinks);
                    String toastMsg = getString(R.string.free_drinks_on_sync, wallet.getName(), promotionCounterString);
                    ToastManager.showCustomToast(toastMsg, this);
                    break;
                case TAPPED_BONUS_NOTIFICATION:
                case SEND_TRANSACTIONS_FROM_MAIN:
                case SEND_TRANSACTIONS_FROM_SYNC_BUTTON:
                case SYNC_ON_APP_OPENING:
                case INVALID_PACKET_FOUND:
                    saveAndShowWallets(false);
                    ToastManager.showCustomToast(R.string.wallet_updated, this);
                    break;
            }
        }

        // A generic message is shown once per id: the id is stored before the dialog, so later
        // syncs skip it.
        if(!Strings.isEmptyOrWhitespace(transactionsResponseWithRechargeListDTO.getGeneric().getMessage()) && !dbManager.existsGenericMessageById(transactionsResponseWithRechargeListDTO.getGeneric().getId())) {
            dbManager.insertGenericMessage(transactionsResponseWithRechargeListDTO.getGeneric().getId());
            showAlertDialog(transactionsResponseWithRechargeListDTO.getGeneric().getMessage(), getString(android.R.string.ok), null);
        }

        // Day numbers since the epoch: two times on the same UTC day give the same number, so each
        // dialog below appears at most once per UTC day. A missing key counts as never shown.
        Long currentTimeMillis = System.currentTimeMillis();
        long dayFromEpochUntilLastPolicyChangesNotification = sharedPreferences.getLong("LAST_NOTIFY_POLICY_CHANGES_DATE",  0) / MILLIS_PER_DAY;
        long dayFromEpochUntilLastInAppUpdateNotification = sharedPreferences.getLong("LAST_NOTIFY_APP_UPDATE", 0L) / MILLIS_PER_DAY;
        long dayFromEpochUntilToday = currentTimeMillis / MILLIS_PER_DAY;

        // The update hint needs an available upgrade and no hint shown yet today.
        if(transactionsResponseWithRechargeListDTO.getAppUpgrade().isAvailable() && (!sharedPreferences.contains("LAST_NOTIFY_APP_UPDATE") || dayFromEpochUntilToday != dayFromEpochUntilLastInAppUpdateNotification)) {
            editor.putLong("LAST_NOTIFY_APP_UPDATE", currentTimeMillis);
            editor.apply();
            showAlertDialog(getString(R.string.new_app_version_available), getString(android.R.string.ok), null);
        }

        if(!sharedPreferences.contains("LAST_NOTIFY_POLICY_CHANGES_DATE") || dayFromEpochUntilToday != dayFromEpochUntilLastPolicyChangesNotification) {
            String userAgreementURL = transactionsResponseWithRechargeListDTO.getUserCondition().getUrl();
            String privacyPolicyURL = transactionsResponseWithRechargeListDTO.getPrivacy().getUrl();
            String userAgreementDescriptionString = "<a href=\"" + userAgreementURL + "\">" + getString(R.string.new_user_agreement) + "</a>";
            String privacyDescriptionString = "<a href=\"" + privacyPolicyURL + "\">" + getString(R.string.new_privacy_policy) + "</a>";

            // The date is stored only when something is unaccepted, so with both accepted the
            // check runs again on each sync but shows nothing.
            if(!transactionsResponseWithRechargeListDTO.getUserCondition().isAccepted() || !transactionsResponseWithRechargeListDTO.getPrivacy().isAccepted()) {
                editor.putLong("LAST_NOTIFY_POLICY_CHANGES_DATE", currentTimeMillis);
                editor.apply();
            }

            // Case 4 means both documents, 2 the user agreement only, 3 the privacy policy only;
            // the same number goes to the accept, decline and remind listeners so each picks the
            // matching task.
            if(!transactionsResponseWithRechargeListDTO.getUserCondition().isAccepted() && !transactionsResponseWithRechargeListDTO.getPrivacy().isAccepted()) {
                showAlertDialogWithLinks(new String[] {userAgreementDescriptionString, privacyDescriptionString},
                        getString(R.string.user_agreement_and_privacy_policy_updated),
                        getString(R.string.accept), getString(R.string.reject),
                        getString(R.string.remind_me_later),
                        new AcceptUserAgreementPrivacyListener(4),
                        new DeclineUserAgreementPrivacyListener(4),
                        new RemindUserAgreementPrivacyAcceptanceListener(4));
            }
            else if(!transactionsResponseWithRechargeListDTO.getUserCondition().isAccepted()) {
                showAlertDialogWithLinks(new String[] {userAgreementDescriptionString},
                        getString(R.string.user_agreement_updated),
                        getString(R.string.accept), getString(R.string.reject),
                        getString(R.string.remind_me_later),
                        new AcceptUserAgreementPrivacyListener(2),
                        new DeclineUserAgreementPrivacyListener(2),
                        new RemindUserAgreementPrivacyAcceptanceListener(2));
            }
            else if(!transactionsResponseWithRechargeListDTO.getPrivacy().isAccepted()) {
                showAlertDialogWithLinks(new String[] {privacyDescriptionString},
                        getString(R.string.privacy_policy_updated),
                        getString(R.string.accept), getString(R.string.reject),
                        getString(R.string.remind_me_later),
                        new AcceptUserAgreementPrivacyListener(3),
                        new DeclineUserAgreementPrivacyListener(3),
                        new RemindUserAgreementPrivacyAcceptanceListener(3));
            }
        }
    }

    /**
     * Backup responses are not expected here; only an error is logged.
     */
    @Override
    public void onBackupTransactionsResponseDataAvailable(TransactionsResponseWithRechargeListDTO transactionsResponseWithRechargeListDTO) {
        Log.e(LOG_TAG, "Errore: ForegroundSyncService invia transazioni di backup!");
    }

    /**
     * Drops the queue. 400 and 401 exit with the token alert, 409 opens the logged-in-elsewhere
     * dialog, 500 lets the startup sync continue startup and shows a dialog for other actions, and
     * any other status wipes data and exits.
     */
    @Override
    public void onTaskFailedWithHttpStatusCode(int statusCode, SendTransactionsTaskAction taskAction) {
        sendTransactionsManager = null;
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();

        switch(statusCode) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
                break;
            case HttpURLConnection.HTTP_CONFLICT:
                error409NewFlux();
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                if(taskAction == SendTransactionsTaskAction.SYNC_ON_APP_OPENING)
                    continueOnStartOperations();
                else
                    showAlertDialog(getString(R.string.internalServerError), getString(android.R.string.ok), null);
                break;
            default:
                Util.showAlertDeleteDataAndExit(this, dbManager, getString(R.string.unexpected_error));
                break;
        }
    }

    /**
     * Drops the queue. Corrupted data is checked first and wipes data; otherwise a failed startup
     * sync still continues startup, and other actions show a connection or generic error.
     */
    @Override
    public void onTaskFailedWithException(Exception e, boolean dataIsCorruptedDueToError, SendTransactionsTaskAction taskAction) {
        sendTransactionsManager = null;
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();

        if(dataIsCorruptedDueToError)
            Util.showAlertDeleteDataAndExit(this, dbManager, getString(R.string.unexpected_error));
        else if(taskAction == SendTransactionsTaskAction.SYNC_ON_APP_OPENING)
            continueOnStartOperations();
        else if (e instanceof BaseHttpAsyncTask.ConnectionFailedException)
            ToastManager.showCustomToast(R.string.utils_error_connection_server, this);
        else
            manageUnexpectedHttpError();
    }

    /**
     * Normal end of a queue. The two session-related actions return to the device list, the
     * startup sync continues startup, logout opens LoginActivity and finishes, and the rest close
     * the progress dialog.
     */
    @Override
    public void onTaskQueueTerminated(SendTransactionsTaskAction taskAction) {
        sendTransactionsManager = null;

        switch (taskAction) {
            case PERCENT_PROMOTION_DEACTIVATION_ON_BLE_CONNECTION:
            case INVALID_PACKET_FOUND:
                multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
                showDevicesFragmentAndStartScanning();
                break;
            case SYNC_ON_APP_OPENING:
                multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
                continueOnStartOperations();
                break;
            case SEND_TRANSACTIONS_BEFORE_LOGOUT:
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                finish();
                break;
            default:
                multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
                break;
        }
    }

    /**
     * Routes by status: OK credits the wallet, any other status goes to the error-code handler
     * with the task's parameters.
     */
    @Override
    public void onSatispayGetNewPacketResponseAvailable(SatispayGetNewPacketResponseDTO satispayGetNewPacketResponseDTO, SatispayGetNewPacketTaskParameters parameters) {
        if(satispayGetNewPacketResponseDTO.getStatus().equals("OK")) {
            Log.d(LOG_TAG, "SatispayGetNewPacket ritorna status OK");
            satispayGetNewPacketTaskSuccessful(satispayGetNewPacketResponseDTO.getDevicePacketV1(), satispayGetNewPacketResponseDTO.getDevicePacketV2(), satispayGetNewPacketResponseDTO.getWalletInfo(), parameters);
        }
        else {
            Integer errorCode = satispayGetNewPacketResponseDTO.getError();
            Log.d(LOG_TAG, "SatispayGetNewPacket ritorna error code" + errorCode);
            satispayGetNewPacketTaskExecutedWithErrorCode(errorCode, parameters);
        }
    }

    /**
     * Stores the server's packets and balance, records a recharge of parameters.getAmount() in the
     * temporary table, deletes the pending payment by its charge id, and redraws the header
     * without touching the free-drinks badge.
     */
    private void satispayGetNewPacketTaskSuccessful(String packetV1, String packetV2, WalletInfo walletInfo, SatispayGetNewPacketTaskParameters parameters) {
        int localAccountId = walletInfo.getAccountNumber();
        int localBalanceAmountWithLoyalty = walletInfo.getBalance();
        long localMerchantId = walletInfo.getMerchantId();
        long localLocationId = walletInfo.getLocationCode();
        dbManager.refreshWallet(localAccountId, packetV1, packetV2, localBalanceAmountWithLoyalty);

        Date transactionDate = new Date();
        Transazione transactionToInsert = new Transazione(-1, walletInfo.getAccountNumber(), SelfBlueTransactionType.RICARICA_SATISPAY.getValue(), 0, transactionDate.getTime(), localMerchantId, 0, parameters.getAmount(), 0L, localLocationId, 0, localBalanceAmountWithLoyalty, "", packetV2, 0);
        dbManager.insertTempTransaction(transactionToInsert);

        dbManager.deleteSatispayPendingTransactionByPaymentId(parameters.getAnnotatedChargeId(), walletInfo.getAccountNumber());

        saveAndShowWallets(false);
        showAlertDialog(getString(R.string.walletRechargeDone), getString(android.R.string.ok), null);
    }

    /**
     * Codes 103, 108 and 115 leave the pending payment stored; every other code, unknown ones
     * included, deletes it by charge id and wallet id. 108 wipes data and exits. A null errorCode
     * throws when the switch unboxes it.
     */
    private void satispayGetNewPacketTaskExecutedWithErrorCode(Integer errorCode, SatispayGetNewPacketTaskParameters parameters) {
        switch(errorCode) {
            case 103:
                Log.e(LOG_TAG, "Errore: superato importo massimo di ricarica (103)");
                showAlertDialog(getString(R.string.recharge_exceeds_limit), getString(android.R.string.ok), null);
                break;
            case 108:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay con account sloggato (108)");
                Util.showAlertFor409DeleteDataAndExit(this, dbManager);
                break;
            case 112:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay con errore di pagamento su server Satispay (112)");
                dbManager.deleteSatispayPendingTransactionByPaymentId(parameters.getAnnotatedChargeId(), parameters.getWalletId());
                showAlertDialog(getString(R.string.satispay_payment_error), getString(android.R.string.ok), null);
                break;
            case 113:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay con charge ID non trovato (113)");
                dbManager.deleteSatispayPendingTransactionByPaymentId(parameters.getAnnotatedChargeId(), parameters.getWalletId());
                showAlertDialog(getString(R.string.satispay_recharge_id_not_found), getString(android.R.string.ok), null);
                break;
            case 115:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay created (115)");
                showAlertDialog(getString(R.string.satispay_payment_error), getString(android.R.string.ok), null);
                break;
            case 116:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay duplicata (116)");
                dbManager.deleteSatispayPendingTransactionByPaymentId(parameters.getAnnotatedChargeId(), parameters.getWalletId());
                showAlertDialog(getString(R.string.firebase_recharge_used), getString(android.R.string.ok), null);
                break;
            case 117:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay annullata (117)");
                dbManager.deleteSatispayPendingTransactionByPaymentId(parameters.getAnnotatedChargeId(), parameters.getWalletId());
                showAlertDialog(getString(R.string.satispay_canceled), getString(android.R.string.ok), null);
                break;
            default:
                Log.e(LOG_TAG, "Errore: SatispayCheckoutTask ritorna un error code IMPREVISTO" + errorCode);
                dbManager.deleteSatispayPendingTransactionByPaymentId(parameters.getAnnotatedChargeId(), parameters.getWalletId());
                showAlertDialog(getString(R.string.satispay_payment_error), getString(android.R.string.ok), null);
                break;
        }
    }

    /**
     * Handles 200, 201 and 409; other codes only close the progress dialog. On success the wallet
     * is built from the response and stored, then the header, the channel table and the NFC
     * credentials are updated and a scan starts unless one runs. oldWallet is the wallet that
     * existed before, or null, as captured by ActivateWalletClickListener.
     */
    @Override
    public void userActivationTaskCompletedWithResponse(int statusCode, Object response, Wallet oldWallet) {
        Log.d(LOG_TAG, "userActivationTaskCompletedWithResponse. Http status code: " + statusCode);
        hideProgressDialog();
        switch (statusCode) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
                hideProgressDialog();
                ActivationResponseWithRechargeListDTO activationResponseWithRechargeListDTO = (ActivationResponseWithRechargeListDTO) response;

                Log.d(LOG_TAG, "merchant Id (Activation): " + activationResponseWithRechargeListDTO.getAccount().getMerchantId());
                Log.d(LOG_TAG, "Location Code (Activation): " + activationResponseWithRechargeListDTO.getAccount().getLocationCode());

                Wallet newWallet = new Wallet(
                        activationResponseWithRechargeListDTO.getAccount().getId(),
                        activationResponseWithRechargeListDTO.getMerchantInfo().getCompanyName(),
                        activationResponseWithRechargeListDTO.getAccount().getBalance(),
                        (activationResponseWithRechargeListDTO.getAccount().getMerchantId()),
                        (activationResponseWithRechargeListDTO.getAccount().getLocationCode()),
                        activationResponseWithRechargeListDTO.getAccount().getCreatedAt(),
                        activationResponseWithRechargeListDTO.getDevicePacketV1(),
                        activationResponseWithRechargeListDTO.getDevicePacketV2(),
                        activationResponseWithRechargeListDTO.getMerchantInfo().getCurrency(),
                        activationResponseWithRechargeListDTO.getMerchantInfo().getDecimalPlaces(),
                        activationResponseWithRechargeListDTO.getMerchantInfo().getCountry(),
                        (long) activationResponseWithRechargeListDTO.getAccount().getUserProfile().getUserId(),
                        activationResponseWithRechargeListDTO.getMerchantInfo().getScaleFactor(),
                        activationResponseWithRechargeListDTO.getFidelityCard().getCollectionType(),
                        activationResponseWithRechargeListDTO.getFidelityCard().getRechargeRule(),
                        activationResponseWithRechargeListDTO.getFidelityCard().getCollectionRule(),
                        activationResponseWithRechargeListDTO.getFidelityCard().getCurrencyUnit(),
                        activationResponseWithRechargeListDTO.getFidelityCard().getPoints(),
                        activationResponseWithRechargeListDTO.getFidelityCard().getThreshold(),
                        activationResponseWithRechargeListDTO.getFidelityCard().getReward(),
                        activationResponseWithRechargeListDTO.getFidelityCard().getStatus());

                dbManager.insertWallet(newWallet);
                saveAndShowWallets(true);
                updateBLEChannelLocationCodesAndMerchantIds();
                NfcUtils.updateNfcCredentials(sharedPreferences, activationResponseWithRechargeListDTO);
                // A running scan is left alone so its results are kept.
                if (!isScanning)
                    startBLEScanningSequenceAndBindBleService();

                List<RechargeResponse> rechargeResponseList = activationResponseWithRechargeListDTO.getRechargeResponseList();
                boolean rechargeResponseListIsNull = rechargeResponseList == null;
                boolean rechargeResponseListIsEmpty = rechargeResponseListIsNull || rechargeResponseList.isEmpty();
                if(!rechargeResponseListIsEmpty)
                    manageP2PRechargeResponseList(activationResponseWithRechargeListDTO, newWallet);


                // The first wallet opens the wallet-created wizard. A later one shows a toast and
                // the devices screen again, whose list takes clicks.
                if (oldWallet == null) {
                    Intent intentScreenSliceCreateWalletWizardActivity = new Intent(this, ScreenSlidePagerActivity.class);
                    intentScreenSliceCreateWalletWizardActivity.putExtra("WIZARD_TYPE", WizardType.WALLET_CREATED);
                    intentScreenSliceCreateWalletWizardActivity.putExtra("merchantName", activationResponseWithRechargeListDTO.getMerchantInfo().getCompanyName());
                    intentScreenSliceCreateWalletWizardActivity.putExtra("HAS_LOYALTY_CARD", activationResponseWithRechargeListDTO.isFidelityCardActive());
                    startActivity(intentScreenSliceCreateWalletWizardActivity);
                }
                else {
                    ToastManager.showCustomToast(getString(R.string.wallet_created), this);
                    showDevicesFragmentAndStartScanning();
                    if(!activationResponseWithRechargeListDTO.isFidelityCardActive())
                        return;

                    // The loyalty hint shows only when the card is active and the new wallet's
                    // merchant differs from the earlier wallet's.
                    if(!oldWallet.getMerchantId().equals(newWallet.getMerchantId()))
                        showAlertDialog(getString(R.string.earn_points_with_loyalty_card), getString(android.R.string.ok), null);
                }
                break;

            case HttpURLConnection.HTTP_CONFLICT:
                Log.d(LOG_TAG, "http status code 409");
                walletConflict((String) response);
                break;
        }
    }

    /**
     * Stores notices for recharges of type 3 that have no stored notification yet, matched by
     * recharge id, then refreshes the badge; other types are ignored here.
     */
    private void manageP2PRechargeResponseList(ActivationResponseWithRechargeListDTO activationResponseDTO, Wallet wallet) {
        List<RechargeResponse> rechargeResponseList = activationResponseDTO.getRechargeResponseList();

        for(RechargeResponse rechargeResponse : rechargeResponseList) {
            switch(rechargeResponse.getType()) {
                case 3: // recharge received from another user
                    Long rechargeId = rechargeResponse.getRechargeId();
                    FirebaseNotification firebaseNotification = dbManager.findNotificationByRechargeId(rechargeId);
                    if(firebaseNotification != null)
                        continue;
                    TransactionsUtil.saveUnknownNotification(this, dbManager, rechargeResponse, rechargeId, wallet);
                    break;
            }
        }

        updateIconNotification();
    }

    /**
     * 400 and 401 exit with the token alert, 500 shows the server toast, any other code the
     * generic toast.
     */
    @Override
    public void activationTaskFailedWithHttpStatusCode(int statusCode, Exception e) {
        Log.e(LOG_TAG, "activationTaskFailedWithHttpStatusCode: " + statusCode + ", exception: " + e.getMessage());
        hideProgressDialog();
        switch (statusCode) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
                break;

            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                serverError();
                break;
            default:
                Log.e(LOG_TAG, "Errore: http status code non previto: " + statusCode);
                manageUnexpectedHttpError();
        }
    }

    /**
     * A connection failure gets its own message; any other exception the generic one.
     */
    @Override
    public void activationTaskFailedWithException(Exception e) {
        Log.e(LOG_TAG, "activationTaskFailedWithException: " + e.getMessage());
        hideProgressDialog();

        if (e instanceof BaseHttpAsyncTask.ConnectionFailedException)
            ToastManager.showCustomToast(R.string.utils_error_connection_server, this);

        else
            manageUnexpectedHttpError();
    }

    /**
     * Closing the NFC sheet turns off dispatch and lets the list take clicks again.
     */
    @Override
    public void onNfcFragmentDismiss() {
        stopNfc();
        enableDeviceClick();
    }

    @Override
    public void acceptUserAgreementAndPrivacySucceeded(String result, boolean accepted) {
        // Here "accepted" selects the stored status. The false path records a full decline and
        // wipes the data. Results other than "OK" become ask-later, and "KO" also closes the
        // activity.
        if(result.equals("OK")) {
            if(accepted)
                editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.ACCEPTED_ALL.toString());
            else {
                editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.DECLINED_ALL.toString());
                Util.deleteDataAndExit(this, dbManager);
            }
        }
        else
            editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.ASK_LATER_ALL.toString());
        editor.apply();
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
        if(result.equals("KO"))
            showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, which) -> finish());
    }

    /**
     * 500 shows an error toast and leaves the stored status as it was; any other code stores
     * ASK_LATER_ALL. Both close the dialog.
     */
    @Override
    public void acceptUserAgreementAndPrivacyWithHttpStatusCode(int statusCode) {
        Log.e(LOG_TAG, "acceptUserAgreementAndPrivacyWithHttpStatusCode" + statusCode);
        if(statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR)
            ToastManager.showCustomToast(getString(R.string.unexpected_error), this);
        else {
            editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.ASK_LATER_ALL.toString());
            editor.apply();
        }
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
    }

    /**
     * Any exception stores ASK_LATER_ALL and shows an error.
     */
    @Override
    public void acceptUserAgreementAndPrivacyWithException(Exception e) {
        Log.e(LOG_TAG, "acceptUserAgreementAndPrivacyWithException" + e);
        editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.ASK_LATER_ALL.toString());
        editor.apply();
        ToastManager.showCustomToast(R.string.unexpected_error, this);
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
    }

    /**
     * On OK, true stores DECLINED_PRIVACY while false stores DECLINED_ALL and wipes data; other
     * results store ASK_LATER_ALL, and KO also shows an error that finishes the activity.
     */
    @Override
    public void acceptUserAgreementSucceeded(String result, boolean accepted) {
        if(result.equals("OK")) {
            if (accepted)
                editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.DECLINED_PRIVACY.toString());
            else {
                editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.DECLINED_ALL.toString());
                Util.deleteDataAndExit(this, dbManager);
            }
        }
        else
            editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.ASK_LATER_ALL.toString());
        editor.apply();
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
        if(result.equals("KO"))
            showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, which) -> finish());
    }

    /**
     * Same mapping as the combined call: 500 leaves the status, other codes store ASK_LATER_ALL.
     */
    @Override
    public void acceptUserAgreementWithHttpStatusCode(int statusCode) {
        Log.e(LOG_TAG, "acceptUserAgreementWithHttpStatusCode" + statusCode);
        if(statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR)
            ToastManager.showCustomToast(getString(R.string.unexpected_error), this);
        else {
            editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.ASK_LATER_ALL.toString());
            editor.apply();
        }
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
    }

    /**
     * Stores ASK_LATER_USER_AGREEMENT through the shared editor and shows an error.
     */
    @Override
    public void acceptUserAgreementWithException(Exception e) {
        Log.e(LOG_TAG, "acceptUserAgreementWithException" + e);
        editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.ASK_LATER_USER_AGREEMENT.toString());
        ToastManager.showCustomToast(R.string.unexpected_error, this);
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
    }

    /**
     * On OK, true stores DECLINED_USER_AGREEMENT while false stores DECLINED_ALL and wipes data;
     * other results store ASK_LATER_ALL, and KO also shows an error that finishes the activity.
     */
    @Override
    public void acceptPrivacyPolicySucceeded(String result, boolean accepted) {
        if(result.equals("OK")) {
            if(accepted)
                editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.DECLINED_USER_AGREEMENT.toString());
            else {
                editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.DECLINED_ALL.toString());
                Util.deleteDataAndExit(this, dbManager);
            }
        }
        else
            editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.ASK_LATER_ALL.toString());
        editor.apply();
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
        if(result.equals("KO"))
            showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, which) -> finish());
    }

    /**
     * Same mapping as the other two: 500 leaves the status, other codes store ASK_LATER_ALL.
     */
    @Override
    public void acceptPrivacyPolicyWithHttpStatusCode(int statusCode) {
        Log.e(LOG_TAG, "acceptPrivacyHttpStatusCode" + statusCode);
        if(statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR)
            ToastManager.showCustomToast(getString(R.string.unexpected_error), this);
        else {
            editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.ASK_LATER_ALL.toString());
            editor.apply();
        }
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
    }

    /**
     * Stores ASK_LATER_PRIVACY through the shared editor and shows an error.
     */
    @Override
    public void acceptPrivacyPolicyWithException(Exception e) {
        Log.e(LOG_TAG, "acceptPrivacyException" + e);
        editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.ASK_LATER_PRIVACY.toString());
        ToastManager.showCustomToast(R.string.unexpected_error, this);
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
    }

    /**
     * Status OK shows a success dialog whose OK wipes data and exits; any other status shows an
     * error that finishes the activity.
     */
    @Override
    public void deleteAccountTaskExecuted(DeleteAccountResponseDTO deleteAccountResponseDTO) {
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
        switch (deleteAccountResponseDTO.getStatus()) {
            case "OK":
                showAlertDialog(getString(R.string.profile_delete_account_success), getString(android.R.string.ok), (dialog, which) -> Util.deleteDataAndExit(this, dbManager));
                break;
            case "KO":
            default:
                showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
        }
    }

    /**
     * 400 and 401 exit with the token alert; 500 and any other code show an error that finishes
     * the activity.
     */
    @Override
    public void deleteAccountTaskStatusCode(int statusCode) {
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
        switch (statusCode) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                showAlertDialog(getString(R.string.internalServerError), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
            default:
                Log.e(LOG_TAG, "Errore: DeleteAccountTask fallito con http status code IMPREVISTO: " + statusCode);
                showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
        }
    }

    /**
     * Util builds the error dialog from the exception; its button finishes the activity.
     */
    @Override
    public void deleteAccountTaskException(Exception e) {
        Log.e(LOG_TAG, "Errore: DeleteAccountTask fallito con eccezione: " + e.getMessage());
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
        Util.asyncTaskExecutedWithException(this, e, (dialog, which) -> finish());
    }

    /**
     * Shows free drinks for up to two wallets: one wallet shows its count, two show both counts
     * through free_drinks_holder, and all zeros hide the badge. valueAt(0) is read before the size
     * switch, so at least one entry is needed; saveAndShowWallets returns before calling this when
     * there is none.
     */
    private void updateFreeDrinksBadge() {
        AppCompatTextView freeDrinksBadge = findViewById(R.id.free_drinks_badge);
        int firstWalletFreeDrinks = walletsViewData.valueAt(0).getFreeDrinks();
        int secondWalletFreeDrinks = walletsViewData.size() == 1 ? 0 : walletsViewData.valueAt(1).getFreeDrinks();

        switch (walletsViewData.size()) {
            case 0:
                freeDrinksBadge.setVisibility(View.INVISIBLE);
                break;
            case 1:
                if(firstWalletFreeDrinks == 0)
                    freeDrinksBadge.setVisibility(View.INVISIBLE);
                else {
                    freeDrinksBadge.setVisibility(View.VISIBLE);
                    freeDrinksBadge.setText(String.valueOf(firstWalletFreeDrinks));
                }
                break;
            case 2:
                if(firstWalletFreeDrinks == 0 && secondWalletFreeDrinks == 0)
                    freeDrinksBadge.setVisibility(View.INVISIBLE);
                else {
                    freeDrinksBadge.setVisibility(View.VISIBLE);
                    freeDrinksBadge.setText(getString(R.string.free_drinks_holder, String.valueOf(firstWalletFreeDrinks), String.valueOf(secondWalletFreeDrinks)));
                }
                break;
        }
    }

    //Listeners
    private class DeleteAccountListener implements DialogInterface.OnClickListener {

        /**
         * Delete-me button of the rejection dialog: starts account deletion with the stored token
         * and user id and shows the progress dialog; results arrive in the deleteAccountTask
         * methods.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String accessToken = sharedPreferences.getString("access_token", null);
            long userId = sharedPreferences.getLong("id", 0L);
            new DeleteAccountTask(MainActivity.this).execute(new DeleteAccountTaskParameters(accessToken, userId));
            multipleProgressDialogManager.showProgressDialog(MainActivity.this, null);
        }
    }

    /**
     * Remind-later button. The first press stores today's day number; presses within 30 days of it
     * do nothing; from day 30 on, the matching acceptance task is sent with true and a
     * confirmation shown. Example: stored day 100, a press on day 129 returns, on day 130 sends.
     */
    private class RemindUserAgreementPrivacyAcceptanceListener implements DialogInterface.OnClickListener {
        int remindLaterCase;

        RemindUserAgreementPrivacyAcceptanceListener(int remindLaterCase) {
            this.remindLaterCase = remindLaterCase;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            long dayFromEpochUntilToday = System.currentTimeMillis() / MILLIS_PER_DAY;

            if(!sharedPreferences.contains("REMIND_LATER_DATE")) {
                editor.putLong("REMIND_LATER_DATE", dayFromEpochUntilToday).apply();
                return;
            }

            // After 30 days of postponing, the acceptance is sent automatically
            if(dayFromEpochUntilToday - sharedPreferences.getLong("REMIND_LATER_DATE", 0L) < 30L)
                return;

            long userId = sharedPreferences.getLong("id", 0L);
            String accessToken = sharedPreferences.getString("access_token", null);
            String message;
            switch (remindLaterCase) {
                case 2:
                    new AcceptUserAgreementTask(MainActivity.this, true).execute(new AcceptUserAgreementTaskParameters(true, userId, accessToken));
                    message = getString(R.string.user_agreement_accepted);
                    break;
                case 3:
                    new AcceptPrivacyPolicyTask(MainActivity.this, true).execute(new AcceptPrivacyPolicyTaskParameters(true, userId, accessToken));
                    message = getString(R.string.privacy_policy_accepted);
                    break;
                case 4:
                    new AcceptUserAgreementAndPrivacyTask(MainActivity.this, true).execute(new AcceptUserAgreementAndPrivacyTaskParameters(true, userId, accessToken));
                    message = getString(R.string.user_agreement_and_privacy_policy_accepted);
                    break;
                default:
                    message = "";
                    break;
            }
            // An unknown case sends nothing and shows an empty message.
            showAlertDialog(message, getString(android.R.string.ok), null);
        }
    }

    /**
     * Reject button: explains the rejection and offers to keep the account, which acts as
     * remind-later for the same case, or to delete it.
     */
    private class DeclineUserAgreementPrivacyListener implements DialogInterface.OnClickListener {
        int declineCase;

        DeclineUserAgreementPrivacyListener(int declineCase) {
            this.declineCase = declineCase;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            String message;
            switch (declineCase) {
                case 2:
                    message = getString(R.string.user_agreement_rejected);
                    break;
                case 3:
                    message = getString(R.string.privacy_policy_rejected);
                    break;
                case 4:
                    message = getString(R.string.user_agreement_and_privacy_policy_rejected);
                    break;
                default:
                    message = "";
                    break;
            }
            showAlertDialog(message, getString(R.string.do_not_delete), getString(R.string.delete_me), new RemindUserAgreementPrivacyAcceptanceListener(declineCase), new DeleteAccountListener());
        }
    }

    /**
     * Accept button: clears the remind-later date so a later postponement starts a fresh 30 days,
     * then sends the matching task; its result reaches the accept Succeeded methods, which close
     * the progress dialog.
     */
    private class AcceptUserAgreementPrivacyListener implements DialogInterface.OnClickListener {
        int acceptCase;

        AcceptUserAgreementPrivacyListener(int acceptCase) {
            this.acceptCase = acceptCase;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            multipleProgressDialogManager.showProgressDialog(MainActivity.this, null);
            long userId = sharedPreferences.getLong("id", 0L);
            String accessToken = sharedPreferences.getString("access_token", null);
            editor.remove("REMIND_LATER_DATE");
            editor.apply();

            switch (acceptCase) {
                case 2:
                    new AcceptUserAgreementTask(MainActivity.this, true).execute(new AcceptUserAgreementTaskParameters(true, userId, accessToken));
                    break;
                case 3:
                    new AcceptPrivacyPolicyTask(MainActivity.this, true).execute(new AcceptPrivacyPolicyTaskParameters(true, userId, accessToken));
                    break;
                case 4:
                    new AcceptUserAgreementAndPrivacyTask(MainActivity.this, true).execute(new AcceptUserAgreementAndPrivacyTaskParameters(true, userId, accessToken));
                    break;
            }
            dialog.dismiss();
        }
    }

    /**
     * Opens the system Bluetooth settings; a failure to start them is only logged.
     */
    private class RequestBluetoothEnablingClickListener implements DialogInterface.OnClickListener
    {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            Intent intentBluetooth = new Intent();
            intentBluetooth.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
            try
            {
                startActivity(intentBluetooth);
            }

            catch (Exception e)
            {
                Log.d(LOG_TAG, "intentBluetooth.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)" + e.getMessage());
            }

            dialog.dismiss();
        }
    }

    /**
     * Wipes app data and replaces this activity with LoginActivity.
     */
    private class Error409NewFluxListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Util.resetApplicationData(MainActivity.this, dbManager);
            Intent intentLoginActivity = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(intentLoginActivity);
            finish();
        }
    }

    /**
     * Uses the activity's own ToastManager instance rather than the static helpers used elsewhere.
     */
    private class FreeDrinksButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            toastManager.showNonOverlappingCustomToast(R.string.free_drinks_hint, MainActivity.this);
        }
    }

    private class NotificationsButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intentNotificationListActivity = new Intent(MainActivity.this, NotificationListActivity.class);
            startActivity(intentNotificationListActivity);
        }
    }

    /**
     * Registered in continueOnStartOperations and removed in onStop, so losing Wi-Fi ends a
     * session only while the activity is started.
     */
    private class WifiBroadcastReceiver extends NetworkUtils.WifiBroadcastReceiver {

        @Override
        public void wifiSwitchedOff() {
            // Losing Wi-Fi ends a BLE session only when mobile data is also off. The status
            // matches the check in safelyCheckWifiOrDataEnabled.
            if(NetworkUtils.getMobileDataStatus(MainActivity.this) != NetworkUtils.MOBILE_DATA_SWITCHED_ON)
                disconnectClicked();
        }
    }

    /**
     * Registered and removed together with the Wi-Fi receiver.
     */
    private class MobileDataSettingsObserver extends NetworkUtils.MobileDataSettingsObserver {

        MobileDataSettingsObserver(Handler handler, Context context) {
            super(handler, context);
        }

        @Override
        public void mobileDataSwitchedOff() {
            // Losing mobile data ends a session only when Wi-Fi is not switched on.
            if(NetworkUtils.getWifiStatus(MainActivity.this) != NetworkUtils.WIFI_SWITCHED_ON)
                disconnectClicked();
        }
    }

    /**
     * Opens the location settings so the user can turn GPS on; the next scan benefits from it.
     */
    private class EnableGpsClickListener implements DialogInterface.OnClickListener
    {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            dialog.dismiss();
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    /**
     * Stores DONT_ASK_AGAIN_GPS, which onScanStopped reads to stop offering the location settings.
     */
    private class DontAskAgainGpsClickListener implements DialogInterface.OnClickListener
    {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            dialog.dismiss();
            editor.putBoolean("DONT_ASK_AGAIN_GPS", true);
            editor.apply();
        }
    }

    /**
     * Returns to a fresh device list, which re-enables clicks and scans again.
     */
    private class RefreshDevicesFragmentListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            showDevicesFragmentAndStartScanning();
        }
    }

    /**
     * Asks again with the location request code, so a grant resumes the network check.
     */
    private class DeniedBluetoothAndInternetPermissionsListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            ActivityCompat.requestPermissions(MainActivity.this, PermissionsUtil.getAllNecessaryPermissions(), ACCESS_FINE_LOCATION_REQUEST_CODE);
        }
    }

    /**
     * Asks again with the startup request code, so a grant reruns the start operations.
     */
    private class DeniedBackupManagerPermissionsListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            ActivityCompat.requestPermissions(MainActivity.this, PermissionsUtil.getAllNecessaryPermissions(), ALL_PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * Closing this dialog finishes the activity.
     */
    private class StronglyDeniedPermissionsListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            finish();
        }
    }

    /**
     * Activate button of the activation dialog. Online, runs UserActivationTask with the token and
     * advertised ids; the first stored wallet, or null when there is none, goes with the task so
     * the result handler can tell a first wallet from a later one.
     */
    private class ActivateWalletClickListener implements DialogInterface.OnClickListener {
        private final String accessToken;
        private final String hexMerchantId;
        private final String hexLocationCode;
        private final String hexMachineId;
        private final String hexPolicyMask;

        ActivateWalletClickListener(String accessToken, String hexMerchantId, String hexLocationCode, String hexMachineId, String hexPolicyMask) {
            this.accessToken = accessToken;
            this.hexMerchantId = hexMerchantId;
            this.hexLocationCode = hexLocationCode;
            this.hexMachineId = hexMachineId;
            this.hexPolicyMask = hexPolicyMask;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            showProgressDialog(getString(R.string.activation));
            if (internetConnectivityMonitor.phoneIsConnectedToInternet()) {
                // getAllWallets is read twice: once to test for none, once to take the first
                // wallet.
                Wallet oldWallet = (dbManager.getAllWallets().size() == 0) ? null : dbManager.getAllWallets().get(0);

                UserActivationTask userActivationTask = new UserActivationTask(MainActivity.this, oldWallet);
                SharedPreferences sharedPreferences = MainActivity.this.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
                runOnUiThread(() -> {
                    userActivationTask.execute(new UserActivationTaskParameters(accessToken, hexMerchantId, hexLocationCode, hexMachineId, hexPolicyMask, sharedPreferences));
                });
            } else
                showNoNetworkDialog();
            dialog.dismiss();
        }
    }

    /**
     * (index + 1) % 2 flips between the two entries: index 0 moves to 1 and index 1 back to 0.
     * Fewer than two wallets ignore the tap.
     */
    private class SwapWalletListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (walletsViewData.size() < 2)
                return;

            int currentIndex = walletsViewData.indexOfKey(currentlyShowingWalletId);
            int nextIndex = (currentIndex + 1) % 2;
            currentlyShowingWalletId = walletsViewData.keyAt(nextIndex);
            showWallets();
        }
    }

    /**
     * Tap on a device in the connection grid. Clicks are disabled first; a BLE device then
     * connects directly, while an NFC device opens the scan sheet and foreground dispatch so the
     * tag read in onNewIntent names the machine. Paths that stop early leave clicks disabled until
     * enableDeviceClick runs, through a rebuilt device list or a closed NFC sheet.
     */
    private class ClickOnSelfBlueDeviceListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            disableDeviceClick();

            Device selectedDevice;

            List<Device> selfBlueDevices = DeviceManager.getInstance().getAllDevices();

            try {
                // position indexes DeviceManager's current list, which scanning can change after
                // the grid was drawn.
                selectedDevice = selfBlueDevices.get(position);
            } catch (IndexOutOfBoundsException e) {
                // UnexpectedException: something removed devices from the list while the Device Adapter was still there
                Log.e(LOG_TAG, "Error on the devices list, IndexOutOfBoundsException");
                indexOutOfBoundExceptionThrown();
                return;
            }

            if (!bleChannel.performPreliminaryDeviceCheck(selectedDevice))
                return;

            if (selectedDevice.isNfcDevice()) {
                switch (NfcUtils.getNfcStatus(MainActivity.this)) {
                    case ENABLED:
                        // Saved for onNewIntent: the tag must carry this merchant, and this
                        // wallet's credentials authenticate it.
                        selectedDeviceMerchantId = selectedDevice.getAdvertisementParser().getMerchantId();
                        selectedDeviceWalletId = selectedDevice.getPairedAccessPacketSet().getWalletId();
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        nfcScanFragment = new NfcScanFragment();
                        fragmentTransaction.add(nfcScanFragment, "nfcScanFragment");
                        // commitAllowingStateLoss adds the sheet even after the state is saved, in
                        // which case it is not restored later.
                        fragmentTransaction.commitAllowingStateLoss();

                        try {
                            nfcAdapter.enableForegroundDispatch(MainActivity.this, pendingIntent, mFilters, mTechLists);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Errore in enableForegroundDispatch: " + e.getMessage());
                            ToastManager.showCustomToast(R.string.unexpected_error, MainActivity.this);
                            stopNfc();
                            showDevicesFragmentAndStartScanning();
                        }
                        return;
                    case DISABLED:
                        // NfcUI asks the user to turn NFC on; clicks stay disabled here.
                        NfcUI.requestNfcEnabling(MainActivity.this);
                        return;
                    case NOT_PRESENT:
                        NfcUI.notifyNfcIsNotPresent(MainActivity.this, (dialog, which) -> enableDeviceClick());
                        return;
                }

                return;
            }

            bleChannel.executeBleConnection(selectedDevice);
        }
    }

    /**
     * Tap on the info grid: opens machine details only when Wi-Fi or mobile data is on, after
     * disabling clicks as the connection grid does.
     */
    private class ClickOnSelfBlueDeviceInfoListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            List<Device> selfBlueDevices;
            Device deviceSelected;
                disableDeviceClick();
            if (!safelyCheckWifiOrDataEnabled()) {

                return;
            }
            selfBlueDevices = DeviceManager.getInstance().getAllDevices();
            try {
                deviceSelected = selfBlueDevices.get(position);
            } catch (IndexOutOfBoundsException e) {
                // UnexpectedException: something removed devices from the list while the Device Adapter was still there
                Log.e(LOG_TAG, "Error on the devices list, IndexOutOfBoundsException");
                indexOutOfBoundExceptionThrown();
                return;
            }
            infoRequired(deviceSelected.getAdvertisementParser().getMachineId());
        }
    }

    /**
     * Handles the app-internal actions from getMainActivityBroadcastReceiverIntentFilter. The two
     * sync actions start a queue with the notification's ids, which sendPackets drops when another
     * queue runs; the others show the matching error. Missing extras default to 0.
     */
    private class MainActivityBrReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            if (intent.getAction() == null)
                return;

            switch (intent.getAction())
            {
                case "SYNC_NOTIFICATION":
                    long accountId = intent.getLongExtra("accountId", 0);
                    long rechargeId = intent.getLongExtra("TAPPED_NOTIFICATION_RECHARGE_ID", 0);
                    sendPackets(new TappedBonusNotificationFields(accountId, rechargeId));
                    return;
                case "HTTP_ERROR_400_OR_401":
                    hideProgressDialog();
                    Util.showAlertFor401DeleteTokenAndExit(MainActivity.this, dbManager);
                    return;
                case "server_error":
                    serverError();
                    return;
                case "409Flux":
                    error409NewFlux();
                    return;
                case "http_status_code_unexpected":
                    manageUnexpectedHttpError();
                    return;
                case "SYNC_PROMOTION_NOTIFICATION":
                    accountId = intent.getLongExtra("accountId", 0);
                    sendPackets(new TappedFreeDrinksNotificationFields(accountId));
                    return;
            }
        }
    }

    /**
     * The base receiver handles each notification type first, then the unread badge is refreshed;
     * unknown notifications leave the badge as it is.
     */
    private class MainActivityFirebaseReceiver extends FirebaseBroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction() == null)
                return;

            switch(intent.getAction()) {
                case "PROMOTION_NOTIFICATION_RECEIVED":
                    promotionNotificationReceived(context, intent);
                    updateIconNotification();
                    break;
                case "FRONT_END_BONUS_NOTIFICATION_RECEIVED":
                    bonusNotificationReceived(context, intent);
                    updateIconNotification();
                    break;
                case "INFO_NOTIFICATION_RECEIVED":
                    infoNotificationReceived(context, intent);
                    updateIconNotification();
                    break;
                case "P2P_NOTIFICATION_RECEIVED":
                    p2pNotificationReceived(context, intent);
                    updateIconNotification();
                    break;
                case "UNKNOWN_NOTIFICATION_RECEIVED":
                    unknownNotificationReceived(context);
                    break;
            }
        }
    }
}
