package it.garnotix.ble.core;

public final class R {

    private R() {
        // prevent instantiation
    }
}
