package it.garnotix.ble.core.connection;

import it.garnotix.ble.core.device.Device;

/**
 * Callbacks of BLEConnectionService. They arrive on the GATT callback thread, not on the UI
 * thread.
 */
public interface BLEConnectionServiceListener {

    /**
     * The access packet has been written to the machine; the session is open.
     */
    void gattConnected(Device device);

    /**
     * @param oldPacket      the access packet the machine held before this response: the one
     *                       written at connection, then the last response that parsed
     * @param responsePacket the new packet indicated by the machine (hex, upper case)
     */
    void responsePacketAvailable(String oldPacket, String responsePacket);

    /**
     * An open session ended.
     */
    void gattDisconnected();

    /**
     * The session could not be opened, or the machine reported an error.
     */
    void gattConnectionError();
}
