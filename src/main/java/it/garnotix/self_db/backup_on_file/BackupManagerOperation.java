package it.garnotix.self_db.backup_on_file;

/**
 * INITIALIZE must be performed first; the other operations throw until it has run.
 */
public enum BackupManagerOperation {

    INITIALIZE, //per inizializzare correttamente il manager
    DELETE_ALL_ACCESS_PACKETS,
    BACKUP_ACCESS_PACKET,
    READ_ALL_ACCESS_PACKETS,

}
