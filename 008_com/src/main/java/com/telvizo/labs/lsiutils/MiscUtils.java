/*
 * Static helpers for four jobs: quoting path segments that contain spaces, throwing and logging,
 * reducing accented Latin letters to plain ASCII letters, and finding the directory a class was
 * loaded from. The accent-folding table is built once when the class initializes and is read only
 * by onlyBasicLatin. The class-location helpers form a chain: computeURLBaseLocation finds the
 * class file through its class loader and strips the package path or jar name, using
 * urlToLocalString, simpleClassName and getParentPath. computeFileBaseLocation and getHome then
 * build on that result. getHome caches its answer in a shared static field, which setHome can
 * replace at any time.
 */
package com.telvizo.labs.lsiutils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A collection of (usually static) methods concerned with a variety of functions.
 * 
 * @see com.telvizo.labs.lsiutils.StringUtil for string functions.
 */
public class MiscUtils
{

  /**
   * Returns null if the given string is null.
   */
  public static final String quotifySpacesInPaths(String pathName)
  {
    // A null path gives null rather than an exception, so callers can pass optional paths straight
    // through.
    if(pathName == null)
      return null;
    char dirSeparator = File.separatorChar;
    // The path is split on the platform separator, which is '\\' on Windows and '/' elsewhere, so
    // the quoting works per directory step and not on the whole string.
    List steps = StringUtil.splitIntoList(pathName, dirSeparator);
    boolean foundSpaces = false;
    for(int i = 0; i < steps.size(); i++)
    {
      String step = (String) steps.get(i);
      // Any single space in a step is enough to trigger quoting; tabs and other whitespace are not
      // checked.
      int spaceIndex = step.indexOf(' ');
      if(spaceIndex >= 0)
      {
        foundSpaces = true;
        // The step is replaced in place, so this relies on the list from splitIntoList accepting
        // set. For example, the step my docs becomes "my docs" with the quote characters included.
        steps.set(i, '"' + step + '"');
      }
    }
    String newTerminationPath = null;
    // The joined string is built only when at least one step was quoted. A path with no spaces
    // returns the very same String instance that was passed in.
    if(foundSpaces)
      newTerminationPath = StringUtil.joinListToString(steps, dirSeparator, null);
    else
      newTerminationPath = pathName; // saves from recreating the original string.
    return newTerminationPath;
  }

  /**
   * This never returns normally and always ends by throwing, so it can stand where a throw
   * statement would otherwise go.
   */
  public static final void throwIllegalArgumentException(String message) throws IllegalArgumentException
  {
    IllegalArgumentException iae = new IllegalArgumentException(message);
    // The recorded stack starts inside this helper, so the top frame of any trace is this method
    // and the real caller is one frame below it.
    iae.fillInStackTrace();
    throw iae;
  }

  /**
   * This works like throwIllegalArgumentException but throws IllegalStateException, and it too
   * always throws.
   */
  public static final void throwIllegalStateException(String message) throws IllegalStateException
  {
    IllegalStateException ise = new IllegalStateException(message);
    ise.fillInStackTrace();
    throw ise;
  }

  /**
   * Returns an empty unmodifiable list iterator.
   */
  public static final Iterator createEmptyUnmodifiableListIterator()
  {
    // The iterator has no elements, and because the list is wrapped as unmodifiable, calling
    // remove on it throws UnsupportedOperationException.
    return Collections.unmodifiableList(new ArrayList(0)).iterator();
  }

  /** Easy-to-turn-off logging. */
  public static final void log(String message)
  {
    // All informational output from this class, including the home and location messages, goes
    // through here to standard output.
    System.out.println(message);
  }

  public static final void errorLog(String message)
  {
    // This writes to standard error, unlike log.
    System.err.println(message);
  }

