/*
 * Reads the fields of a 40-byte access packet held as an 80-character hex string, two characters
 * per byte. The constructor accepts only strings that AccessPacketParserBuilder.getPacketType
 * classifies as LENGTH_40_BYTES, so each getter can slice fixed character ranges without further
 * length checks. Numeric getters parse their slice as hexadecimal, and fields that share one byte
 * are split with shifts and masks. The promotion methods from the interface are deprecated here
 * and return neutral values.
 */
package it.garnotix.ble.core.access_packet;

/**
 * Concrete parser for 40 bytes access packets: it contains all the fields described in the documentation
 *
 * Not all fields are present in the other concrete implementations of {@link AccessPacketParser}
 */
public class AccessPacketParser40 implements AccessPacketParser {

  /**
   * The byte at chars 6-8 packs three fields: bit 7 is the account-enabled flag, bits 3-6 the
   * packet number, bits 0-2 the transaction type. Example: "9A" = 0x9A gives enabled 1, packet
   * number (0x9A & 0x78) >> 3 = 3, and type 0x9A & 0x07 = 2.
   */
  private static final int ACCOUNT_ENABLED_SHIFT_RIGHT = 7;
  private static final int PACKET_NUMBER_MASK = 0x78;
  private static final int PACKET_NUMBER_SHIFT_RIGHT = 3;
  private static final int TRANSACTION_TYPE_MASK = 0x07;

  /**
   * The byte at chars 38-40 holds the policy in its top two bits and the location code in the low
   * six, so "C5" gives policy 3 and location 5.
   */
  private static final int POLICY_SHIFT_RIGHT = 6;
  private static final int LOCATION_CODE_MASK = 0x3F;

  private String accessPacket;

  /**
   * Package-private, so instances come from the builder; an 80-character string starting with the
   * error prefix is classified differently and is rejected here with IllegalArgumentException.
   */
  AccessPacketParser40(String accessPacket) throws IllegalArgumentException {
    final AccessPacketType packetType = AccessPacketParserBuilder.getPacketType(accessPacket);
    if (packetType == AccessPacketType.LENGTH_40_BYTES) {
      this.accessPacket = accessPacket;
    } else {
      throw new IllegalArgumentException("Pacchetto di tipo sbagliato: " + packetType + " lungo " + accessPacket.length()/2 + " bytes");
    }
  }

  @Override
  public int getAccountId() {
    return Integer.parseInt(accessPacket.substring(0,6), 16);
  }

  @Override
  public int getAccountEnabled() {
    return Integer.parseInt(accessPacket.substring(6,8), 16) >> ACCOUNT_ENABLED_SHIFT_RIGHT;
  }

  @Override
  public int getPacketNumber() {
    return (Integer.parseInt(accessPacket.substring(6,8), 16) & PACKET_NUMBER_MASK) >> PACKET_NUMBER_SHIFT_RIGHT;
  }

  @Override
  public int getTransactionType() {
    return Integer.parseInt(accessPacket.substring(6,8), 16) & TRANSACTION_TYPE_MASK;
  }

  @Override
  public int getTransactionId() {
    return Integer.parseInt(accessPacket.substring(8,14), 16);
  }

  @Override
  public int getPromotionValue() {
    return Integer.parseInt(accessPacket.substring(14,16), 16);
  }
  @Override
  public int getDeviceId() {
    return Integer.parseInt(accessPacket.substring(16,22), 16);
  }

  @Override
  public int getMerchantId() {
    return Integer.parseInt(accessPacket.substring(22,26), 16);
  }

  @Override
  public int getItemCode() {
    return Integer.parseInt(accessPacket.substring(26,30), 16);
  }

  @Override
  public int getItemPrice() {
    return Integer.parseInt(accessPacket.substring(30,34), 16);
  }

  @Override
  public int getMachineID() {
    return Integer.parseInt(accessPacket.substring(34,38), 16);
  }

  @Override
  public int getPolicy() {
    return Integer.parseInt(accessPacket.substring(38,40), 16) >> POLICY_SHIFT_RIGHT;
  }

  @Override
  public int getLocationCode() {
    return Integer.parseInt(accessPacket.substring(38,40), 16) & LOCATION_CODE_MASK;
  }

  @Override
  public String getEncryptedHashCode() {
    // Returned as raw hex: the last 32 characters, that is packet bytes 24 to 39.
    return accessPacket.substring(48, 80);
  }

  /*
      DEPRECATED
  */
  @Deprecated
  @Override
  public int getCorrectedPrice() {
    // This layout has no promotion fields, so the corrected price equals the item price.
    return getItemPrice();
  }

  @Deprecated
  @Override
  public int getPromotionCounter() {
    return 0;
  }

  @Deprecated
  @Override
  public int getPromotionItem() {
    return 0;
  }

  @Deprecated
  @Override
  public int getPromotionMachine() {
    return 0;
  }

  @Deprecated
  @Override
  public int getPromotionType() {
    return 0;
  }

  @Deprecated
  @Override
  public boolean hasFreeDrinksPromotion() {
    return false;
  }

  @Deprecated
  @Override
  public boolean hasFullyUsedPerCentPromotion() {
    return false;
  }

  @Deprecated
  @Override
  public boolean hasPerCentPromotion() {
    return false;
  }

  @Deprecated
  @Override
  public boolean hasUnfinishedFreeDrinksPromotion() {
    return false;
  }
}
