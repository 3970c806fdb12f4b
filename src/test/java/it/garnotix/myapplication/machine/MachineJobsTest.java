/*
 * Robolectric tests that drive MainActivity through its machine jobs against the BackendStandIn
 * backend and VendingMachine objects that advertise over the shadowed Bluetooth stack. setUp
 * enables Bluetooth and internet, binds a real BLEConnectionService, and stores the user's token
 * and name in preferences; the fields it fills are shared by every helper. A test calls open()
 * first, which creates the activity, waits for the device grid and then lets the machines
 * advertise. After that it taps grid cells, advances the main looper, and checks views, toasts,
 * dialogs, the local database and the server balance. tearDown destroys the activity and clears
 * process-wide singletons so nothing leaks into the next test.
 */
package it.garnotix.myapplication.machine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import it.garnotix.ble.core.connection.BLEConnectionService;
import it.garnotix.ble.core.device.Device;
import it.garnotix.ble.core.device.DeviceManager;
import it.garnotix.ble.core.util.ConstantsBLE;
import it.garnotix.myapplication.BackendStandIn;
import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.Phone;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.Screens;
import it.garnotix.myapplication.dto.ActivationResponseWithRechargeListDTO;
import it.garnotix.myapplication.firebase.MyFirebaseMessagingService;
import it.garnotix.myapplication.machine_info.MachineInfoActivity;
import it.garnotix.myapplication.nfc.NfcUtils;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.transactions.ForegroundSyncService;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wizard.ScreenSlidePagerActivity;
import it.garnotix.myapplication.wizard.WizardType;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.backup_on_file.BackupManager;
import it.garnotix.self_db.backup_on_file.CachedTransactionDTO;
import it.garnotix.self_db.backup_on_file.InitOperationParameters;
import it.garnotix.self_db.backup_on_file.ReadAllAccessPacketsOperationParameters;
import it.garnotix.self_db.model.Transazione;
import stubs.device.Ntag213;
import stubs.device.VendingMachine;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

/** The machine jobs from MainActivity against the backend and device stand-ins (J4-J8, J10, J28's free drinks, J32, J33). */
@RunWith(RobolectricTestRunner.class)
public class MachineJobsTest {