  /**
   * Utility method to replace non-basic-Latin chars with basic-Latin chars. Chars without a known replacement are
   * dropped from the result. Returns null if the given string is null.
   */
  public static final String onlyBasicLatin(String original)
  {
    // handle easy cases...
    if(original == null)
      return null;

    // if any non-Basic-Latin chars...
    boolean foundExtendedChar = false;
    // The first pass only looks for any character outside the Basic Latin block and stops at the
    // first one found. An empty string skips the loop and is returned as is.
    int origLength = original.length();
    for(int i = 0; i < origLength; i++)
    {
      char oneChar = original.charAt(i);
      // The check runs per char, so each half of a surrogate pair falls outside Basic Latin and
      // has no table entry. Such characters are therefore dropped.
      if(Character.UnicodeBlock.of(oneChar) != Character.UnicodeBlock.BASIC_LATIN)
      {
        foundExtendedChar = true;
        break;
      }
    }
    // When every char is already Basic Latin, the original instance is returned and no builder is
    // allocated.
    if(!foundExtendedChar)
      return original;

    // The second pass keeps Basic Latin chars, swaps mapped chars, and drops the rest. For
    // example, "Café" becomes "Cafe" because é maps to e, and "Straße" becomes "Strae" because ß
    // has no entry.
    StringBuilder result = new StringBuilder();
    for(int i = 0; i < origLength; i++)
    {
      char oneChar = original.charAt(i);
      if(Character.UnicodeBlock.of(oneChar) == Character.UnicodeBlock.BASIC_LATIN)
        result.append(oneChar);
      else
      {
        // look up replacement char...
        Character replacement = (Character) basicLatinMap.get(new Character(oneChar));
        // A missing entry is not an error; the char simply produces no output. The result can
        // therefore be shorter than the input.
        if(replacement != null)
          result.append(replacement.charValue());
        // else not found - drop char off output...
      }
    }
    return result.toString();
  }

