package com.garletia.flatfile._1._2._3.lib.lexical;

/**
 * Enumerations shared by the value formats. Java enums, since the connector's metadata builder
 * keys a map on TypeFormatConstants.GenericType.
 */
public final class TypeFormatConstants {

  private TypeFormatConstants() {
  }

  /** Kind of value a format yields. */
  public enum GenericType {
    STRING, INTEGER, REAL, DATE, DATETIME, BOOLEAN
  }

  /**
   * Padding of a value narrower than its field: LEFT keeps the value at the left with spaces after
   * it, RIGHT puts spaces before it, ZEROES puts zeros before it; NONE strips nothing on reading.
   */
  public enum FillMode {
    NONE, LEFT, RIGHT, ZEROES
  }

  /**
   * Sign of a number: UNSIGNED takes no sign, OPTIONAL writes '-' for negative values only (and
   * reads an optional '+' or '-'), ALWAYS writes '+' or '-' in front of every value.
   */
  public enum NumberSign {
    UNSIGNED, OPTIONAL, ALWAYS
  }
}
