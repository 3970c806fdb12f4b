/*
 * Gson reads the decrypted backup JSON into this class. allTransactions holds every stored entry
 * across all wallets, and fileVersionCode holds the format number that BackupManager writes.
 */
package it.garnotix.self_db.backup_on_file;

import java.util.ArrayList;

class BackupFileDTO {

    private ArrayList<TransactionBackupDTO> allTransactions;
    private int fileVersionCode;

    void setAllTransactions(ArrayList<TransactionBackupDTO> allTransactions) {
        this.allTransactions = allTransactions;
    }

    ArrayList<TransactionBackupDTO> getAllTransactions() {
        return allTransactions;
    }

    void setFileVersionCode(int fileVersionCode) {
        this.fileVersionCode = fileVersionCode;
    }

    int getFileVersionCode() {
        return fileVersionCode;
    }

}
