package it.garnotix.ble.core.access_packet;

import android.util.Log;

import it.garnotix.ble.core.util.ConstantsBLE;

public class AccessPacketParserBuilder {

  private static final String LOG_TAG = "AccessPackParsBuilder";

  /**
   * A length counts hex characters, so each byte takes two characters.
   */
  private static final int ACCESS_PACKET_LENGTH_63_BYTES = 126; // bytes = 63 * 2 characters
  private static final int ACCESS_PACKET_LENGTH_40_BYTES = 80; // bytes = 40 * 2 characters

  /**
   * 20 'F' characters, the first 10 bytes all set; this prefix marks error packets of either
   * length.
   */
  private static final String ERROR_PACKET_PREFIX = "FFFFFFFFFFFFFFFFFFFF";

  private final String accessPacket;

  /*
    Builder: it stores the access packet as one instance variable: the only type needed from the client is String
   */
  public AccessPacketParserBuilder(String accessPacket) {
    this.accessPacket = accessPacket;
  }

  /**
   * Build the {@link AccessPacketParser} according to the {@link AccessPacketType} of {@link #accessPacket}:
   * any other type returns null.
   *
   * @return the {@link AccessPacketParser} according to the {@link AccessPacketType} of {@link #accessPacket}.
   */
  public AccessPacketParser build() {
    // Returns null for every type that is not a valid 40 or 63 byte packet, error packets
    // included, so callers must check for null.
    AccessPacketParser value;
    switch (getPacketType(accessPacket)) {
      case LENGTH_40_BYTES:
        value = new AccessPacketParser40(accessPacket);
        break;
      case LENGTH_63_BYTES:
        value = new AccessPacketParser63(accessPacket);
        break;
      case NULL:
        value = null;
        Log.e(LOG_TAG, "Errore: pacchetto di tipo " + getPacketType(accessPacket));
        break;
      default:
        value = null;
        // Here length() is the character count, despite the "bytes" label.
        Log.e(LOG_TAG, "Errore: pacchetto di tipo " + getPacketType(accessPacket) + " lungo " + accessPacket.length() + " bytes");
    }
    return value;
  }

  /**
   * Return an access packet's {@link AccessPacketType} according to its content and its {@link String} length
   * (two hex characters per byte).
   *
   * @return Return an access packet's {@link AccessPacketType}
   */
  public static AccessPacketType getPacketType(String accessPacket) {
    if (accessPacket == null) {
      return AccessPacketType.NULL;
    }
    // This literal sentinel is checked before the length, so it is never classified as
    // WRONG_LENGTH.
    if (accessPacket.equals(ConstantsBLE.DEFAULT_EXTENDED_PACKET)) {
      return AccessPacketType.DEFAULT_PACKET_63_BYTES;
    }

    switch (accessPacket.length()) {
      case ACCESS_PACKET_LENGTH_40_BYTES: // 80 hex characters -> 40 bytes
        // ERROR_PACKET_40_BYTES
        if (accessPacket.startsWith(ERROR_PACKET_PREFIX)) {
          return AccessPacketType.ERROR_PACKET_40_BYTES;
        }
        return AccessPacketType.LENGTH_40_BYTES;

      case ACCESS_PACKET_LENGTH_63_BYTES: // 126 hex characters -> 63 bytes
        // ERROR_PACKET_63_BYTES
        if (accessPacket.startsWith(ERROR_PACKET_PREFIX)) {
          return AccessPacketType.ERROR_PACKET_63_BYTES;
        }
        return AccessPacketType.LENGTH_63_BYTES;

      // Empty and wrong-length strings never reach the error-prefix check.
      case 0:
        return AccessPacketType.EMPTY;

      default:
        return AccessPacketType.WRONG_LENGTH;
    }
  }
}
