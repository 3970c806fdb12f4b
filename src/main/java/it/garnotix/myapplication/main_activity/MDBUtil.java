package it.garnotix.myapplication.main_activity;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.fragment.BLEConnectionFragment;

/**
 * Every method returns a fixed value or does nothing, whatever the arguments.
 */
public class MDBUtil {

    /**
     * Restituisce il drawable di sfondo per il tipo di macchina indicato.
     * @param machineType tipo della macchina
     * @return id del drawable di sfondo (sempre lo stesso, per ogni tipo)
     */
    public static int getMachineBackgroundByMachineType(int machineType) {
        return R.drawable.background_primary_color;
    }

    public static boolean packetHasFlavourSpecificError(String errorDetails,
                                                        BLEConnectionFragment connectionFragment) {
        // Always false, so no packet is ever treated as having this kind of error.
        return false;
    }

    public static void cashRechargeDone(BLEConnectionFragment connectionFragment) {

    }

    public static void cashRefundDone(BLEConnectionFragment connectionFragment) {

    }
}
