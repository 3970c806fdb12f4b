/*
 * A request that loads the backup into BackupManager's cache. backupFileName is read first; a
 * legacy file built from safeAppName is read only when the first yields no bytes.
 */
package it.garnotix.self_db.backup_on_file;

public class InitOperationParameters extends BackupManagerOperationParameters {

    private String safeAppName;
    private String backupFileName;

    public InitOperationParameters(String safeAppName, String backupFileName) {
        super(BackupManagerOperation.INITIALIZE);
        this.safeAppName = safeAppName;
        this.backupFileName = backupFileName;
    }

    String getSafeAppName() {
        return safeAppName;
    }

    String getBackupFileName() {
        return backupFileName;
    }

}
