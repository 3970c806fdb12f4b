package it.garnotix.ble.core.access_packet;

public class AccessPacketsSet {

  private final int walletId;
  private String accessPacket40bytes;
  private String accessPacket63bytes;
  private String lastTransactionAccessPacket;

  /**
   * If the last transaction packet is a valid 40 or 63 byte packet, or the default sentinel, it
   * replaces the stored packet for that slot, because it is newer.
   */
  public AccessPacketsSet(int walletId, String accessPacket40bytes, String accessPacket63bytes, String lastTransactionPacket) {
    this.walletId = walletId;
    this.accessPacket40bytes = accessPacket40bytes;
    this.accessPacket63bytes = accessPacket63bytes;

    // Following lines update accessPacket40Bytes or accessPacket63Bytes according to last transaction packet
    if (lastTransactionPacket == null) {
      // With no last transaction, lastTransactionAccessPacket stays null; the checks below treat
      // that as acceptable.
      return;
    }
    switch(AccessPacketParserBuilder.getPacketType(lastTransactionPacket)) {
      case LENGTH_40_BYTES:
        this.accessPacket40bytes = lastTransactionPacket;
        break;
      case LENGTH_63_BYTES:
      case DEFAULT_PACKET_63_BYTES:
        this.accessPacket63bytes = lastTransactionPacket;
        break;
      default:
      // do nothing
    }
    // The packet is kept even when its type matched no slot, such as an error or wrong-length
    // packet, so the checks below can still flag it.
    this.lastTransactionAccessPacket = lastTransactionPacket;
  }

  public int getWalletId() {
    return walletId;
  }

  public String getAccessPacket40bytes() {
    return accessPacket40bytes;
  }

  public String getAccessPacket63bytes() {
    return accessPacket63bytes;
  }

  /**
   * Check the three packets lengths: if at least one of them is empty its length is zero
   *
   * @return if at least one of the packets is empty (has length zero)
   */
  public boolean hasAnEmptyPacket() {
    // Only an empty string counts here; a null packet is typed NULL and is not reported as empty.
    if(AccessPacketParserBuilder.getPacketType(accessPacket40bytes).equals(AccessPacketType.EMPTY)) {
      return true;
    }
    if(AccessPacketParserBuilder.getPacketType(accessPacket63bytes).equals(AccessPacketType.EMPTY)) {
      return true;
    }
    return AccessPacketParserBuilder.getPacketType(lastTransactionAccessPacket).equals(AccessPacketType.EMPTY);
  }

  /**
   * Check the three packets types
   *
   * @return true if at least one of the packets has a type not expected for its slot
   */
  public boolean hasAWrongLengthPacket() {
    switch(AccessPacketParserBuilder.getPacketType(accessPacket40bytes)) {
      case LENGTH_40_BYTES:
      case ERROR_PACKET_40_BYTES:
        break;
      case NULL:
      case EMPTY:
      default:
        return true;
    }
    switch(AccessPacketParserBuilder.getPacketType(accessPacket63bytes)) {
      case DEFAULT_PACKET_63_BYTES:
      case LENGTH_63_BYTES:
      case ERROR_PACKET_63_BYTES:
        break;
      case NULL:
      case EMPTY:
      default:
        return true;
    }
    // The last transaction slot may be null or of either length; only EMPTY and WRONG_LENGTH are
    // rejected.
    switch(AccessPacketParserBuilder.getPacketType(lastTransactionAccessPacket)) {
      case LENGTH_40_BYTES:
      case LENGTH_63_BYTES:
      case NULL:
      case DEFAULT_PACKET_63_BYTES:
      case ERROR_PACKET_40_BYTES:
      case ERROR_PACKET_63_BYTES:
        return false;
      case EMPTY:
      default:
        return true;
    }
  }

  /**
   * True if the 63 byte slot or the last transaction holds the literal default sentinel; after
   * construction a default last transaction is also in the 63 byte slot.
   */
  public boolean hasDefaultExtendedPacket() {
    if(AccessPacketParserBuilder.getPacketType(accessPacket63bytes).equals(AccessPacketType.DEFAULT_PACKET_63_BYTES)) {
      return true;
    }
    return AccessPacketParserBuilder.getPacketType(lastTransactionAccessPacket).equals(AccessPacketType.DEFAULT_PACKET_63_BYTES);
  }

  /**
   * Check error packets (40 or 63 bytes long and starting with the error prefix)
   *
   * @return true if at least one of the packets is an error packet
   */
  public boolean hasAnErrorPacket() {
    if(AccessPacketParserBuilder.getPacketType(accessPacket40bytes).equals(AccessPacketType.ERROR_PACKET_40_BYTES)) {
      return true;
    }
    if(AccessPacketParserBuilder.getPacketType(accessPacket63bytes).equals(AccessPacketType.ERROR_PACKET_63_BYTES)) {
      return true;
    }
    switch(AccessPacketParserBuilder.getPacketType(lastTransactionAccessPacket)) {
      case ERROR_PACKET_40_BYTES:
      case ERROR_PACKET_63_BYTES:
        return true;
      default:
        return false;
    }
  }

  /**
   * @return true unless the last transaction packet is missing or is a 40 bytes packet
   */
  public boolean accessPacket40bytesIsOutdated() {
    // Any non-null last transaction other than a 40 byte packet, error and default packets
    // included, marks the 40 byte packet as stale.
    switch(AccessPacketParserBuilder.getPacketType(lastTransactionAccessPacket)) {
      case LENGTH_40_BYTES:
        return false;
      case NULL:
        return false;
      default:
        return true;
    }
  }

  /**
   * @return true unless the last transaction packet is missing or is a 63 bytes packet
   */
  public boolean accessPacket63bytesIsOutdated() {
    switch(AccessPacketParserBuilder.getPacketType(lastTransactionAccessPacket)) {
      case LENGTH_63_BYTES:
        return false;
      case NULL:
        return false;
      default:
        return true;
    }
  }
}