    /**
     * The firmware 7 advertised service UUID that most machines below announce; the free drinks
     * test uses the firmware 10 one instead.
     */
    static final String FW7 = ConstantsBLE.FIRMWARE_7_ADVERTISED_SERVICE_UUID;
    static final String EMAIL = "mia@example.com";
    Application app;
    BackendStandIn backend;
    String token;
    /**
     * Local database handle, used both to seed wallets and transactions and to check that uploads
     * emptied it.
     */
    DBManager db;
    /**
     * Set only by open(); it stays null when a test does not open the home screen, which tearDown
     * checks for.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Firebase is initialised before any activity or messaging service is built, and tearDown
        // clears the instances again.
        FirebaseApp.initializeApp(app);
        Phone.grantStartUpPermissions(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Gives the active network the internet capability so the app sees a connection from the
        // start.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        BLEConnectionService service = Robolectric.setupService(BLEConnectionService.class);
        // Robolectric binds the real service created above, so bindService calls from the app for
        // that component receive its binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEConnectionService.class), service.onBind(new Intent()));
        backend = BackendStandIn.start();
        token = backend.user(EMAIL);
        // The names written here are what the home screen joins into the user name, "Mia Rossi";
        // commit writes synchronously, so they are stored before any activity reads them.
        BackendStandIn.prefs(token, EMAIL).edit().putString("firstName", "Mia").putString("lastName", "Rossi").commit();
        db = BackendStandIn.db();
    }

    @After
    public void tearDown() {
        // Walks the activity through pause, stop and destroy so that its services and callbacks
        // end with the test.
        if (controller != null)
            controller.pause().stop().destroy();
        // DeviceManager is a getInstance singleton, so without this its devices would still be
        // listed in the next test.
        DeviceManager.getInstance().deleteAllDevices();
        FirebaseApp.clearInstancesForTest();
    }

    /** Opens the home screen (the opening sync brings the wallet's packets and balance) and lets the machines advertise. */
    void open(int walletId, VendingMachine... machines) throws Exception {
        // A walletId of 0 seeds no local wallet, which is how the activation test starts without
        // any wallet.
        if (walletId != 0)
            db.insertWallet(BackendStandIn.localWallet(walletId, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The grid gets its adapter only after the opening sync, so machines advertised earlier
        // could find no grid to appear in.
        BackendStandIn.await(() -> grid() != null && grid().getAdapter() != null);
        for (VendingMachine machine : machines)
            machine.advertise();
        // Runs the work posted by the advertisements so the grid lists the machines before the
        // caller taps.
        shadowOf(Looper.getMainLooper()).idle();
    }

    GridView grid() {
        return activity.findViewById(R.id.devicesGrid);
    }

    View cell(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    /** Taps the machine with this name in the device grid. */
    void tap(String name) {
        // Matches on the readable name, which can differ from the advertised one: the machine
        // advertised as "nfcGate" is tapped as "Gate". A name with no match taps nothing, and the
        // DeviceManager index is used as the grid position.
        List<Device> devices = DeviceManager.getInstance().getAllDevices();
        for (int i = 0; i < devices.size(); i++)
            if (name.equals(devices.get(i).getReadableName()))
                tap(grid(), i);
    }

    void tap(GridView grid, int position) {
        // Builds a fresh cell view through the adapter and passes the position as both position
        // and id.
        grid.performItemClick(cell(grid, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void idleFor(int seconds) {
        // Moves the main looper's clock forward, so delayed tasks such as the scan timeout fire
        // within the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The alert showing this message, or null. */
    static android.app.AlertDialog dialog(String message) {
        // Looks only at AlertDialogs that are still showing; String.valueOf turns a missing
        // message into "null", so it never equals a real string.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof android.app.AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage())))
                return (android.app.AlertDialog) d;
        return null;
    }

    static String lastToast() {
        // A toast with a custom TextView is read from that view, and any other toast through
        // Robolectric's text; at least one toast must have been shown first.
        return ShadowToast.getLatestToast().getView() instanceof TextView ? String.valueOf(((TextView) ShadowToast.getLatestToast().getView()).getText())
                : ShadowToast.getTextOfLatestToast();
    }

    int serverBalance(int wallet) throws Exception {
        // Runs a sync with no transactions and reads the balance from the walletInfo of its
        // response, so each call is itself a round trip to the backend.
        return backend.sync(token, wallet).getAsJsonObject("walletInfo").get("balance").getAsInt();
    }

    @Test
    public void homeScreenShowsTheWalletAndTheMachinesWithTheirState() throws Exception {
        int wallet = backend.wallet(token);
        // A 700 cent recharge, which the opening sync turns into the balance checked below.
        backend.server.addRecharge(wallet, 1, 700);
        open(wallet, new VendingMachine("Paired", FW7, 258, 21, 0x01, 3, 1),
                new VendingMachine("Other", FW7, 4660, 22, 0x01, 3, 1),
                new VendingMachine("Off", FW7, 258, 23, 0x01, 3, ConstantsBLE.DEC_DISABLED),
                new VendingMachine("nfcGate", FW7, 258, 24, 0x01, 3, 1));
        assertEquals("Caffe Stand-in", text(R.id.txtMerchant));
        assertEquals("Mia Rossi", text(R.id.txtUserName));
        assertEquals(Util.formatToStringAmount(700, 2L, "EUR"), text(R.id.activity_main_balance));
        assertEquals(View.GONE, activity.findViewById(R.id.activity_main_no_devices_found_layout).getVisibility());
        GridView grid = grid();
        // All four advertised machines are listed, including the disabled one and the one from
        // another merchant.
        assertEquals(4, grid.getAdapter().getCount());
        // Expected left and right icons per grid position, in the order the machines advertised:
        // merchant 4660 differs from the wallet's 258 and gets the gear, and the nfc machine gets
        // the NFC icon on the right.
        int[][] icons = {{R.drawable.ic_icon_ok, R.drawable.ic_arrow_right}, {R.drawable.ic_icon_gear, R.drawable.ic_arrow_right},
                {R.drawable.ic_icon_ok, R.drawable.ic_arrow_right}, {R.drawable.ic_icon_ok, R.drawable.ic_nfc_connect}};
        for (int i = 0; i < 4; i++) {
            View cell = cell(grid, i);
            assertEquals(icons[i][0], shadowOf(((ImageView) cell.findViewById(R.id.grid_item_device_icon_left)).getDrawable()).getCreatedFromResId());
            assertEquals(icons[i][1], shadowOf(((ImageView) cell.findViewById(R.id.grid_item_device_icon_right)).getDrawable()).getCreatedFromResId());
            // Only position 2, the machine advertised with DEC_DISABLED, has the blue-gray
            // background.
            assertEquals(i == 2, shadowOf(cell.getBackground()).getCreatedFromResId() == R.color.SelfBlueGray);
        }
    }

    @Test
    public void payingOverBleDebitsStoresAndUploadsOnDisconnect() throws Exception {
        int wallet = backend.wallet(token);
        backend.server.addRecharge(wallet, 1, 500);
        VendingMachine machine = new VendingMachine("Bar", FW7, 258, 21, 0x01, 3, 1);
        open(wallet, machine);
        tap("Bar");
        idleFor(11); // the scan ends, then the queued connection starts
        // An access packet on the machine shows that the app connected and sent it.
        assertNotNull(machine.getAccessPacket());
        assertEquals(Util.formatToStringAmount(500, 2L, "EUR"), text(R.id.txtCredit));
        assertFalse(text(R.id.txtCounterRemains).isEmpty());

        // A vend of 120 against the 500 balance leaves 500 − 120 = 380, which both the credit text
        // and, after upload, the server must show.
        machine.vend(4, 120);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.product_select) + ": " + Util.formatToStringAmount(120, 2L, "EUR"), lastToast());
        assertEquals(Util.formatToStringAmount(380, 2L, "EUR"), text(R.id.txtCredit));
        // The payment is kept locally until the connection ends.
        assertTrue(db.containsTransactions());

        idleFor(5);
        activity.findViewById(R.id.btnDisconnect).performClick();
        // Disconnecting uploads the stored transactions; the database empties only when the upload
        // has gone through.
        BackendStandIn.await(() -> !db.containsTransactions());
        assertFalse(db.containsTransactions());
        assertEquals(380, serverBalance(wallet));
    }

    @Test
    public void freeDrinksRedeemedFromTheirNotificationAreSpentAtTheMachineUntilFinished() throws Exception {
        int wallet = backend.wallet(token);
        backend.server.addRecharge(wallet, 1, 500);
        VendingMachine machine = new VendingMachine("Bar", ConstantsBLE.FIRMWARE_10_ADVERTISED_SERVICE_UUID, 258, 21, 0x01, 3, 1);
        open(wallet, machine);
        // The promotion end is in seconds for the backend, while the push and the stored expiry
        // below use milliseconds, end × 1000.
        long end = System.currentTimeMillis() / 1000 + 3600;
        backend.server.addPromotion(wallet, 1, 2, 100, 0, 0, 0, end);
        Bundle push = new Bundle();
        for (String[] kv : new String[][]{{"type", "4"}, {"walletId", String.valueOf(wallet)}, {"endPromotion", end * 1000 + ""}, {"message", "2 free drinks"}})
            push.putString(kv[0], kv[1]);
        push.putLong("google.sent_time", System.currentTimeMillis());
        // The message is delivered straight to the service, as Firebase would after the push
        // arrives.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));

        activity.findViewById(R.id.activity_main_notification_slot).performClick();
        NotificationListActivity list = Screens.next(activity, NotificationListActivity.class);
        RecyclerView rows = list.findViewById(R.id.notification_list);
        // A RecyclerView creates child views only after measure and layout, so without these
        // getChildAt(0) would find no row.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        rows.getChildAt(0).performClick();
        // Confirms the redeem prompt shown after tapping the notification row.
        Screens.ok();
        BackendStandIn.await(() -> activity.getString(R.string.free_drinks_activated).equals(lastToast()));
        // The expiry saved for the wallet is the push's endPromotion value.
        assertEquals(end * 1000, Util.getFreeDrinksExpirationTimeMilliseconds(BackendStandIn.prefs(token, EMAIL), wallet));
        assertEquals("2", text(R.id.free_drinks_badge));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.free_drinks_badge).getVisibility());

        tap("Bar");
        idleFor(11);
        assertEquals("2", text(R.id.connection_fragment_free_drinks_badge));
        machine.vend(4, 120);
        shadowOf(Looper.getMainLooper()).idle();
        // This free drink is charged 0, so the credit stays at 500 and the connection badge counts
        // down from 2 to 1.
        assertEquals(activity.getString(R.string.product_select) + ": " + Util.formatToStringAmount(0, 2L, "EUR"), lastToast());
        assertEquals(Util.formatToStringAmount(500, 2L, "EUR"), text(R.id.txtCredit));
        assertEquals("1", text(R.id.connection_fragment_free_drinks_badge));
        // The second vend uses the last free drink, which brings up the finished warning.
        machine.vend(5, 150);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(dialog(activity.getString(R.string.free_drinks_finished_warning)));
        BackendStandIn.await(() -> !db.containsTransactions());
        // After the upload the server still holds 500, so neither vend was charged.
        assertEquals(500, serverBalance(wallet));
        // Once the drinks run out, the stored expiry goes back to 0 and the home badge is hidden.
        assertEquals(0, Util.getFreeDrinksExpirationTimeMilliseconds(BackendStandIn.prefs(token, EMAIL), wallet));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.free_drinks_badge).getVisibility());
    }

    @Test
    public void refusalsBeforeConnecting() throws Exception {
        int wallet = backend.wallet(token);
        VendingMachine bar = new VendingMachine("Bar", FW7, 258, 21, 0x01, 3, 1);
        open(wallet, new VendingMachine("Off", FW7, 258, 23, 0x01, 3, ConstantsBLE.DEC_DISABLED), bar);
        tap("Off");
        // A disabled machine is refused with a toast, and no connection is attempted.
        assertEquals(activity.getString(R.string.machineDisable), lastToast());

        // packet outdated: the last transaction holds the packet of the other length; the sync uploads it and rescans, no connection
        String stale = db.getAllWallets().get(0).getAccessPacket63bytes();
        // The packet from the wallet's 63-byte field is given to the transaction, so the app's
        // check finds a packet of the other length and treats the access packet as outdated.
        Transazione last = new Transazione(-1, wallet, 1, 1, System.currentTimeMillis(), 258L, 0, 0L, 21L, 1L, 0, 0, "", stale, 0L);
        // The transaction goes into both the transaction store and the temp store, so the sync on
        // tap has something to upload.
        db.insertTransaction(last, wallet);
        db.insertTempTransaction(last);
        bar.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        tap("Bar");
        // Instead of connecting, the tap runs a sync that uploads the queued transaction, and the
        // test waits for that.
        BackendStandIn.await(() -> !db.containsTransactions());
        assertFalse(db.containsTransactions());

        // no network (the sync above refreshed the list)
        shadowOf(Looper.getMainLooper()).idle();
        bar.advertise();
        // With Wi-Fi off, the tap is expected to show the switch-on dialog rather than connect.
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        tap("Bar");
        assertNotNull(dialog(activity.getString(R.string.activity_main_switch_on_wifi_or_data)));
        idleFor(11);
        // Even after the scan window has passed, no access packet reached the machine, so the tap
        // never connected.
        assertNull(bar.getAccessPacket());
    }

    @Test
    public void paymentsAreKeptInTheEncryptedBackupFile() throws Exception {
        int wallet = backend.wallet(token);
        VendingMachine machine = new VendingMachine("Bar", FW7, 258, 21, 0x01, 3, 1);
        open(wallet, machine);
        tap("Bar");
        idleFor(11);
        // insertCoin returns the packet for this payment, which is then looked for both in the raw
        // file and in the decrypted backup.
        String coin = machine.insertCoin(200);
        shadowOf(Looper.getMainLooper()).idle();
        File file = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOCUMENTS) + Util.getBackupFileName(app));
        BackendStandIn.await(file::exists);
        // ISO-8859-1 maps each byte to one character, so any byte content can be searched; the
        // packet must not appear there in plain text.
        assertFalse(new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.ISO_8859_1).contains(coin));
        BackupManager reader = new BackupManager();
        // The reader has to be initialised with the same app name and file name before it can read
        // the wallet's entries.
        reader.performOperationForWallet(new InitOperationParameters(Util.createSafeAppNameWithProductFlavor(app), Util.getBackupFileName(app)));
        CachedTransactionDTO[] saved = reader.performOperationForWallet(new ReadAllAccessPacketsOperationParameters(wallet));
        // The most recent entry in the backup is the packet from this payment.
        assertEquals(coin, saved[saved.length - 1].getAccessPacket());
    }

    @Test
    public void tappingAnUnpairedMachineActivatesTheWalletUpToTwo() throws Exception {
        // With no local wallet, opening the home screen starts the wallet creation wizard.
        open(0);
        Intent wizard = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScreenSlidePagerActivity.class.getName(), wizard.getComponent().getClassName());
        assertEquals(WizardType.CREATE_WALLET, wizard.getSerializableExtra("WIZARD_TYPE"));
        Robolectric.buildActivity(ScreenSlidePagerActivity.class, wizard).setup().get().findViewById(R.id.finishButton).performClick();
        // Pausing, stopping and restarting the activity mimics coming back from the wizard, so the
        // home screen resumes.
        controller.pause().stop();
        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        BackendStandIn.await(() -> grid() != null && grid().getAdapter() != null);
        new VendingMachine("New", FW7, 258, 21, 0x01, 3, 1).advertise();
        shadowOf(Looper.getMainLooper()).idle();
        tap("New");
        // Tapping a machine of a merchant with no wallet asks for activation, and the positive
        // button confirms it.
        dialog(activity.getString(R.string.mustActivation)).getButton(Dialog.BUTTON_POSITIVE).performClick();
        BackendStandIn.await(() -> db.getAllWallets().size() == 1);
        // The new wallet takes the merchant id of the tapped machine.
        assertEquals(258L, (long) db.getAllWallets().get(0).getMerchantId());
        Intent created = shadowOf(activity).getNextStartedActivity();
        assertEquals(WizardType.WALLET_CREATED, created.getSerializableExtra("WIZARD_TYPE"));
        Robolectric.buildActivity(ScreenSlidePagerActivity.class, created).setup().get().findViewById(R.id.finishButton).performClick();
        controller.pause().stop();
        controller.restart().start().resume();
        // The test waits until the device list is empty, so the machines advertised next are the
        // only ones listed.
        BackendStandIn.await(() -> DeviceManager.getInstance().getAllDevices().isEmpty());

        // a later wallet (a merchant without loyalty card): a toast, and the machine list takes taps again
        new VendingMachine("Second", FW7, 4660, 42, 0x02, 3, 1).advertise();
        shadowOf(Looper.getMainLooper()).idle();
        tap("Second");
        dialog(activity.getString(R.string.mustActivation)).getButton(Dialog.BUTTON_POSITIVE).performClick();
        BackendStandIn.await(() -> db.getAllWallets().size() == 2);
        // A second wallet is reported only by a toast, with no wizard started.
        assertEquals(activity.getString(R.string.wallet_created), lastToast());
        shadowOf(Looper.getMainLooper()).idle();
        new VendingMachine("Third", FW7, 258, 25, 0x03, 3, 1).advertise();
        shadowOf(Looper.getMainLooper()).idle();
        tap("Third");
        dialog(activity.getString(R.string.mustActivation)).getButton(Dialog.BUTTON_POSITIVE).performClick();
        String max = activity.getString(R.string.maxNumberOfAllowedWallets);
        // A third activation is refused with the maximum-wallets dialog and leaves the count at 2.
        BackendStandIn.await(() -> dialog(max) != null);
        assertNotNull(dialog(max));
        assertEquals(2, db.getAllWallets().size());
    }

    @Test
    public void nfcMachineWaitsForItsMerchantsTag() throws Exception {
        // NFC hardware, the NFC system feature and an enabled adapter are all set, so the app
        // treats NFC as available.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(app);
        shadowOf(nfc).setEnabled(true);
        JsonObject activation = backend.server.api("POST", "https://api.example/wallet/v5/accounts", token, "{\"merchantId\":\"0102\",\"locationCode\":\"01\",\"machineId\":\"0042\"}");
        // Credentials from the activation response are stored in preferences; the tags below must
        // match them.
        NfcUtils.updateNfcCredentials(BackendStandIn.prefs(token, EMAIL), new Gson().fromJson(activation, ActivationResponseWithRechargeListDTO.class));
        VendingMachine machine = new VendingMachine("nfcGate", FW7, 258, 24, 0x01, 3, 1);
        open(activation.getAsJsonObject("account").get("id").getAsInt(), machine);
        tap("Gate");
        // Tapping an NFC machine opens the scan fragment and waits for a tag, without connecting
        // over Bluetooth yet.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("nfcScanFragment"));
        assertNull(machine.getAccessPacket());

        // Both tags carry the same password and PACK bytes and differ only in merchant id, so this
        // refusal comes from the merchant check.
        controller.newIntent(new Ntag213(new byte[]{1, 2, 3, 4}, new byte[]{5, 6}, 4660, 24).tapOn(nfc));
        assertEquals(activity.getString(R.string.nfc_wrong_merchant), lastToast());
        controller.newIntent(new Ntag213(new byte[]{1, 2, 3, 4}, new byte[]{5, 6}, 258, 24).tapOn(nfc));
        idleFor(11);
        // The tag with the matching merchant lets the queued connection run, and the machine
        // receives its packet.
        assertNotNull(machine.getAccessPacket());
    }

    @Test
    public void infoGridOpensTheMachinePage() throws Exception {
        open(backend.wallet(token), new VendingMachine("Bar", FW7, 258, 21, 0x01, 3, 1));
        tap(activity.findViewById(R.id.devicesInfoGrid), 0);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(MachineInfoActivity.class.getName(), info.getComponent().getClassName());
        MachineInfoActivity page = Robolectric.buildActivity(MachineInfoActivity.class, info).setup().get();
        WebView web = (WebView) findWebView(page.getWindow().getDecorView());
        // The info page loads a URL whose tag parameter is 21, the same value the machine was
        // built with.
        assertEquals("https://api.machines.example/v1/info?tag=21", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * A depth-first search that returns the first WebView in pre-order, or null if the tree has
     * none.
     */
    static View findWebView(View view) {
        if (view instanceof WebView)
            return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The next ForegroundSyncService intent of these, or null. */
    static Intent service(java.util.function.Supplier<Intent> next) {
        // Pulls intents from the queue until one is for ForegroundSyncService; every other intent
        // read along the way is taken off the queue and lost.
        for (Intent intent = next.get(); intent != null; intent = next.get())
            if (ForegroundSyncService.class.getName().equals(intent.getComponent().getClassName()))
                return intent;
        return null;
    }

    @Test
    public void drawerSyncAndBackgroundServiceUploadUnsentTransactions() throws Exception {
        int wallet = backend.wallet(token);
        backend.server.addRecharge(wallet, 1, 500);
        open(wallet);
        idleFor(11);
        // With no machine advertised, the scan ends and the empty-state layout is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_main_no_devices_found_layout).getVisibility());
        Transazione purchase = new Transazione(-1, wallet, 1, 1, System.currentTimeMillis(), 258L, 10, 150L, 66L, 1L, 0, 350,
                "", BackendStandIn.purchase(wallet, 1, 150), 0L);
        db.insertTransaction(purchase, wallet);
        db.insertTempTransaction(purchase);

        RecyclerView drawer = activity.findViewById(R.id.RecyclerView);
        drawer.measure(0, 0);
        drawer.layout(0, 0, 500, 2000);
        // The drawer item at adapter position 4 starts a sync; measure and layout are needed first
        // so that view holders exist.
        drawer.findViewHolderForAdapterPosition(4).itemView.performClick();
        BackendStandIn.await(() -> !db.containsTransactions());
        // The 150 purchase brings the 500 recharge down to 500 − 150 = 350 on the server.
        assertEquals(350, serverBalance(wallet));

        // J32: leaving with unsent transactions starts the service, coming back stops it; the service uploads them itself
        Transazione second = new Transazione(-1, wallet, 1, 2, System.currentTimeMillis(), 258L, 10, 100L, 66L, 1L, 0, 250,
                "", BackendStandIn.purchase(wallet, 2, 100), 0L);
        db.insertTransaction(second, wallet);
        db.insertTempTransaction(second);
        controller.pause().stop();
        // Stopping the activity while transactions are unsent has to start the sync service.
        Intent started = service(shadowOf(app)::getNextStartedService);
        assertNotNull(started);
        // The service runs from the intent the app sent and uploads by itself, taking the server
        // from 350 − 100 to 250.
        ServiceController<ForegroundSyncService> syncService = Robolectric.buildService(ForegroundSyncService.class, started).create().startCommand(0, 1);
        ForegroundSyncService sync = syncService.get();
        BackendStandIn.await(() -> !db.containsTransactions());
        assertEquals(250, serverBalance(wallet));
        assertTrue(shadowOf(sync).isStoppedBySelf());
        // Stopped, it leaves no periodic send behind: a purchase made afterwards waits for the app.
        syncService.destroy();
        // This purchase is written only to the transaction store, and nothing is sent for it
        // during the 15 idle minutes.
        Transazione third = new Transazione(-1, wallet, 1, 3, System.currentTimeMillis(), 258L, 10, 50L, 66L, 1L, 0, 200,
                "", BackendStandIn.purchase(wallet, 3, 50), 0L);
        db.insertTransaction(third, wallet);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        BackendStandIn.settle();
        assertTrue(db.containsTransactions());
        controller.restart().start().resume();
        // Resuming the activity stops the sync service.
        assertNotNull(service(shadowOf(app)::getNextStoppedService));
        BackendStandIn.await(() -> !shadowOf(app).getBoundServiceConnections().isEmpty()); // the channel is bound again before tearDown stops it
    }
}
