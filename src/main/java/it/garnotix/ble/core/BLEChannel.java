package it.garnotix.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import it.garnotix.ble.core.access_packet.AccessPacketParser;
import it.garnotix.ble.core.access_packet.AccessPacketParserBuilder;
import it.garnotix.ble.core.access_packet.AccessPacketsSet;
import it.garnotix.ble.core.advertisement.AdvertisementParser;
import it.garnotix.ble.core.connection.BLEConnectionService;
import it.garnotix.ble.core.connection.BLEConnectionServiceListener;
import it.garnotix.ble.core.device.Device;
import it.garnotix.ble.core.device.DeviceManager;
import it.garnotix.ble.core.scanning.BLEScanner;
import it.garnotix.ble.core.scanning.BLEScannerListener;
import it.garnotix.ble.core.util.ConstantsBLE;
import it.garnotix.ble.core.util.Converters;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * BLEChannel è la classe che si occupa di:
 * 1. creare uno BLEScanner
 * 2. chiedere allo BLEScanner di iniziare/fermare una scansione
 * 3. ricevere callback di eventi dallo scanner e da BLEConnectionService
 * 4. analizzare i pacchetti di advertisement
 * 5. registrare i Device trovati nel DeviceManager
 * 6. la connessione ble è gestita da BLEConnectionService, che viene bindato tramite bindBLEService
 */
public class BLEChannel implements BLEScannerListener, BLEConnectionServiceListener {

    private static final String LOG_TAG = "BLEChannel";

    //Riferimento a BluetoothAdapter
    private BluetoothAdapter bluetoothAdapter;

    //Istanza dello scanner
    private BLEScanner bleScanner;

    //Observer
    private WeakReference<BLEChannelListener> bleChannelObserverWeakReference;

    private BLEConnectionService bleConnectionService;
    private boolean serviceConnected = false;
    private ServiceConnection mServiceConnection = new BLEServiceConnection();

    //Pacchetti noti dei wallets attivi, indicizzati per "locationCode.merchantId"
    private Map<String, AccessPacketsSet> activeWalletsAccessPackets;

    //SingleTon
    private static BLEChannel sharedInstance;

    /**
     * @param bleChannelListener listener
     * @return BLEChannel singleton instance
     */
    public synchronized static BLEChannel getSharedInstance(BLEChannelListener bleChannelListener) throws Exception {
        if (sharedInstance == null) {
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // A device without Bluetooth support makes this throw on every call, since no instance
            // is stored.
            if (adapter == null) {
                //Caso in cui il dispositivo non supporti Bluetooth
                throw new Exception("default BluetoothAdapter is null");
            }
            sharedInstance = new BLEChannel(bleChannelListener, adapter);
        } else {
            sharedInstance.bleChannelObserverWeakReference = new WeakReference<>(bleChannelListener);
        }
        return sharedInstance;
    }

    /**
     * @param bleChannelListener interfaccia del Listener
     * @param bluetoothAdapter   riferimento all'adapter di sistema
     *                           Costruttore privato
     */
    private BLEChannel(BLEChannelListener bleChannelListener, BluetoothAdapter bluetoothAdapter) {
        this.bluetoothAdapter = bluetoothAdapter;
        this.bleChannelObserverWeakReference = new WeakReference<>(bleChannelListener);
    }

