package it.garnotix.self_db.backup_on_file;

/**
 * Questa classe rappresenta una transazione salvata in cache. E' una versione 'light'. Contiene solo il pacchetto di accesso
 * al wallet in esame e il timestamp di creazione.
 * L'id del wallet e il version code non servono poiche' la transazione è tenuta in cache con l'id del wallet
 * (quindi tutte le transazioni contenute in una data lista di cache saranno necessariamente del wallet relativo, ovvero
 * quello relativo alla lista cache con quell'id), in più all'interno ogni lista di cache ci sarà solamente una scriminante.
 **/

public class CachedTransactionDTO {

    /**
     * There is no wallet id here. The key of the cache map carries it, and convertToJSON writes it
     * back into each entry.
     */
    private String accessPacket;
    private long timeStamp;

    public CachedTransactionDTO(String accessPacket, long timeStamp) {
        this.accessPacket = accessPacket;
        this.timeStamp = timeStamp;
    }

    public String getAccessPacket() {
        return accessPacket;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

}
