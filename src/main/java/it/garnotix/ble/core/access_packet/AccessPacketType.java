package it.garnotix.ble.core.access_packet;

/*
  Enum used to identify the access packets type:
    - NULL;
    - EMPTY;
    - DEFAULT_PACKET_63_BYTES
    - ERROR_PACKET_40_BYTES;
    - ERROR_PACKET_63_BYTES;
    - WRONG_LENGTH;
    - LENGTH_40_BYTES;
    - LENGTH_63_BYTES;
 */
public enum AccessPacketType {
  /**
   * NULL is returned for a null reference, which lets callers switch on the type without a null
   * check first.
   */
  NULL,
  EMPTY,
  DEFAULT_PACKET_63_BYTES,
  ERROR_PACKET_40_BYTES,
  ERROR_PACKET_63_BYTES,
  WRONG_LENGTH,
  LENGTH_40_BYTES,
  LENGTH_63_BYTES
}
