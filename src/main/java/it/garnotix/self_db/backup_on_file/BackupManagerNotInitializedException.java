/*
 * An unchecked exception thrown by read, save and delete operations that run before INITIALIZE has
 * completed.
 */
package it.garnotix.self_db.backup_on_file;

public class BackupManagerNotInitializedException extends RuntimeException {

    BackupManagerNotInitializedException() {
        super("This backupManager was not initialized. You need to initialize the backupManager before using it");
    }
}