  /**
   * This builds the folding table: each key is an accented letter, and each value is one of the
   * shared plain-letter Character objects declared first. There are no variables for M, V or X, so
   * no key maps to those letters.
   */
  private static Map buildBasicLatinMap()
  {
    Character capATile = new Character('A');
    Character lowATile = new Character('a');
    Character capBTile = new Character('B');
    Character lowBTile = new Character('b');
    Character capCTile = new Character('C');
    Character lowCTile = new Character('c');
    Character capDTile = new Character('D');
    Character lowDTile = new Character('d');
    Character capETile = new Character('E');
    Character lowETile = new Character('e');
    Character capFTile = new Character('F');
    Character lowFTile = new Character('f');
    Character capGTile = new Character('G');
    Character lowGTile = new Character('g');
    Character capHTile = new Character('H');
    Character lowHTile = new Character('h');
    Character capITile = new Character('I');
    Character lowITile = new Character('i');
    Character capJTile = new Character('J');
    Character lowJTile = new Character('j');
    Character capKTile = new Character('K');
    Character lowKTile = new Character('k');
    Character capLTile = new Character('L');
    Character lowLTile = new Character('l');
    Character capNTile = new Character('N');
    Character lowNTile = new Character('n');
    Character capOTile = new Character('O');
    Character lowOTile = new Character('o');
    Character capPTile = new Character('P');
    Character lowPTile = new Character('p');
    Character capQTile = new Character('Q');
    Character lowQTile = new Character('q');
    Character capRTile = new Character('R');
    Character lowRTile = new Character('r');
    Character capSTile = new Character('S');
    Character lowSTile = new Character('s');
    Character capTTile = new Character('T');
    Character lowTTile = new Character('t');
    Character capUTile = new Character('U');
    Character lowUTile = new Character('u');
    Character capWTile = new Character('W');
    Character lowWTile = new Character('w');
    Character capYTile = new Character('Y');
    Character lowYTile = new Character('y');
    Character capZTile = new Character('Z');
    Character lowZTile = new Character('z');

    // The map is filled only here, during class initialization, and afterwards only get is called
    // on it.
    Map map = new HashMap();

    //
    // Latin-1
    //
    // ASCII Latin1 Capital Small
    // A = C0 C1 C2 C3 C4 C5 E0 E1 E2 E3 E4 E5
    // C = C7 E7
    // E = C8 C9 CA CB E8 E9 EA EB
    // I = CC CD CE CF EC ED EE EF
    // N = D1 F1
    // O = D2 D3 D4 D5 D6 F2 F3 F4 F5 F6
    // Y = DD FD FF
    // U = D9 DA DB DC F9 FA FB FC
    // (AE = C6 E6) not used
    //

    map.put(new Character('À'), capATile);
    // Every accented capital A in this run folds to the same capital A object. The lowercase forms
    // are mapped separately further down, which keeps the case of the input.
    map.put(new Character('Á'), capATile);
    map.put(new Character('Â'), capATile);
    map.put(new Character('Ã'), capATile);
    map.put(new Character('Ä'), capATile);
    map.put(new Character('Å'), capATile);

    // In this table the case of the result follows the case of the source letter: Ç gives C and ç
    // gives c.
    map.put(new Character('Ç'), capCTile);
    map.put(new Character('ç'), lowCTile);

    map.put(new Character('È'), capETile);
    map.put(new Character('É'), capETile);
    map.put(new Character('Ê'), capETile);
    map.put(new Character('Ë'), capETile);

    map.put(new Character('Ì'), capITile);
    map.put(new Character('Í'), capITile);
    map.put(new Character('Î'), capITile);
    map.put(new Character('Ï'), capITile);

    map.put(new Character('Ò'), capOTile);
    map.put(new Character('Ó'), capOTile);
    map.put(new Character('Ô'), capOTile);
    map.put(new Character('Õ'), capOTile);
    map.put(new Character('Ö'), capOTile);

    map.put(new Character('Ù'), capUTile);
    map.put(new Character('Ú'), capUTile);
    map.put(new Character('Û'), capUTile);
    map.put(new Character('Ü'), capUTile);

    // This starts the small Latin-1 letters. Each mirrors a capital group above and maps to the
    // small plain letter.
    map.put(new Character('à'), lowATile);
    map.put(new Character('á'), lowATile);
    map.put(new Character('â'), lowATile);
    map.put(new Character('ã'), lowATile);
    map.put(new Character('ä'), lowATile);
    map.put(new Character('å'), lowATile);

    map.put(new Character('è'), lowETile);
    map.put(new Character('é'), lowETile);
    map.put(new Character('ê'), lowETile);
    map.put(new Character('ë'), lowETile);

    map.put(new Character('ì'), lowITile);
    map.put(new Character('í'), lowITile);
    map.put(new Character('î'), lowITile);
    map.put(new Character('ï'), lowITile);

    map.put(new Character('ò'), lowOTile);
    map.put(new Character('ó'), lowOTile);
    map.put(new Character('ô'), lowOTile);
    map.put(new Character('õ'), lowOTile);
    map.put(new Character('ö'), lowOTile);

    map.put(new Character('ù'), lowUTile);
    map.put(new Character('ú'), lowUTile);
    map.put(new Character('û'), lowUTile);
    map.put(new Character('ü'), lowUTile);

    //
    // Special cases:
    //

    // "Latin capital letter N with tilde"
    map.put(new Character('Ñ'), capNTile);

    // "Latin small letter n with tilde"
    map.put(new Character('ñ'), lowNTile);

    //============================================================================
    //
    // Latin1: y
    //
    //============================================================================

    // "Latin capital letter Y with acute" (ISO Latin-1).
    map.put(new Character('Ý'), capYTile);
    // "Latin small letter y with acute" (ISO Latin-1).
    map.put(new Character('ý'), lowYTile);
    // "Latin small letter y with diaeresis" (ISO Latin-1).
    map.put(new Character('ÿ'), lowYTile);

    //============================================================================
    //
    // Latin Extended A:
    //
    //============================================================================

    map.put(new Character('Ā'), capATile);
    // The Latin Extended-A entries follow the same pattern, with capitals mapped to capital tiles
    // and smalls to small tiles, grouped by base letter.
    map.put(new Character('Ă'), capATile);
    map.put(new Character('Ą'), capATile);

    map.put(new Character('ā'), lowATile);
    map.put(new Character('ă'), lowATile);
    map.put(new Character('ą'), lowATile);

    map.put(new Character('Ć'), capCTile);
    map.put(new Character('Ĉ'), capCTile);
    map.put(new Character('Ċ'), capCTile);
    map.put(new Character('Č'), capCTile);

    map.put(new Character('ć'), lowCTile);
    map.put(new Character('ĉ'), lowCTile);
    map.put(new Character('ċ'), lowCTile);
    map.put(new Character('č'), lowCTile);

    map.put(new Character('Ď'), capDTile);
    // Letters with a stroke, such as Đ here and Ħ, Ł and Ŧ below, are folded to their plain letter
    // just like letters with accent marks.
    map.put(new Character('Đ'), capDTile);

    map.put(new Character('ď'), lowDTile);
    map.put(new Character('đ'), lowDTile);

    map.put(new Character('Ē'), capETile);
    map.put(new Character('Ĕ'), capETile);
    map.put(new Character('Ė'), capETile);
    map.put(new Character('Ę'), capETile);
    map.put(new Character('Ě'), capETile);

    map.put(new Character('ē'), lowETile);
    map.put(new Character('ĕ'), lowETile);
    map.put(new Character('ė'), lowETile);
    map.put(new Character('ę'), lowETile);
    map.put(new Character('ě'), lowETile);

    map.put(new Character('Ĝ'), capGTile);
    map.put(new Character('Ğ'), capGTile);
    map.put(new Character('Ġ'), capGTile);
    map.put(new Character('Ģ'), capGTile);

    map.put(new Character('ĝ'), lowGTile);
    map.put(new Character('ğ'), lowGTile);
    map.put(new Character('ġ'), lowGTile);
    map.put(new Character('ģ'), lowGTile);

    map.put(new Character('Ĥ'), capHTile);
    map.put(new Character('Ħ'), capHTile);

    map.put(new Character('ĥ'), lowHTile);
    map.put(new Character('ħ'), lowHTile);

    map.put(new Character('Ĩ'), capITile);
    map.put(new Character('Ī'), capITile);
    map.put(new Character('Ĭ'), capITile);
    map.put(new Character('Į'), capITile);
    map.put(new Character('İ'), capITile);

    map.put(new Character('ĩ'), lowITile);
    map.put(new Character('ī'), lowITile);
    map.put(new Character('ĭ'), lowITile);
    map.put(new Character('į'), lowITile);
    // The dotless small ı is folded to the ordinary small i, which has a dot, so it reads the same
    // in ASCII.
    map.put(new Character('ı'), lowITile);

    map.put(new Character('Ĵ'), capJTile);
    map.put(new Character('ĵ'), lowJTile);

    map.put(new Character('Ķ'), capKTile);
    map.put(new Character('ķ'), lowKTile);
    map.put(new Character('ĸ'), capKTile); // actually lower case (kra)...

    map.put(new Character('Ĺ'), capLTile);
    map.put(new Character('Ļ'), capLTile);
    map.put(new Character('Ľ'), capLTile);
    map.put(new Character('Ŀ'), capLTile);
    map.put(new Character('Ł'), capLTile);

    map.put(new Character('ĺ'), lowLTile);
    map.put(new Character('ļ'), lowLTile);
    map.put(new Character('ľ'), lowLTile);
    map.put(new Character('ŀ'), lowLTile);
    map.put(new Character('ł'), lowLTile);

    map.put(new Character('Ń'), capNTile);
    map.put(new Character('Ņ'), capNTile);
    map.put(new Character('Ň'), capNTile);
    map.put(new Character('Ŋ'), capNTile);

    map.put(new Character('ń'), lowNTile);
    map.put(new Character('ņ'), lowNTile);
    map.put(new Character('ň'), lowNTile);
    // ŉ is a single char in the input, but only the n survives in the output, so the result is one
    // char long.
    map.put(new Character('ŉ'), lowNTile);
    map.put(new Character('ŋ'), lowNTile);

    map.put(new Character('Ō'), capOTile);
    map.put(new Character('Ŏ'), capOTile);
    map.put(new Character('Ő'), capOTile);

    map.put(new Character('ō'), lowOTile);
    map.put(new Character('ŏ'), lowOTile);
    map.put(new Character('ő'), lowOTile);

    map.put(new Character('Ŕ'), capRTile);
    map.put(new Character('Ŗ'), capRTile);
    map.put(new Character('Ř'), capRTile);

    map.put(new Character('ŕ'), lowRTile);
    map.put(new Character('ŗ'), lowRTile);
    map.put(new Character('ř'), lowRTile);

    map.put(new Character('Ś'), capSTile);
    map.put(new Character('Ŝ'), capSTile);
    map.put(new Character('Ş'), capSTile);
    map.put(new Character('Š'), capSTile);

    map.put(new Character('ś'), lowSTile);
    map.put(new Character('ŝ'), lowSTile);
    map.put(new Character('ş'), lowSTile);
    map.put(new Character('š'), lowSTile);

    map.put(new Character('Ţ'), capTTile);
    map.put(new Character('Ť'), capTTile);
    map.put(new Character('Ŧ'), capTTile);

    map.put(new Character('ţ'), lowTTile);
    map.put(new Character('ť'), lowTTile);
    map.put(new Character('ŧ'), lowTTile);

    map.put(new Character('Ũ'), capUTile);
    map.put(new Character('Ū'), capUTile);
    map.put(new Character('Ŭ'), capUTile);
    map.put(new Character('Ů'), capUTile);
    map.put(new Character('Ű'), capUTile);
    map.put(new Character('Ų'), capUTile);

    map.put(new Character('ũ'), lowUTile);
    map.put(new Character('ū'), lowUTile);
    map.put(new Character('ŭ'), lowUTile);
    map.put(new Character('ů'), lowUTile);
    map.put(new Character('ű'), lowUTile);
    map.put(new Character('ų'), lowUTile);

    map.put(new Character('Ŵ'), capWTile);
    map.put(new Character('ŵ'), lowWTile);

    map.put(new Character('Ŷ'), capYTile);
    map.put(new Character('ŷ'), lowYTile);
    // This is a capital letter, so it goes to capital Y, while ÿ above goes to small y.
    map.put(new Character('Ÿ'), capYTile); // A "Y" with an umlut...

    map.put(new Character('Ź'), capZTile);
    map.put(new Character('Ż'), capZTile);
    map.put(new Character('Ž'), capZTile);

    map.put(new Character('ź'), lowZTile);
    map.put(new Character('ż'), lowZTile);
    map.put(new Character('ž'), lowZTile);

    //============================================================================
    //
    // Latin Extended B: 0180-024F
    //
    //============================================================================

    map.put(new Character('\u0200'), capATile);
    // Every key in this section is written as an escape whose value lies between 0180 and 024F.
    // Each is grouped under the plain letter it folds to, with the capital or small tile chosen
    // per entry.
    map.put(new Character('\u0202'), capATile);
    map.put(new Character('\u01cd'), capATile);
    map.put(new Character('\u01de'), capATile);
    map.put(new Character('\u01e0'), capATile);
    map.put(new Character('\u0226'), capATile);
    map.put(new Character('\u01fa'), capATile);

    map.put(new Character('\u01ce'), lowATile);
    map.put(new Character('\u0227'), lowATile);
    map.put(new Character('\u01df'), lowATile);
    map.put(new Character('\u01e1'), lowATile);
    map.put(new Character('\u01fb'), lowATile);
    map.put(new Character('\u0201'), lowATile);
    map.put(new Character('\u0203'), lowATile);

    // The entries for one letter are not always ordered by case. Here three keys go to small b and
    // one to capital B.
    map.put(new Character('\u0180'), lowBTile);
    map.put(new Character('\u0184'), lowBTile);
    map.put(new Character('\u0185'), lowBTile);
    map.put(new Character('\u0181'), capBTile);

    map.put(new Character('\u0187'), capCTile);
    map.put(new Character('\u0188'), lowCTile);

    map.put(new Character('\u0189'), capDTile);
    map.put(new Character('\u018a'), capDTile);
    map.put(new Character('\u0221'), lowDTile);

    map.put(new Character('\u0190'), capETile);
    map.put(new Character('\u0204'), capETile);
    map.put(new Character('\u0206'), capETile);
    map.put(new Character('\u0228'), capETile);

    map.put(new Character('\u0205'), lowETile);
    map.put(new Character('\u0207'), lowETile);
    map.put(new Character('\u0229'), lowETile);

    map.put(new Character('\u0191'), capFTile);
    map.put(new Character('\u0192'), lowFTile);

    map.put(new Character('\u0193'), capGTile);
    map.put(new Character('\u01e4'), capGTile);
    map.put(new Character('\u01e6'), capGTile);
    map.put(new Character('\u01f4'), capGTile);

    map.put(new Character('\u01e5'), lowGTile);
    map.put(new Character('\u01e7'), lowGTile);
    map.put(new Character('\u01f5'), lowGTile);

    map.put(new Character('\u021e'), capHTile);
    map.put(new Character('\u021f'), lowHTile);

    map.put(new Character('\u0197'), capITile);
    map.put(new Character('\u01cf'), capITile);
    map.put(new Character('\u0208'), capITile);
    map.put(new Character('\u020a'), capITile);

    map.put(new Character('\u0196'), lowITile);
    map.put(new Character('\u01d0'), lowITile);
    map.put(new Character('\u0209'), lowITile);
    map.put(new Character('\u020b'), lowITile);

    map.put(new Character('\u01f0'), lowJTile);

    map.put(new Character('\u0198'), capKTile);
    map.put(new Character('\u0199'), lowKTile);
    map.put(new Character('\u01e8'), capKTile);
    map.put(new Character('\u01e9'), lowKTile);

    map.put(new Character('\u019a'), lowLTile);
    map.put(new Character('\u0234'), lowLTile);

    map.put(new Character('\u0220'), capNTile);
    map.put(new Character('\u0235'), lowNTile);
    map.put(new Character('\u01f8'), capNTile);
    map.put(new Character('\u01f9'), lowNTile);
    map.put(new Character('\u019d'), capNTile);
    map.put(new Character('\u019e'), lowNTile);

    map.put(new Character('\u01a0'), capOTile);
    map.put(new Character('\u020c'), capOTile);
    map.put(new Character('\u020e'), capOTile);
    map.put(new Character('\u0230'), capOTile);
    map.put(new Character('\u01d1'), capOTile);
    map.put(new Character('\u022a'), capOTile);
    map.put(new Character('\u022c'), capOTile);
    map.put(new Character('\u022e'), capOTile);
    map.put(new Character('\u01fe'), capOTile);

    map.put(new Character('\u01a1'), lowOTile);
    map.put(new Character('\u01d2'), lowOTile);
    map.put(new Character('\u020d'), lowOTile);
    map.put(new Character('\u020f'), lowOTile);
    map.put(new Character('\u0231'), lowOTile);
    map.put(new Character('\u022b'), lowOTile);
    map.put(new Character('\u022d'), lowOTile);
    map.put(new Character('\u022f'), lowOTile);
    map.put(new Character('\u01ff'), lowOTile);

    map.put(new Character('\u01a4'), capPTile);
    map.put(new Character('\u01a5'), lowPTile);

    // Capital and small entries alternate in this group; each key still maps to the tile whose
    // case is named by its variable.
    map.put(new Character('\u01ea'), capQTile);
    map.put(new Character('\u01eb'), lowQTile);
    map.put(new Character('\u01ec'), capQTile);
    map.put(new Character('\u01ed'), lowQTile);

    map.put(new Character('\u01a6'), capRTile);
    map.put(new Character('\u0210'), capRTile);
    map.put(new Character('\u0211'), lowRTile);
    map.put(new Character('\u0212'), capRTile);
    map.put(new Character('\u0213'), lowRTile);

    map.put(new Character('\u0218'), capSTile);
    map.put(new Character('\u0219'), lowSTile);

    map.put(new Character('\u01ac'), capTTile);
    map.put(new Character('\u01ae'), capTTile);
    map.put(new Character('\u021a'), capTTile);

    map.put(new Character('\u01ab'), lowTTile);
    map.put(new Character('\u01ad'), lowTTile);
    map.put(new Character('\u021b'), lowTTile);
    map.put(new Character('\u0236'), lowTTile);

    map.put(new Character('\u01af'), capUTile);
    map.put(new Character('\u01b0'), lowUTile);

    map.put(new Character('\u01d3'), capUTile);
    map.put(new Character('\u01d5'), capUTile);
    map.put(new Character('\u01d7'), capUTile);
    map.put(new Character('\u01d9'), capUTile);
    map.put(new Character('\u01db'), capUTile);
    map.put(new Character('\u0214'), capUTile);
    map.put(new Character('\u0216'), capUTile);

    map.put(new Character('\u01d4'), lowUTile);
    map.put(new Character('\u01d6'), lowUTile);
    map.put(new Character('\u01d8'), lowUTile);
    map.put(new Character('\u01da'), lowUTile);
    map.put(new Character('\u01dc'), lowUTile);
    map.put(new Character('\u0215'), lowUTile);
    map.put(new Character('\u0217'), lowUTile);

    map.put(new Character('\u0232'), capYTile);
    map.put(new Character('\u0233'), lowYTile);
    map.put(new Character('\u01b3'), capYTile);
    map.put(new Character('\u01b4'), lowYTile);

    map.put(new Character('\u01b5'), capZTile);
    map.put(new Character('\u01b6'), lowZTile);
    map.put(new Character('\u0224'), capZTile);
    map.put(new Character('\u0225'), lowZTile);

    // The finished map becomes basicLatinMap. It is never rebuilt or changed after class
    // initialization.
    return map;
  }

