package com.garletia.flatfile._1._2._3.lib.lexical;

/**
 * X12 character sets and error levels. Java enums, since the connector reaches them as
 * static nested types (X12Constants.CharacterRestriction.BASIC).
 */
public final class X12Constants {

  private X12Constants() {
  }

  /** Characters allowed in string values; flags() is indexed by character code. */
  public enum CharacterRestriction {
    BASIC("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 !\"&'()*+,-./:;?="),
    EXTENDED("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 !\"&'()*+,-./:;?=abcdefghijklmnopqrstuvwxyz%@[]_{}\\|<>~^`#$"),
    UNRESTRICTED(null);

    private final boolean[] flags;

    CharacterRestriction(String chars) {
      if (chars == null) {
        flags = new boolean[Character.MAX_VALUE + 1];
        java.util.Arrays.fill(flags, true);
      } else {
        flags = new boolean[128];
        for (char c : chars.toCharArray()) {
          flags[c] = true;
        }
      }
    }

    public boolean[] flags() {
      return flags;
    }

    /** Whether the character may stand in a string value; characters past the table are not. */
    public boolean allows(char chr) {
      return chr < flags.length && flags[chr];
    }
  }

  /** Level at which an error was found, from the interchange down to a data element. */
  public enum ErrorType {
    INTERCHANGE_NOTE, GROUP_SYNTAX, TRANSACTION_SYNTAX, SEGMENT_SYNTAX, ELEMENT_SYNTAX
  }
}
