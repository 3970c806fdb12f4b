package it.garnotix.self_db.backup_on_file;

/**
 * Base of every request. The package-private constructor keeps subclasses inside this package, and
 * each subclass fixes its own operation type.
 */
public abstract class BackupManagerOperationParameters {
    /**
     * classe che all'interno contiene l'enumeration della tipologia di operazione da compiere.
     * praticamente l'header della richiesta
     */

    private BackupManagerOperation operationType;

    BackupManagerOperationParameters(BackupManagerOperation operationType) {
        this.operationType = operationType;
    }

    BackupManagerOperation getOperationType() {
        return operationType;
    }
}
