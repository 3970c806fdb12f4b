package it.garnotix.self_db;

/**
 * Marker for the app's foreground service; it declares no methods.
 */
public interface SelfBlueForegroundService {
}
