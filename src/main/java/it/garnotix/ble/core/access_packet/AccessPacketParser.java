package it.garnotix.ble.core.access_packet;

/**
 * Generic interface: it contains all the fields described in the documentation
 *
 * Not all fields are present in the other concrete implementations of {@link AccessPacketParser}
 */
public interface AccessPacketParser {
  /**
   * All integer getters read fixed hex substrings of the packet, two characters per byte, so a
   * non-hex character makes Integer.parseInt throw NumberFormatException.
   */
  int getAccountId();
  int getAccountEnabled();
  int getPacketNumber();
  int getTransactionType();
  String getEncryptedHashCode();

  int getTransactionId();
  int getPromotionValue();
  int getDeviceId();
  int getMerchantId();
  int getItemCode();
  int getItemPrice();
  int getMachineID();
  int getPolicy();
  int getLocationCode();

  // DA PACCHETTO 63 BYTES
  int getPromotionType();
  boolean hasFreeDrinksPromotion();
  boolean hasFullyUsedPerCentPromotion();
  boolean hasPerCentPromotion();
  boolean hasUnfinishedFreeDrinksPromotion();
  int getCorrectedPrice();
  int getPromotionCounter();
  int getPromotionItem();
  int getPromotionMachine();
}
