/*
 * Reads the fields of a 63-byte access packet held as a 126-character hex string, two characters
 * per byte, in a different field order from the 40-byte layout and with extra balance, promotion
 * and timestamp fields. The constructor accepts only strings classified as LENGTH_63_BYTES, so
 * getters slice fixed ranges without further checks, while default and error-prefixed packets are
 * rejected. The promotion predicates and getCorrectedPrice combine these raw fields with
 * SelfBlueTransactionType.
 */
package it.garnotix.ble.core.access_packet;

/**
 * Concrete parser for 63 bytes access packets: it contains all the fields described in the documentation
 *
 * Not all fields are present in the other concrete implementations of {@link AccessPacketParser}
 */
public class AccessPacketParser63 implements AccessPacketParser {

  /**
   * Same bit layout as the 40-byte packet, here in the byte at chars 30-32: "9A" yields enabled 1,
   * packet number 3, transaction type 2.
   */
  private static final int ACCOUNT_ENABLED_SHIFT_RIGHT = 7; // right shift operation
  private static final int PACKET_NUMBER_MASK = 0x78; //01111000
  private static final int PACKET_NUMBER_SHIFT_RIGHT = 3; // right shift operation
  private static final int TRANSACTION_TYPE_MASK = 0x07; //00000111

  /**
   * Applied to the byte at chars 16-18: policy in the top two bits, location code in the low six.
   */
  private static final int POLICY_SHIFT_RIGHT = 6; // right shift operation
  private static final int LOCATION_CODE_MASK = 0x3F; //00111111

  private final String accessPacket;

  AccessPacketParser63(String accessPacket) throws IllegalArgumentException {
    final AccessPacketType packetType = AccessPacketParserBuilder.getPacketType(accessPacket);
    if (packetType == AccessPacketType.LENGTH_63_BYTES) {
      this.accessPacket = accessPacket;
    } else {
      throw new IllegalArgumentException("Pacchetto di tipo sbagliato: " + packetType + " lungo " + accessPacket.length()/2 + " bytes");
    }
  }

  /**
   * First byte of the packet; it is not in the interface, so callers need the concrete type.
   */
  public int getFirmwareVersion() {
    return Integer.parseInt(accessPacket.substring(0,2), 16);
  }

  @Override
  public int getMerchantId() {
    return Integer.parseInt(accessPacket.substring(2,6), 16);
  }

  @Override
  public int getDeviceId() {
    return Integer.parseInt(accessPacket.substring(6,12), 16);
  }

  @Override
  public int getMachineID() {
    return Integer.parseInt(accessPacket.substring(12,16), 16);
  }

  @Override
  public int getPolicy() {
    return Integer.parseInt(accessPacket.substring(16,18), 16) >> POLICY_SHIFT_RIGHT;
  }

  @Override
  public int getLocationCode() {
    return Integer.parseInt(accessPacket.substring(16,18), 16) & LOCATION_CODE_MASK;
  }

  @Override
  public int getAccountId() {
    return Integer.parseInt(accessPacket.substring(18,24), 16);
  }

  @Override
  public int getTransactionId() {
    return Integer.parseInt(accessPacket.substring(24,30), 16);
  }

  @Override
  public int getAccountEnabled() {
    return Integer.parseInt(accessPacket.substring(30,32), 16) >> ACCOUNT_ENABLED_SHIFT_RIGHT;
  }

  @Override
  public int getPacketNumber() {
    return (Integer.parseInt(accessPacket.substring(30,32), 16) & PACKET_NUMBER_MASK) >> PACKET_NUMBER_SHIFT_RIGHT;
  }

  @Override
  public int getTransactionType() {
    return Integer.parseInt(accessPacket.substring(30,32), 16) & TRANSACTION_TYPE_MASK;
  }

  public int getBalance() {
    return Integer.parseInt(accessPacket.substring(32,36), 16);
  }

  @Override
  public int getItemCode() {
    return Integer.parseInt(accessPacket.substring(36,40), 16);
  }

  @Override
  public int getItemPrice() {
    return Integer.parseInt(accessPacket.substring(40,44), 16);
  }

  @Override
  public int getPromotionType() {
    return Integer.parseInt(accessPacket.substring(44,46), 16);
  }

  @Override
  public int getPromotionCounter() {
    return Integer.parseInt(accessPacket.substring(46,48), 16);
  }

  @Override
  public int getPromotionValue() {
    return Integer.parseInt(accessPacket.substring(48,50), 16);
  }

  public int getPromotionPrice() {
    return Integer.parseInt(accessPacket.substring(50,54), 16);
  }

  @Override
  public int getPromotionMachine() {
    return Integer.parseInt(accessPacket.substring(54,58), 16);
  }

  @Override
  public int getPromotionItem() {
    return Integer.parseInt(accessPacket.substring(58,62), 16);
  }

  /**
   * Both timestamps come back as raw 12-character hex slices, 6 bytes each, without parsing.
   */
  public String getDateAndTime1() {
    return accessPacket.substring(62,74);
  }

  public String getDateAndTime2() {
    return accessPacket.substring(74,86);
  }

  /**
   * Reserved bytes 43-46 are returned as raw hex, like the 16-byte hash that follows.
   */
  public String getReservedByte() { return accessPacket.substring(86,94); }

  @Override
  public String getEncryptedHashCode() { return accessPacket.substring(94,126); }

  /*
      Promotions related methods
   */
  @Override
  public int getCorrectedPrice() {
    // The transaction type has only three bits, 0-7, so a code with no enum constant, such as 0,
    // gives a corrected price of 0.
    if(SelfBlueTransactionType.getEnumForCode(getTransactionType()) == null) {
        return 0;
      }
      // Cash top-ups (code 2) use the item price; every other known type uses the promotion price
      // from chars 50-54.
      if (SelfBlueTransactionType.getEnumForCode(getTransactionType()).equals(SelfBlueTransactionType.RICARICA_CONTANTI)) {
      return getItemPrice();
    } else {
      return getPromotionPrice();
    }
  }

  @Override
  public boolean hasPerCentPromotion() {
    // A free-drinks packet (value 100) also satisfies this, so the per-cent checks are true for it
    // as well.
    return getPromotionType() != 0 && getPromotionValue() != 0;
  }

  @Override
  public boolean hasFullyUsedPerCentPromotion() {
    // A counter of 0 marks the per-cent promotion as fully used.
    return hasPerCentPromotion() && getPromotionCounter() == 0;
  }

  /**
   * Free drinks promotion: promotion type is nonzero and promotion value is 100
   */
  @Override
  public boolean hasFreeDrinksPromotion() {
    return getPromotionType() != 0 && getPromotionValue() == 100;
  }

  @Override
  public boolean hasUnfinishedFreeDrinksPromotion() {
    // A nonzero counter means free-drinks uses remain.
    return hasFreeDrinksPromotion() && getPromotionCounter() != 0;
  }
}