  /**
   * This is a shared cache for getHome. It stays null until getHome computes it or setHome assigns
   * it.
   */
  private static URL home = null;

  /**
   * This is initialized when the class loads, so the table is ready before any outside call to
   * onlyBasicLatin.
   */
  private static Map basicLatinMap = buildBasicLatinMap();

  public static final URL getHome()
  {
    // The location is worked out only while the field is null. If the computation produces null,
    // the field stays null and the next call tries again.
    if(home == null)
    {
      //
      // !!!!!
      // If you move this class, you must update the name below!
      // !!!!!
      home = computeURLBaseLocation("com.telvizo.labs.lsiutils.MiscUtils");
      // Home is one level above the computed base location. For a base ending in a slash, such as
      // file:/work/classes/, the parent resolves to file:/work/.
      home = getParentPath(home);
      log("LSIUtils home = " + home);
    }
    return home;
  }

  /** Use with caution. Returns the previous setting. */
  public static final URL setHome(URL newHome)
  {
    URL oldHome = home;
    // A warning is logged only when a value was already set and the new one is different; setting
    // the same URL again is silent. Passing null after a value is set also warns, and it makes the
    // next getHome recompute.
    if((home != null) && !home.equals(newHome))
      log("WARNING: LSIUtils home was set to '" + newHome + "' after it was already set to '" + home + "'.");
    home = newHome;
    // The previous value is returned so a caller can restore it later. It is null if home had not
    // been computed or set yet.
    return oldHome;
  }

