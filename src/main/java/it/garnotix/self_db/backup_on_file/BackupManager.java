/*
 * Keeps each wallet's access packets in an in-memory map and mirrors the whole map to one AES-GCM
 * encrypted JSON file under the public Documents directory. Requests enter through the
 * synchronized performOperationForWallet, and INITIALIZE must come first: reads, saves and deletes
 * throw BackupManagerNotInitializedException until the file has been loaded into the map. Saves
 * and deletes change the map at once. A background task then serializes a snapshot, encrypts it
 * and overwrites the file, or deletes the file when nothing remains, so the caller returns before
 * the disk is updated.
 */
package it.garnotix.self_db.backup_on_file;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import it.garnotix.self_db.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BackupManager {

    private static final String LOG_TAG = "BackupManager";
    private static final String CIPHER_TYPE = "AES/GCM/NoPadding";
    private static final String ENCRYPTION_KEY = "0123456789012345";
    private static final int FILE_VERSION_CODE = 1;

    /**
     * Set once initCacheCopy finishes, even when the file was missing or could not be decrypted.
     * Once it is true, later INITIALIZE requests do nothing and the other operations stop
     * throwing.
     */
    private boolean initializationCompleted = false;
    /**
     * Maps a wallet id to that wallet's packets in insertion order. It is changed only while the
     * instance monitor is held, and the background writer reads it under the same monitor.
     */
    private final HashMap<Integer, ArrayList<CachedTransactionDTO>> cacheCopyOfBackupFile = new HashMap<>();
    /**
     * Both paths are appended directly to the Documents directory path, so each needs its own
     * leading separator. backupFilePath is the current file; oldBackupFilePath is a legacy
     * location that is only read as a fallback and later deleted.
     */
    private String backupFilePath;
    private String oldBackupFilePath;

    @Deprecated
    public BackupManager() {
        //L'uso di questo costruttore è esplicitamente vietato
    }

    /**
     * Casts parameters to the subclass that matches its operation type; each subclass constructor
     * fixes that type, which keeps the cast valid. Only READ_ALL_ACCESS_PACKETS returns a value,
     * and every other operation returns null. Because the method is synchronized, all changes to
     * the cache happen one at a time.
     */
    public synchronized CachedTransactionDTO[] performOperationForWallet(BackupManagerOperationParameters parameters)
            throws BackupManagerNotInitializedException, SecurityException {
        CachedTransactionDTO[] toReturn = null;
        switch (parameters.getOperationType()) {
            case INITIALIZE:
                initCacheCopy(((InitOperationParameters) parameters).getSafeAppName(), ((InitOperationParameters) parameters).getBackupFileName());
                break;

            case READ_ALL_ACCESS_PACKETS:
                toReturn = readTransactionsForWallet(((ReadAllAccessPacketsOperationParameters) parameters).getWalletId());
                break;

            case BACKUP_ACCESS_PACKET:
                saveTransaction(((BackupAccessPacketsOperationParameters) parameters).getWalletId(), ((BackupAccessPacketsOperationParameters) parameters).getAccessPacket(), ((BackupAccessPacketsOperationParameters) parameters).getTimeStamp());
                break;

            case DELETE_ALL_ACCESS_PACKETS:
                deleteAllTransactionsOfWallet(((DeleteAllAccessPacketsOperationParameters) parameters).getWalletId());
                break;

            default:
                break;
        }
        return toReturn;
    }

    private void initCacheCopy(String safeAppName, String backupFileName) throws SecurityException {
        if (!initializationCompleted) {
            // The legacy path is built from safeAppName. For example, "MyApp" gives "/.DataMyApp"
            // under Documents.
            oldBackupFilePath = "/.Data" + safeAppName;
            backupFilePath = backupFileName;
            byte[] backupBytes = readFromBackupFile(backupFileName);
            // An empty result means the current file is missing or unreadable, so the legacy file
            // is tried. Data found there moves to the current path on the first later save, which
            // deletes the legacy file after a successful write.
            if(backupBytes.length == 0) {
                backupBytes = readFromBackupFile(oldBackupFilePath);
            }
            if (backupBytes.length == 0) {
                //== 0 il che significa che non ci sono ancora transazioni salvate su file in quanto non esiste il file corrispondente
                initializationCompleted = true;
                return;
            }
            // A wrong key, altered bytes or an IV length outside 12 to 15 all throw here.
            // Initialization still completes, with an empty cache, so later calls go ahead.
            try {
                backupBytes = decryptBytes(backupBytes);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Errore di decriptazione: " + e.getMessage());
                initializationCompleted = true;
                return;
            }
            String jsonListOfTransactions;
            try {
                jsonListOfTransactions = new String(backupBytes, StandardCharsets.UTF_8);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Errore di conversione di byte[] in String: " + e.getMessage());
                return;
            }
            if (jsonListOfTransactions.isEmpty()) {
                //le transazioni sono state cancellate dal file
                initializationCompleted = true;
                return;
            }
            BackupFileDTO backupFileDTO;
            try {
                backupFileDTO = new Gson().fromJson(jsonListOfTransactions, BackupFileDTO.class);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Errore di conversione di byte[] in String: " + e.getMessage());
                initializationCompleted = true;
                return;
            }
            // Groups entries by wallet and keeps file order within each wallet. For example,
            // entries (7,a), (3,b), (7,c) give 7 -> [a, c] and 3 -> [b].
            for (TransactionBackupDTO transaction : backupFileDTO.getAllTransactions()) {
                ArrayList<CachedTransactionDTO> currentWalletTransactions = cacheCopyOfBackupFile.get(transaction.getWalletId());
                if (currentWalletTransactions == null) {
                    currentWalletTransactions = new ArrayList<>();
                    currentWalletTransactions.add(new CachedTransactionDTO(transaction.getAccessPacket(), transaction.getTimeStamp()));
                    cacheCopyOfBackupFile.put(transaction.getWalletId(), currentWalletTransactions);
                } else {
                    currentWalletTransactions.add(new CachedTransactionDTO(transaction.getAccessPacket(), transaction.getTimeStamp()));
                }
            }
            initializationCompleted = true;
        }
    }

    /**
     * Appends without checking for duplicates, so saving the same packet twice stores it twice.
     * The map changes immediately, and the file is rewritten asynchronously after this method
     * returns.
     */
    private void saveTransaction(int walletId, String accessPacket, long timeStamp)
            throws BackupManagerNotInitializedException, SecurityException {
        if (!initializationCompleted) {
            throw new BackupManagerNotInitializedException();
        }
        ArrayList<CachedTransactionDTO> currentWalletTransactions = cacheCopyOfBackupFile.get(walletId);
        if (currentWalletTransactions == null) {
            currentWalletTransactions = new ArrayList<>();
            currentWalletTransactions.add(new CachedTransactionDTO(accessPacket, timeStamp));
            cacheCopyOfBackupFile.put(walletId, currentWalletTransactions);
        } else {
            currentWalletTransactions.add(new CachedTransactionDTO(accessPacket, timeStamp));
        }

        updateOrDeleteEncryptedBackupFile();
    }

    /**
     * Removing a wallet id that has no entries leaves the map unchanged but still starts a rewrite
     * of the file.
     */
    private void deleteAllTransactionsOfWallet(int walletId)
            throws BackupManagerNotInitializedException, SecurityException {
        if (!initializationCompleted) {
            throw new BackupManagerNotInitializedException();
        }
        cacheCopyOfBackupFile.remove(walletId);
        updateOrDeleteEncryptedBackupFile();
    }

    /**
     * The disk work runs on an AsyncTask background thread. Failures in conversion and encryption
     * are logged and returned from, not reported to the caller of performOperationForWallet;
     * writeToBackupFile logs and reports its own write failures.
     */
    private void updateOrDeleteEncryptedBackupFile() throws SecurityException {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                String jsonOfBackupObject;
                // Locks the same monitor as performOperationForWallet, so the snapshot is never
                // taken while another request is changing the map. The slower encryption and file
                // write run outside the lock.
                synchronized (BackupManager.this) {
                    jsonOfBackupObject = convertToJSON(cacheCopyOfBackupFile);
                }
                // An empty map gives an empty JSON string, which removes both the current and the
                // legacy file instead of writing an empty backup.
                if(jsonOfBackupObject.isEmpty()) {
                    //SE LA LISTA è VUOTA CANCELLO IL FILE
                    deleteBackupFile(backupFilePath);
                    deleteBackupFile(oldBackupFilePath);
                    return;
                }
                byte[] backupFileRAW;
                try {
                    backupFileRAW = jsonOfBackupObject.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Errore: fallita conversione stringa in byte " + e.getMessage());
                    return;
                }

                try {
                    backupFileRAW = encryptBytes(backupFileRAW);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Errore: fallita criptazione con eccezione " + e.getMessage());
                    return;
                }

                // The legacy file is deleted only after the current one has been written, so a
                // failed write leaves it in place for the next initialization.
                if (writeToBackupFile(backupFileRAW)) {
                    deleteBackupFile(oldBackupFilePath);
                }
            }
        });
    }

    /**
     * Returns null, not an empty array, for a wallet with no entries. toArray builds a new array,
     * so changing that array does not change the cache, but its elements are the cached objects
     * themselves.
     */
    private CachedTransactionDTO[] readTransactionsForWallet(int walletId) throws BackupManagerNotInitializedException {
        if (!initializationCompleted) {
            throw new BackupManagerNotInitializedException();
        }
        ArrayList<CachedTransactionDTO> transactions = cacheCopyOfBackupFile.get(walletId);
        if (transactions == null) return null;
        return transactions.toArray(new CachedTransactionDTO[0]);
    }

    /**
     * Produces
     * {"allTransactions":[{"walletId":..,"accessPacket":..,"timeStamp":..},...],"fileVersionCode":1},
     * the shape that BackupFileDTO and TransactionBackupDTO read back. Wallets appear in HashMap
     * iteration order, so their order on disk can differ from insertion order, but each wallet's
     * own entries keep their order.
     */
    private String convertToJSON(HashMap<Integer, ArrayList<CachedTransactionDTO>> cacheCopyOfBackupFile) {
        if (cacheCopyOfBackupFile.isEmpty()) {
            return "";
        }
        JsonObject jsonBackupObject = new JsonObject();
        JsonArray allTransactionsJSON = new JsonArray();
        CachedTransactionDTO currentElement;
        JsonObject currentDTO;

        for (Map.Entry<Integer, ArrayList<CachedTransactionDTO>> entry : cacheCopyOfBackupFile.entrySet()) {
            int walletId = entry.getKey();
            ArrayList<CachedTransactionDTO> currentWalletTransactions = entry.getValue();
            if (currentWalletTransactions == null) continue;
            for (int i = 0; i < currentWalletTransactions.size(); i++) {
                currentElement = currentWalletTransactions.get(i);
                currentDTO = new JsonObject();
                currentDTO.addProperty("walletId", walletId);
                currentDTO.addProperty("accessPacket", currentElement.getAccessPacket());
                currentDTO.addProperty("timeStamp", currentElement.getTimeStamp());
                allTransactionsJSON.add(currentDTO);
            }
        }

        // If no entries were collected, the result is also "", so the file is deleted rather than
        // saved with an empty array.
        if (allTransactionsJSON.size() == 0) return "";

        jsonBackupObject.add("allTransactions", allTransactionsJSON);
        jsonBackupObject.addProperty("fileVersionCode", FILE_VERSION_CODE);

        return jsonBackupObject.toString();
    }

    /**
     * Creates the Documents directory if needed, then overwrites the whole file with the given
     * bytes, because FileOutputStream truncates by default. It returns false only on an
     * IOException, and in that case the legacy file is not deleted.
     */
    private boolean writeToBackupFile(byte[] dataAsRAWJson) throws SecurityException {

        String filename = "TestFile.txt";
        File dataDirDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString());
        try {
            dataDirDirectory.mkdirs();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: newDir.mkdirs fallito - " + e.getMessage());
        }
        File dataFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString() + backupFilePath);

        try {
            if (!dataFile.exists()) {
                dataFile.createNewFile();
            }
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dataFile))) {
                bos.write(dataAsRAWJson);
                bos.flush();
            }
        } catch (IOException ignored) {
            Log.e(LOG_TAG, "Unable to write to the " + filename + " file.");
            return false;
        }
        return true;
    }

    /**
     * A missing file and a failed read both return an empty array, and initCacheCopy treats either
     * one as no saved data.
     */
    private byte[] readFromBackupFile(String backupFileUrl) throws SecurityException {

        String filename = "TestFile.txt";

        File dataFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString() + backupFileUrl);

        if (!dataFile.exists()) {
            //NON ESISTE IL FILE, QUINDI NON CI SONO PACCHETTI DI ACCESSO SALVATI DA CARICARE (O SONO STATE CANCELLATE TUTTE)
            return new byte[0];
        }

        byte fileBytes[] = new byte[(int) dataFile.length()];

        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(dataFile))) {
            bis.read(fileBytes, 0, fileBytes.length);
        } catch (Exception ignored) {
            Log.e(LOG_TAG, "Unable to read the " + filename + " file.");
            return new byte[0];
        }

        return fileBytes;
    }

    /**
     * Elimina il file di backup.
     */
    private void deleteBackupFile(String backupFileUrl) throws SecurityException {
        // Builds the path the same way as the read and write methods. A missing file is left
        // alone.
        File dataFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString() + backupFileUrl);

        if (dataFile.exists()) {
            dataFile.delete();
        }

    }

    /**
     * Output layout is a 4-byte big-endian IV length, then the IV, then the ciphertext with the
     * 16-byte GCM tag appended. A new random 12-byte IV is drawn on each call, because GCM must
     * not reuse an IV with the same key. For example, 100 bytes of JSON give 4 + 12 + 116 = 132
     * bytes.
     */
    private byte[] encryptBytes(byte[] bytesToEncrypt) throws Exception {
        byte[] iv = new byte[12];
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);

        Cipher cipher = Cipher.getInstance(CIPHER_TYPE);
        GCMParameterSpec parameterSpec = new GCMParameterSpec(128, iv);
        SecretKeySpec secretKeySpec = new SecretKeySpec(Util.stringToByteArray(ENCRYPTION_KEY), "AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, parameterSpec);

        byte[] cipherText = cipher.doFinal(bytesToEncrypt);
        ByteBuffer byteBuffer = ByteBuffer.allocate(4 + iv.length + cipherText.length);
        byteBuffer.putInt(iv.length);
        byteBuffer.put(iv);
        byteBuffer.put(cipherText);

        return byteBuffer.array();
    }

    /**
     * Reverses encryptBytes: it reads the length prefix, accepts only 12 to 15, takes that many IV
     * bytes and treats all remaining bytes as ciphertext plus tag. doFinal checks the GCM tag and
     * throws if the data or key does not match. Input shorter than 4 bytes already fails at
     * getInt.
     */
    private byte[] decryptBytes(byte[] bytesToDecrypt) throws Exception {
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytesToDecrypt);

        int ivLength = byteBuffer.getInt();
        if (ivLength < 12 || ivLength >= 16) { // check input parameter
            throw new Exception("Lunghezza del vettore di inizializzazione non valida");
        }

        byte[] iv = new byte[ivLength];
        byteBuffer.get(iv);
        byte[] cipherText = new byte[byteBuffer.remaining()];
        byteBuffer.get(cipherText);

        Cipher cipher = Cipher.getInstance(CIPHER_TYPE);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Util.stringToByteArray(ENCRYPTION_KEY), "AES"), new GCMParameterSpec(128, iv));

        return cipher.doFinal(cipherText);
    }

}
