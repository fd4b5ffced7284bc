/*
 * Stateless static helpers for PIN digits, left zero padding, UTF-8 encoding and hex packing both
 * ways, so calls may come in any order and from any thread.
 */
package net.evsatro.vulcan.common;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * String helpers shared by the checksum tools: PIN checks, zero padding,
 * bytes of a String and hex packing.
 *
 */
public class StringTools {

  /**
   * Tells whether a String holds only the digits 0-9.
   * @param value String to check
   * @return true for a non-empty String of digits; false for null or empty
   */
  public static final boolean isNumeric(String value) {
    // matches needs the whole String to fit, and "+" needs at least one digit, so "" and "12a"
    // give false; the null test comes first so matches is never called on null.
    return value != null && value.matches("[0-9]+");
  }

  /**
   * Pads a value on the left with zeros up to the given length.
   * @param length length to reach
   * @param value value to pad
   * @return the padded value, or the value itself if it is long enough
   */
  public static final String ensureSufficientZeros(int length, String value) {
    // Longer values come back whole, never cut; for length 6, "42" gets "0".repeat(4) in front and
    // becomes "000042".
    return value.length() >= length ? value
      : "0".repeat(length - value.length()) + value;
  }

  /**
   * Converts a String to its bytes in UTF-8, the same on every machine.
   * @param value String to convert
   * @return UTF-8 bytes
   */
  public static final byte[] toByteArray(String value) {
    return value.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Packs hex text, two digits a byte, either case, into bytes.
   * @param hex hex text
   * @return packed bytes
   */
  public static final byte[] packHex(String hex) {
    // parseHex throws IllegalArgumentException on an odd count of digits or a non-hex character;
    // "0aFF" packs to two bytes.
    return HexFormat.of().parseHex(hex);
  }

  /**
   * Unpacks bytes into hex text, two digits a byte.
   * @param bytes bytes to unpack
   * @return hex text
   */
  public static final String unpackHex(byte[] bytes) {
    // formatHex writes lowercase digits, so "0aFF" packed and unpacked comes back as "0aff".
    return HexFormat.of().formatHex(bytes);
  }

}