  /**
   * Utility method to get (a file system dir representing) the location within a file system for the package of a
   * given class. For example, the call: <code>computeFileBaseLocation("foo.bar.baz.QuxClass");</code> might return
   * "/home/myaccount/development/dev1/classes" or "D:\myrootdrive\mydir\classes". The returned value may or may not
   * end with a "/" file separator character. Caution should be taken with spaces in the returned path; generally, the
   * caller will wish to enclose the return value in '"' characters. Returns null if the class's location could not be
   * computed.
   */
  public static final String computeFileBaseLocation(String className)
  {
    URL baseURL = computeURLBaseLocation(className);
    // A class that cannot be located gives null here rather than an exception.
    if(baseURL == null)
      return null;
    String encodedFileName = baseURL.toExternalForm();
    // The external URL form is turned into a local file string by LSIURLUtils, which decides how
    // any encoded characters are converted.
    return LSIURLUtils.localStringURLToFile(encodedFileName);
  }

  /**
   * Utility method to get a URL for a filesystem directory which the given class's package maps to. For example, the
   * call: <code>computeURLBaseLocation("foo.bar.baz.QuxClass");</code>
   * might return <code>"file://localhost/home/myaccount/development/dev1/classes"</code> The returned value
   * may or may not end with a "/" file separator character.
   */
  public static final URL computeURLBaseLocation(String fullClassName)
  {
    URL resultURL = null;
    Class klass = null;
    try
    {
      // Class.forName both loads and initializes the class. A missing class is logged and reported
      // as null rather than thrown.
      klass = Class.forName(fullClassName);
    }
    catch(ClassNotFoundException cnfe)
    {
      log("GeneralUtils.computeURLBaseLocation: The class '" + fullClassName + "' could not be found.");
      return null;
    }
    String localName = simpleClassName(fullClassName);
    // getResource resolves a plain name relative to the class's own package, so this points at the
    // class file itself. For a nested name such as a.b.Outer$Inner, the simple name Outer$Inner
    // matches the file Outer$Inner.class.
    URL classURL = klass.getResource(localName + ".class");
    String urlString = classURL.toExternalForm();
    String protocol = classURL.getProtocol();
    String returnPath = null;
    if("jar".equals(protocol))
    {
      // e.g. "jar:file:/C:/work/lib/example.jar!/com/example/Foo.class"
      String fileString = classURL.getPath();
      String expectedInfix = ".jar!";
      // The first ".jar!" marks where the archive path ends. Cutting before it also removes
      // ".jar", so the example leaves file:/C:/work/lib/example.
      int equalsOffset = fileString.indexOf(expectedInfix);
      if(equalsOffset < 0)
      {
        log("GeneralUtils.computeURLBaseLocation: We expected to find '" + expectedInfix + "' inside of '" + classURL
            + "'!");
        return null;
      }
      String jarRoot = fileString.substring(0, equalsOffset);
      URL fileURL = null;
      try
      {
        fileURL = new URL(jarRoot);
      }
      catch(MalformedURLException mue)
      {
        log("GeneralUtils.computeURLBaseLocation: Got a malformed URL for '" + jarRoot + "'!");
        return null;
      }
      // The jar's URL is converted to a local string through the same path as non-jar class files.
      String jarFileName = urlToLocalString(fileURL);
      // Jar files are in the same directory as their unjared cousins would be.
      // Appending a "/" lets the parent path resolve to the jar's directory.
      URL parentURL = null;
      try
      {
        // The appended slash makes the name act like a directory, so ".." resolves to the folder
        // holding it. For example, file:/C:/work/lib/example/ resolves to file:/C:/work/lib/,
        // while without the slash ".." would climb one level higher.
        parentURL = getParentPath(new URL(jarFileName + '/'));
      }
      catch(MalformedURLException mue)
      {
        // On a malformed URL, parentURL stays null and that null is what the method returns.
        log("GeneralUtils.computeURLBaseLocation: Got a malformed URL for '" + jarFileName + "/'!");
      }
      return parentURL;
    }

    // Else not a jar (but possibly a zip file?), so...
    String fileName = urlToLocalString(classURL);
    // The package name is turned into a path, so com.telvizo.labs.lsiutils becomes
    // com/telvizo/labs/lsiutils. Everything before its first occurrence in the file path is taken
    // as the classpath root.
    String expectedInfix = klass.getPackage().getName();
    expectedInfix = expectedInfix.replace('.', '/');
    int equalsOffset = fileName.indexOf(expectedInfix);
    String baseString = null;
    if(equalsOffset >= 0)
      baseString = fileName.substring(0, equalsOffset);
    URL baseURL = null;
    try
    {
      baseURL = new URL(baseString);
    }
    catch(MalformedURLException mue)
    {
      log("GeneralUtils.computeURLBaseLocation: Ended up with a malformed URL for '" + baseString
          + "' which should *never* happen!");
    }
    return baseURL;
  }

