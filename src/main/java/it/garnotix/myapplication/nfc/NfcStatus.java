/*
 * Three-way NFC state, from missing adapter to enabled.
 */
package it.garnotix.myapplication.nfc;

public enum NfcStatus {
  NOT_PRESENT,
  DISABLED,
  ENABLED
}