    /***
     * BLEServiceConnection è il Listener del connection Service
     */
    private class BLEServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be the one exposed by BLEConnectionService; registering as observer
            // before taking the service means callbacks reach this channel from the start.
            BLEConnectionService.SelfBlueBLEServiceBinder bleBinder = (BLEConnectionService.SelfBlueBLEServiceBinder) service;
            bleBinder.setObserver(BLEChannel.this);
            bleConnectionService = bleBinder.getService();
            // notifico il listener
            if (bleChannelObserverWeakReference.get() != null)
                bleChannelObserverWeakReference.get().onBleServiceBind();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the service process dies, not on unbindService; serviceConnected stays
            // true, so bindBLEService will not bind again.
            Log.d(LOG_TAG, "onServiceDisconnected");
            bleConnectionService = null;
            if (bleChannelObserverWeakReference.get() != null)
                bleChannelObserverWeakReference.get().onBleServiceUnbind();
        }
    }

    /**
     * @param context context usato per il binding del servizio BLEConnectionService, se non già bindato
     */
    public synchronized void bindBLEService(Context context) throws SecurityException {
        // serviceConnected holds bindService's return value, which is true once a bind was
        // requested, before onServiceConnected runs.
        if (!serviceConnected) {
            Log.d(LOG_TAG, "bindBLEService false -> true");
            Intent intent = new Intent(context, BLEConnectionService.class);

            try {
                // Bind the service so it can be actually started.
                // There's no need to start the service directly, it will be handled properly due to binding.
                serviceConnected = context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

            } catch (Exception e) {
                Log.e(LOG_TAG, "BLEChannel.bindBLEService failing on context.bindService:\n" + e.getMessage());
                serviceConnected = false;
            }
        }
    }

    /**
     * Esegue l'unbind del servizio e resetta lo stato e l'istanza singleton di BLEChannel
     */
    public synchronized void unbindBLEServiceAndResetBLEChannelInstance(Context context) {
        // Cleanup in finally always runs, even if unbindService throws, e.g. when nothing was
        // bound.
        try{
            context.unbindService(mServiceConnection);
        }
        catch (Exception e){
            Log.e(LOG_TAG, "Exception during context.unbindService on unbindBLEServiceAndResetBLEChannelInstance(): " + e.getMessage());
        }
        finally {
            serviceConnected = false;
            // The instance cannot be bound again after this; the next getSharedInstance call
            // builds a new channel with a new ServiceConnection.
            mServiceConnection = null;
            bluetoothAdapter = null;
            if (bleScanner != null){
                bleScanner.resetInstance();
                bleScanner = null;
            }
            bleChannelObserverWeakReference = new WeakReference<>(null);
            // Only the static reference is cleared; callers still holding this instance see a null
            // adapter and a cleared listener.
            sharedInstance = null;
        }
    }

    /**
     * @return lo stato dell'adapter di sistema
     * @throws NullPointerException bluetoothAdapter non inizializzato
     */
    public boolean bleAdapterIsEnabled() throws NullPointerException {
        Objects.requireNonNull(bluetoothAdapter, "bluetoothAdapter is null");
        return this.bluetoothAdapter.isEnabled();
    }

    /**
     * @param accessPacketsSet Serve a caricare la lista di pacchetti che l'sdk può interpretare
     */
    public void setKnownAccessPackets(Map<String, AccessPacketsSet> accessPacketsSet) {
        this.activeWalletsAccessPackets = accessPacketsSet;
    }

    /**
     * Se bleConnectionService è istanziato, annulla le iscrizioni alle caratteristiche e disconnette
     */
    public void unsubscribeFromBLECharacteristicsAndDisconnect() {
        Log.d(LOG_TAG, "unsubscribeFromBLECharacteristicsAndDisconnect");
        if (null != bleConnectionService) {
            bleConnectionService.unsubscribeFromBLECharacteristicsAndDisconnect();
        }
    }

    /***
     * @param scanPeriod durata della scansione, passata a BLEScanner.startScanning
     */
    public void createScannerIfNeededAndStartScanning(final int scanPeriod) throws NullPointerException {
        Objects.requireNonNull(bluetoothAdapter, "bluetoothAdapter == null");
        // The scanner is taken through BLEScanner.getInstance on every call, and a new scan starts
        // only when none is running, so repeated calls do not restart an ongoing scan.
        this.bleScanner = BLEScanner.getInstance(this, bluetoothAdapter);
        if (!this.bleScanner.scanIsOngoing())
            bleScanner.startScanning( scanPeriod);
    }

    /***
     * @param device dispositivo selezionato
     * @return true se il dispositivo supera i controlli preliminari e si può procedere con la connessione
     */
    public boolean performPreliminaryDeviceCheck(Device device) {
        // Checks run in a fixed order and stop at the first failure, so the listener gets at most
        // one notification for each call.
        if (null == bleChannelObserverWeakReference.get())
            return false;

        if (!bleChannelObserverWeakReference.get().safelyCheckWifiOrDataEnabled())
            return false;

        if (!device.isEnabled()) {
            bleChannelObserverWeakReference.get().notifyMachineNotEnabled();
            return false;
        }

        //Raccolgo dati dal pacchetto advertise
        AdvertisementParser advertisementParser = device.getAdvertisementParser();
        int advLocationCode = advertisementParser.getLocationCode();
        int advMerchantId = advertisementParser.getMerchantId();

        //Se associato a un wallet e non connesso controllo i pacchetti
        if (device.isPairedToAUserWallet() && !device.isConnected()) {
            //Controllo se il set di pacchetti esiste
            activeWalletsAccessPackets = bleChannelObserverWeakReference.get().getKnownLocationCodesAndMerchantIds();
            String key = advLocationCode + "." + advMerchantId;
            AccessPacketsSet selectedWalletExistingAccessPacketsSet = activeWalletsAccessPackets.get(key);
            if (null == selectedWalletExistingAccessPacketsSet) {
                bleChannelObserverWeakReference.get().invalidAccessPacketFound();
                return false;
            }

            //Assegno il set trovato
            device.setPairedAccessPacketSet(selectedWalletExistingAccessPacketsSet);

            //Controllo che tutti i pacchetti nella lista che mi è pervenuta non siano vuoti o di lunghezza errata
            for (Map.Entry<String, AccessPacketsSet> entry : activeWalletsAccessPackets.entrySet()) {
                boolean emptyPacketsFound = entry.getValue().hasAnEmptyPacket();
                boolean badLengthFound = entry.getValue().hasAWrongLengthPacket();

                if (emptyPacketsFound || badLengthFound) {
                    bleChannelObserverWeakReference.get().invalidAccessPacketFound();
                    return false;
                }
            }

            // Error packets are checked only after all sets passed the empty and length checks, so
            // a set with both problems reports invalidAccessPacketFound.
            for (Map.Entry<String, AccessPacketsSet> entry : activeWalletsAccessPackets.entrySet()) {
                if (entry.getValue().hasAnErrorPacket()) {
                    bleChannelObserverWeakReference.get().errorPacketFound();
                    return false;
                }
            }

            //Un set con pacchetto esteso di default non è valido
            if (device.getPairedAccessPacketSet().hasDefaultExtendedPacket()) {
                bleChannelObserverWeakReference.get().invalidAccessPacketFound();
                return false;
            }

            //Il set di pacchetti deve essere aggiornato
            if ((device.accessPacketSetNeedsToBeUpdated())) {
                bleChannelObserverWeakReference.get().invalidAccessPacketFound();
                return false;
            }

            //Controllo se la promozione percentuale è esaurita
            AccessPacketParser accessPacketParser = new AccessPacketParserBuilder(device.getPairedAccessPacket()).build();

            if (accessPacketParser.hasFullyUsedPerCentPromotion()) {
                bleChannelObserverWeakReference.get().perCentDiscountExpired(advLocationCode, advMerchantId);
                return false;
            }

            //Device.isAuthorized
            if (!device.isAuthorized()) {
                bleChannelObserverWeakReference.get().policyMaskActivationRequired();
                return false;
            }

            //controllo di sicurezza
            if (null == bleConnectionService)
                return false;
        } else {
            // Unpaired or already connected devices take this branch: scanning is stopped and the
            // listener is asked for wallet activation with the advertised values in hex, e.g.
            // location code 255 becomes "ff".
            if (null != bleScanner && bleScanner.scanIsOngoing())
                bleScanner.stopScanning();

            String hexMachineId = advertisementParser.getHexMachineId();
            String hexLocationCode = Long.toHexString(advertisementParser.getLocationCode());
            String hexPolicy = Long.toHexString(advertisementParser.getPolicy());
            String hexMerchantId = Long.toHexString(advertisementParser.getMerchantId());

            bleChannelObserverWeakReference.get().selectedDeviceNeedsWalletActivation(hexMachineId, hexLocationCode, hexPolicy, hexMerchantId);

            return false;
        }
        //Se tutto ok ritorno true
        return true;
    }

    /***
     * @param device dispositivo a cui connettersi; se la scansione è in corso viene prima fermata
     */
    public void executeBleConnection(Device device) {
        // When a scan is running, the connection is handed to the listener together with the
        // service and the device, and the scan is stopped only after that, so the listener can
        // connect once onScanStopped arrives.
        if (null != bleScanner && bleScanner.scanIsOngoing()) {
            bleChannelObserverWeakReference.get().waitStopScanToStartConnection(bleConnectionService, device);
            bleScanner.stopScanning();
        } else {
            // The listener hears onConnectionStarted before connect is called on the service.
            bleChannelObserverWeakReference.get().onConnectionStarted();
            bleConnectionService.connect(device);
        }
    }

    /**
     * @param packet scrivi un pacchetto di selezione
     */
    public void writeSelectionPacket(String packet) {
        bleConnectionService.writeSelectionOnConnectedDevice(packet);
    }

    /***
     * @param errorCode codice errore fornito dall'API di scansione se la scansione fallisce
     */
    @Override
    public void scanFailed(int errorCode) {
        if (bleChannelObserverWeakReference.get() != null)
            bleChannelObserverWeakReference.get().onScanFailed(errorCode);
    }

    /**
     * @param scanResult risultato di scansione ricevuto dallo scanner
     */

    @Override
    public void scanResultFound(ScanResult scanResult) {

        // Advertisements without a scan record, or without any service UUID, are dropped before
        // parsing, so every device in DeviceManager has a service id taken from the first
        // advertised UUID.
        BluetoothDevice bluetoothDevice = scanResult.getDevice();
        ScanRecord advertisementData = scanResult.getScanRecord();
        if (advertisementData == null)
            return;

        String hexAdvertisementData = Converters.bytesToHex(advertisementData.getBytes());
        String localName = bluetoothDevice.getName();
        String advertisementDeviceName = localName != null ? localName.trim() : "No Name";
        List<ParcelUuid> serviceUUIDs = advertisementData.getServiceUuids();
        if (serviceUUIDs == null || serviceUUIDs.isEmpty()) {
            return;
        }
        String advertisementDeviceServiceId = serviceUUIDs.get(0).toString();

        Log.d(LOG_TAG, "onLeScan - name: " + advertisementDeviceName + ", device: " + bluetoothDevice.getAddress());

        // Devices whose trimmed name is exactly "SELFBLUE 2.0" are ignored; the comparison is
        // case-sensitive and happens after trimming.
        if (advertisementDeviceName.equals(ConstantsBLE.UNCONFIGURED_SELFBLUE_DEVICE_NAME)) {
            return;
        }
        AdvertisementParser parser;
        // A parse failure only logs and drops this one result; scanning continues and the listener
        // is not told about it.
        try {
            parser = new AdvertisementParser(hexAdvertisementData);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: onScanResultFound lancia eccezione " + e.getMessage());
            return;
        }

        //Controllo se il device appartiene a uno dei wallet presenti nella lista di accessPacket locale
        long policy = parser.getPolicy();
        long locationCode = parser.getLocationCode();
        long merchantId = parser.getMerchantId();
        long serialNumber = parser.getSerialNumber();
        // The key uses the same "locationCode.merchantId" form as activeWalletsAccessPackets,
        // built from decimal values, e.g. location 12 and merchant 345 give "12.345".
        String key = locationCode + "." + merchantId;
        boolean deviceIsPaired = activeWalletsAccessPackets.containsKey(key);
        //Aggiungo il device al DeviceManager

        Device scannedDevice = DeviceManager.getInstance().addBluetoothDevice(bluetoothDevice, advertisementDeviceServiceId, parser);

        // Pairing state and the packet set are overwritten on every scan result, so a wallet
        // removed from the map unpairs the device at the next advertisement.
        scannedDevice.setIsPaired(deviceIsPaired);
        scannedDevice.setPairedAccessPacketSet(activeWalletsAccessPackets.get(key));

        //Il serial number 0x10000000 indica una macchina non abilitata
        scannedDevice.setEnabled(serialNumber != ConstantsBLE.DEC_DISABLED);

        // Authorization is only recomputed for paired devices; an unpaired device keeps whatever
        // authorized value it already had.
        if (deviceIsPaired) {
            //Confronto la policy del device corrente con quella certificata dall'access packet
            //Se è diversa o il pacchetto non è valido allora il device non è autorizzato
            String deviceCurrentAccessPacketString = activeWalletsAccessPackets.get(key).getAccessPacket40bytes();
            AccessPacketParser chosenPacketFromMobile = new AccessPacketParserBuilder(deviceCurrentAccessPacketString).build();
            // An advertised policy of 0 authorizes any valid packet; otherwise the packet's policy
            // must match exactly.
            boolean isAuthorized = chosenPacketFromMobile != null && (policy == 0 || policy == chosenPacketFromMobile.getPolicy());
            scannedDevice.setAuthorized(isAuthorized);
        }

        // The listener is notified last, so by then the Device in DeviceManager already holds its
        // pairing, enabled and authorization state.
        if (bleChannelObserverWeakReference.get() != null)
            bleChannelObserverWeakReference.get().onScanResultFound(scanResult);
    }

    /***
     * Notifica l'arresto della scansione
     */
    @Override
    public void scannerStopped() {
        Log.d(LOG_TAG, "Scanner Stopped");
        if (bleChannelObserverWeakReference.get() != null)
            bleChannelObserverWeakReference.get().onScanStopped();
    }


    /**
     * @param device dispositivo connesso, notificato al listener
     */
    @Override
    public void gattConnected(Device device) {
        if (bleChannelObserverWeakReference.get() != null)
            bleChannelObserverWeakReference.get().onGattConnected(device);
    }

    /**
     * @param oldPacket         access packet della macchina prima di questa risposta
     * @param responsePacket    pacchetto di risposta, inoltrato al listener
     */
    @Override
    public void responsePacketAvailable(String oldPacket, String responsePacket) {
        if(bleChannelObserverWeakReference.get()!= null)
            bleChannelObserverWeakReference.get().onTransactionResponseAvailable(oldPacket, responsePacket);
    }

    /** Notifica lo stato di disconnessione gatt*/
    @Override
    public void gattDisconnected() {
        if (bleChannelObserverWeakReference.get() != null)
            bleChannelObserverWeakReference.get().onGattDisconnected();
    }

    /** Notifica un errore di connessione gatt*/
    @Override
    public void gattConnectionError() {
        if (bleChannelObserverWeakReference.get() != null)
            bleChannelObserverWeakReference.get().onGattConnectionError();
    }

}
