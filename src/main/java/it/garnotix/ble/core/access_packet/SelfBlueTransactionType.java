/*
 * Maps the numeric transaction codes carried in access packets to named transaction kinds, with a
 * reverse lookup by code.
 */
package it.garnotix.ble.core.access_packet;

import android.util.SparseArray;

/**
 * List of transactions used by SelfBlue
 */
public enum SelfBlueTransactionType {
  ACQUISTO_SU_VENDING_MACHINE(0x01),
  RICARICA_CONTANTI(0x02),
  RIMBORSO_VIA_VENDING_MACHINE(0x03),
  RICARICA_OMAGGIO(0x04),
  RICARICA_QRCODE(0x0B),
  RICARICA_BRAINTREE(0x0C),
  RICARICA_DA_GESTORE(0x0D),
  RIMBORSO_DA_GESTORE(0x0E),
  INVIO_CREDITO_P2P(0x0F),
  RICEZIONE_CREDITO_P2P(0x10),
  RICARICA_PAYPAL(0x11),
  RICARICA_SATISPAY(0x12),
  RICARICA_ZETA(0x13),
  ;

  /**
   * Filled once by the static block from every constant; getEnumForCode returns null for a code
   * with no constant, which callers such as getCorrectedPrice must check.
   */
  private static final SparseArray<SelfBlueTransactionType> map = new SparseArray<>(11);
  static { for(SelfBlueTransactionType cmd : SelfBlueTransactionType.values()) map.put(cmd.value, cmd); }

  private final int value;

  SelfBlueTransactionType(int val) {
    value = val;
  }

  public static SelfBlueTransactionType getEnumForCode(int c) {
    return map.get(c);
  }

  public int getValue() {
    return this.value;
  }
}