  public static final URL getParentPath(URL childURL)
  {
    URL parentURL = null;
    try
    {
      // ".." is resolved against the child URL, so a trailing slash matters: file:/a/b/ gives
      // file:/a/, but file:/a/b gives file:/.
      parentURL = new URL(childURL, "..");
    }
    catch(MalformedURLException mue)
    {
      // A failed resolution is logged and the method returns null; it does not throw.
      log("GeneralUtils.getURLParentPath: The path given '" + childURL + "' is a malformed URL.");
    }
    return parentURL;
  }

  //
  // Utility methods...
  //

  /**
   * If a local URL, returns its path converted back to a local URL string (without a leading "/"). If not a local
   * URL (eg., a network or other non-file resource), returns the URL's external form directly.
   */
  private static String urlToLocalString(URL aURL)
  {
    String resultString = null;
    // Non-local URLs are returned unchanged in external form, with no path rewriting.
    if(!LSIURLUtils.isLocalURL(aURL))
      resultString = aURL.toExternalForm();
    else
    {
      resultString = aURL.getPath();

      // Scrub off a preceding "/" character, as in "/C:/foo/bar".
      if(resultString.indexOf('/') == 0)
        resultString = resultString.substring(1);
      // The cleaned path is turned back into a local URL string by LSIURLUtils, so callers receive
      // URL text and not a bare file path.
      resultString = LSIURLUtils.fileToLocalURL(resultString);
    }
    return resultString;
  }

  private static String simpleClassName(String fullName)
  {
    if(fullName == null)
      return null;
    String localName = fullName;
    // Only the text after the last period is kept, so foo.bar.baz.QuxClass gives QuxClass. A name
    // with no period is returned unchanged, and null returns null.
    int periodOffset = fullName.lastIndexOf('.');
    if(periodOffset < 0)
    {
      // Just leave unchanged.
    }
    else
    {
      localName = fullName.substring(periodOffset + 1);
    }
    return localName;
  }
}
