/*
 * Turns a string into a code by lowercasing it, running a fixed, ordered chain of
 * regular-expression rewrites over it, padding it and cutting it at a set length. Every pattern,
 * replacement, the padding, the length template and the result for empty input sit in the static
 * table stringConstants, which is always reached through an index held in intConstants. The static
 * initializer fills intConstants first, then builds stringConstants by turning Base64 literals
 * into text with decryptAes, decryptDes or xorDecode, and last copies one entry into SIX_1.
 * Afterwards encode only reads these tables, and class initialization makes the filled tables
 * visible to every thread that calls it.
 */
package org.apache.commons.codec.language;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Declares no instance fields, so encode works only on its argument and the shared static tables.
 */
public class Caverphone1
extends AbstractCaverphone {
    /**
     * Holds 113 ints. Most are indexes into stringConstants, and encode and initStringConstants
     * use the same slot here to reach the same string. Some slots are reused in other roles: entry
     * 112 sizes stringConstants, entry 2 is also the cipher mode, entry 8 is the DES key length,
     * and entry 0 is also the start index for substring and xorDecode.
     */
    private static int[] intConstants;
    /**
     * Filled once by initStringConstants at class load and read-only afterwards. An entry that a
     * helper could not produce stays null.
     */
    private static String[] stringConstants;
    /**
     * Final, so it is assigned exactly once, in the static block, and only after both tables
     * exist.
     */
    private static final String SIX_1;

    /**
     * Gives the code for the input. Null and empty input both yield the same fixed entry. Any
     * other input goes through all rewrites, then the padding and the cut.
     */
    @Override
    public String encode(String string) {
        String string2 = string;
        // Both tests must pass to reach the rewrite chain, so a null input is never dereferenced
        // and a zero-length input skips straight to the fallback.
        if (Caverphone1.isNotNull(string2) && !Caverphone1.isZero(string2.length())) {
            // A fixed English locale keeps case mapping the same on every machine, for example the
            // dotted and dotless i of Turkish, so the lowercase patterns below see the same text
            // everywhere.
            string2 = string2.toLowerCase(Locale.ENGLISH);
            // String.replaceAll treats the first entry as a regular expression and the second as a
            // replacement in which $ and backslash are special. Each step sees the output of the
            // one before, so moving, adding or removing a step can change which later patterns
            // match. The pairs run through intConstants indexes 1 and 2, 3 and 4, and so on up to
            // 107 and 108.
            string2 = string2.replaceAll(stringConstants[intConstants[1]], stringConstants[intConstants[2]]);
            string2 = string2.replaceAll(stringConstants[intConstants[3]], stringConstants[intConstants[4]]);
            string2 = string2.replaceAll(stringConstants[intConstants[5]], stringConstants[intConstants[6]]);
            string2 = string2.replaceAll(stringConstants[intConstants[7]], stringConstants[intConstants[8]]);
            string2 = string2.replaceAll(stringConstants[intConstants[9]], stringConstants[intConstants[10]]);
            string2 = string2.replaceAll(stringConstants[intConstants[11]], stringConstants[intConstants[12]]);
            string2 = string2.replaceAll(stringConstants[intConstants[13]], stringConstants[intConstants[14]]);
            string2 = string2.replaceAll(stringConstants[intConstants[15]], stringConstants[intConstants[16]]);
            string2 = string2.replaceAll(stringConstants[intConstants[17]], stringConstants[intConstants[18]]);
            string2 = string2.replaceAll(stringConstants[intConstants[19]], stringConstants[intConstants[20]]);
            string2 = string2.replaceAll(stringConstants[intConstants[21]], stringConstants[intConstants[22]]);
            string2 = string2.replaceAll(stringConstants[intConstants[23]], stringConstants[intConstants[24]]);
            string2 = string2.replaceAll(stringConstants[intConstants[25]], stringConstants[intConstants[26]]);
            string2 = string2.replaceAll(stringConstants[intConstants[27]], stringConstants[intConstants[28]]);
            string2 = string2.replaceAll(stringConstants[intConstants[29]], stringConstants[intConstants[30]]);
            string2 = string2.replaceAll(stringConstants[intConstants[31]], stringConstants[intConstants[32]]);
            string2 = string2.replaceAll(stringConstants[intConstants[33]], stringConstants[intConstants[34]]);
            string2 = string2.replaceAll(stringConstants[intConstants[35]], stringConstants[intConstants[36]]);
            string2 = string2.replaceAll(stringConstants[intConstants[37]], stringConstants[intConstants[38]]);
            string2 = string2.replaceAll(stringConstants[intConstants[39]], stringConstants[intConstants[40]]);
            string2 = string2.replaceAll(stringConstants[intConstants[41]], stringConstants[intConstants[42]]);
            string2 = string2.replaceAll(stringConstants[intConstants[43]], stringConstants[intConstants[44]]);
            string2 = string2.replaceAll(stringConstants[intConstants[45]], stringConstants[intConstants[46]]);
            string2 = string2.replaceAll(stringConstants[intConstants[47]], stringConstants[intConstants[48]]);
            string2 = string2.replaceAll(stringConstants[intConstants[49]], stringConstants[intConstants[50]]);
            string2 = string2.replaceAll(stringConstants[intConstants[51]], stringConstants[intConstants[52]]);
            // Halfway down the chain. Steps here act on text that the earlier rules have already
            // reshaped, not on the raw input, so a pattern written for the raw spelling may no
            // longer match at this point.
            string2 = string2.replaceAll(stringConstants[intConstants[53]], stringConstants[intConstants[54]]);
            string2 = string2.replaceAll(stringConstants[intConstants[55]], stringConstants[intConstants[56]]);
            string2 = string2.replaceAll(stringConstants[intConstants[57]], stringConstants[intConstants[58]]);
            string2 = string2.replaceAll(stringConstants[intConstants[59]], stringConstants[intConstants[60]]);
            string2 = string2.replaceAll(stringConstants[intConstants[61]], stringConstants[intConstants[62]]);
            string2 = string2.replaceAll(stringConstants[intConstants[63]], stringConstants[intConstants[64]]);
            string2 = string2.replaceAll(stringConstants[intConstants[65]], stringConstants[intConstants[66]]);
            string2 = string2.replaceAll(stringConstants[intConstants[67]], stringConstants[intConstants[68]]);
            string2 = string2.replaceAll(stringConstants[intConstants[69]], stringConstants[intConstants[70]]);
            string2 = string2.replaceAll(stringConstants[intConstants[71]], stringConstants[intConstants[72]]);
            string2 = string2.replaceAll(stringConstants[intConstants[73]], stringConstants[intConstants[74]]);
            string2 = string2.replaceAll(stringConstants[intConstants[75]], stringConstants[intConstants[76]]);
            string2 = string2.replaceAll(stringConstants[intConstants[77]], stringConstants[intConstants[78]]);
            string2 = string2.replaceAll(stringConstants[intConstants[79]], stringConstants[intConstants[80]]);
            string2 = string2.replaceAll(stringConstants[intConstants[81]], stringConstants[intConstants[82]]);
            string2 = string2.replaceAll(stringConstants[intConstants[83]], stringConstants[intConstants[84]]);
            string2 = string2.replaceAll(stringConstants[intConstants[85]], stringConstants[intConstants[86]]);
            string2 = string2.replaceAll(stringConstants[intConstants[87]], stringConstants[intConstants[88]]);
            string2 = string2.replaceAll(stringConstants[intConstants[89]], stringConstants[intConstants[90]]);
            string2 = string2.replaceAll(stringConstants[intConstants[91]], stringConstants[intConstants[92]]);
            string2 = string2.replaceAll(stringConstants[intConstants[93]], stringConstants[intConstants[94]]);
            string2 = string2.replaceAll(stringConstants[intConstants[95]], stringConstants[intConstants[96]]);
            string2 = string2.replaceAll(stringConstants[intConstants[97]], stringConstants[intConstants[98]]);
            string2 = string2.replaceAll(stringConstants[intConstants[99]], stringConstants[intConstants[100]]);
            string2 = string2.replaceAll(stringConstants[intConstants[101]], stringConstants[intConstants[102]]);
            string2 = string2.replaceAll(stringConstants[intConstants[103]], stringConstants[intConstants[104]]);
            string2 = string2.replaceAll(stringConstants[intConstants[105]], stringConstants[intConstants[106]]);
            // This is the last rewrite. Text appended after this line is never matched by any
            // pattern.
            string2 = string2.replaceAll(stringConstants[intConstants[107]], stringConstants[intConstants[108]]);
            // The padding is added after the rewrites, so its characters pass through to the cut
            // unchanged. It lengthens short codes so that the cut on the next line has text to
            // keep.
            string2 = new StringBuilder().append(string2).append(stringConstants[intConstants[109]]).toString();
            // The end index is the length of entry 110, and only that length matters, not its
            // characters. substring throws StringIndexOutOfBoundsException if the padded text is
            // shorter than that end. For example, if the padded text has 15 characters and entry
            // 110 has 10, the result ends at index 10 and the last 5 characters are dropped.
            string2 = string2.substring(intConstants[0], stringConstants[intConstants[110]].length());
        } else {
            // This is the one branch that skips the rewrites. The entry is returned as stored, and
            // it is null if its decoding failed.
            string2 = stringConstants[intConstants[0]];
        }
        // Both branches meet here. A null entry in the chain makes replaceAll throw
        // NullPointerException before this point is reached.
        return string2;
    }

    // Each entry is decoded at class load from an encrypted or XOR-masked literal.
    private static void initStringConstants() {
        // The size comes from entry 112. It must be larger than every index stored in intConstants
        // slots 0 to 111, or a store below throws ArrayIndexOutOfBoundsException during class
        // initialization.
        Caverphone1.stringConstants = new String[intConstants[112]];
        // Slots are filled one at a time as the class loads. A decryptAes or decryptDes failure
        // leaves null in its slot and the fill carries on. An exception from xorDecode escapes and
        // fails class initialization with ExceptionInInitializerError.
        Caverphone1.stringConstants[intConstants[0]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[1]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[2]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[3]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[4]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[5]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[6]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[7]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[8]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[9]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[10]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[11]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[12]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[13]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[14]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[15]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[16]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[17]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[18]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[19]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[20]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[21]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[22]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[23]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[24]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[25]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[26]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[27]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[28]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[29]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[30]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[31]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[32]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[33]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[34]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[35]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[36]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[37]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[38]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[39]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[40]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[41]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[42]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[43]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[44]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[45]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[46]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[47]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[48]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[49]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[50]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[51]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[52]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[53]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[54]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[55]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[56]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[57]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[58]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[59]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[60]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[61]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[62]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[63]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[64]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[65]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[66]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[67]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[68]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[69]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[70]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[71]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[72]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[73]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[74]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[75]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[76]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[77]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[78]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[79]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[80]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[81]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[82]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[83]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[84]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[85]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[86]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[87]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[88]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[89]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[90]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[91]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[92]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[93]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[94]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[95]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[96]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[97]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[98]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[99]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[100]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[101]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[102]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[103]] = Caverphone1.decryptDes("", "");
        Caverphone1.stringConstants[intConstants[104]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[105]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[106]] = Caverphone1.xorDecode("", "");
        Caverphone1.stringConstants[intConstants[107]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[108]] = Caverphone1.decryptAes("", "");
        Caverphone1.stringConstants[intConstants[109]] = Caverphone1.xorDecode("", "");
        // encode reads only this entry's length, as the end of the cut.
        Caverphone1.stringConstants[intConstants[110]] = Caverphone1.decryptDes("", "");
        // Nothing in encode reads this entry. The static block copies it into SIX_1.
        Caverphone1.stringConstants[intConstants[111]] = Caverphone1.xorDecode("", "");
    }

    /**
     * Must finish before initStringConstants or either decrypt helper runs, because all of them
     * read this table. Until then intConstants is null, and any read of it throws
     * NullPointerException.
     */
    private static void initIntConstants() {
        // 113 slots, indexes 0 to 112. The highest index read anywhere in this class is 112.
        Caverphone1.intConstants = new int[113];
        // The & has its own parentheses on the right. Inside them, + and - bind tighter than ^, so
        // the additive run is summed before the XOR chain, and -" ".length() negates a length of
        // one.
        Caverphone1.intConstants[0] = (0xd8 ^ 0xbd ^ (0x7f ^ 0x45)) & (0x11 ^ 0x31 ^ 16 + 13 - 7 + 105 ^ -" ".length());
        // The lengths of strings of one, two and three spaces give 1, 2 and 3 for slots 1 to 3.
        Caverphone1.intConstants[1] = " ".length();
        Caverphone1.intConstants[2] = "  ".length();
        Caverphone1.intConstants[3] = "   ".length();
        // In Java, + and - bind tighter than ^, so this is (87 + 163 - 110 + 48) ^ (182 + 36 - 210
        // + 176). The same grouping applies to every mixed line below.
        Caverphone1.intConstants[4] = 87 + 163 - 110 + 48 ^ 182 + 36 - 210 + 176;
        Caverphone1.intConstants[5] = 142 + 127 - 138 + 15 ^ 2 + 31 - 3 + 121;
        Caverphone1.intConstants[6] = 0xbd ^ 0xbb;
        Caverphone1.intConstants[7] = 6 + 66 - -10 + 99 ^ 133 + 123 - 94 + 16;
        Caverphone1.intConstants[8] = 48 + 12 - -36 + 63 ^ 77 + 44 - 28 + 58;
        Caverphone1.intConstants[9] = 3 + 145 - 74 + 105 ^ 87 + 156 - 134 + 77;
        Caverphone1.intConstants[10] = 0x60 ^ 0x6a;
        Caverphone1.intConstants[11] = 0xb4 ^ 0x8b ^ (0x19 ^ 0x2d);
        Caverphone1.intConstants[12] = 46 + 81 - 53 + 53 ^ (0xf3 ^ 0x80);
        Caverphone1.intConstants[13] = 0x6d ^ 0x60;
        Caverphone1.intConstants[14] = 0x3b ^ 0x35;
        Caverphone1.intConstants[15] = 0x9d ^ 0x92;
        Caverphone1.intConstants[16] = 0x92 ^ 0x82;
        Caverphone1.intConstants[17] = 0x78 ^ 0x57 ^ (0x6a ^ 0x54);
        Caverphone1.intConstants[18] = 0x38 ^ 0x4c ^ (0xc6 ^ 0xa0);
        Caverphone1.intConstants[19] = 0x61 ^ 0x72;
        Caverphone1.intConstants[20] = 2 ^ 0x16;
        Caverphone1.intConstants[21] = 0xb3 ^ 0xa6;
        Caverphone1.intConstants[22] = 0x38 ^ 0x2e;
        Caverphone1.intConstants[23] = 117 + 10 - 53 + 54 ^ 41 + 51 - 65 + 124;
        Caverphone1.intConstants[24] = 0x1d ^ 5;
        Caverphone1.intConstants[25] = 0x24 ^ 0x3d;
        Caverphone1.intConstants[26] = 1 ^ 0x6f ^ (0x1e ^ 0x6a);
        Caverphone1.intConstants[27] = 0x6b ^ 0x70;
        Caverphone1.intConstants[28] = 0x17 ^ 0xb;
        Caverphone1.intConstants[29] = 0x7d ^ 0x39 ^ (0xe3 ^ 0xba);
        Caverphone1.intConstants[30] = 0x78 ^ 0x66;
        Caverphone1.intConstants[31] = 0xaa ^ 0x97 ^ (0x6b ^ 0x49);
        Caverphone1.intConstants[32] = 0x12 ^ 0x32;
        Caverphone1.intConstants[33] = 0xb5 ^ 0x94;
        Caverphone1.intConstants[34] = 45 + 60 - 82 + 109 ^ 10 + 63 - -70 + 23;
        Caverphone1.intConstants[35] = 0x73 ^ 0x50;
        Caverphone1.intConstants[36] = 0xa7 ^ 0xc6 ^ (0x6c ^ 0x29);
        Caverphone1.intConstants[37] = 0x3c ^ 0x19;
        Caverphone1.intConstants[38] = 130 + 33 - 58 + 30 ^ 69 + 154 - 137 + 75;
        Caverphone1.intConstants[39] = 36 + 158 - 157 + 149 ^ 102 + 135 - 183 + 103;
        Caverphone1.intConstants[40] = 50 + 103 - 96 + 112 ^ 56 + 104 - 152 + 121;
        Caverphone1.intConstants[41] = 0x34 ^ 0x1d;
        Caverphone1.intConstants[42] = 0x61 ^ 0x4b;
        Caverphone1.intConstants[43] = 9 + 106 - -66 + 3 ^ 8 + 15 - -2 + 122;
        Caverphone1.intConstants[44] = 0x4e ^ 0x62;
        Caverphone1.intConstants[45] = 0x5c ^ 0x34 ^ (0x10 ^ 0x55);
        Caverphone1.intConstants[46] = 0x28 ^ 6;
        Caverphone1.intConstants[47] = 0x30 ^ 0x21 ^ (0xa6 ^ 0x98);
        // A two-space string has length 2, and that 2 is XORed with the parenthesized term.
        Caverphone1.intConstants[48] = "  ".length() ^ (0xb6 ^ 0x84);
        Caverphone1.intConstants[49] = 0xb5 ^ 0x84;
        Caverphone1.intConstants[50] = 0x18 ^ 0x36 ^ (0x2f ^ 0x33);
        Caverphone1.intConstants[51] = 0xf0 ^ 0xc3;
        Caverphone1.intConstants[52] = 0xb8 ^ 0x9b ^ (0x1a ^ 0xd);
        Caverphone1.intConstants[53] = 0xda ^ 0x83 ^ (0x2d ^ 0x41);
        Caverphone1.intConstants[54] = 0x90 ^ 0xa6;
        Caverphone1.intConstants[55] = 0x24 ^ 0x28 ^ (0x47 ^ 0x7c);
        Caverphone1.intConstants[56] = 87 + 51 - 18 + 49 ^ 85 + 135 - 107 + 32;
        Caverphone1.intConstants[57] = 0x3b ^ 2;
        // No parentheses surround the sum, but precedence still groups 126 + 44 - 70 + 27 into one
        // operand before it is XORed with the two hex values.
        Caverphone1.intConstants[58] = 0xe0 ^ 0xa5 ^ 126 + 44 - 70 + 27;
        Caverphone1.intConstants[59] = 66 + 79 - 132 + 241 ^ 15 + 144 - 127 + 165;
        Caverphone1.intConstants[60] = 0x12 ^ 0x15 ^ (0x1d ^ 0x26);
        Caverphone1.intConstants[61] = 3 + 87 - 79 + 129 ^ 46 + 66 - -63 + 2;
        Caverphone1.intConstants[62] = 38 + 176 - 91 + 64 ^ 126 + 127 - 152 + 32;
        Caverphone1.intConstants[63] = 0xa3 ^ 0x9c;
        Caverphone1.intConstants[64] = 0xcf ^ 0x8f;
        Caverphone1.intConstants[65] = 5 ^ 0x1c ^ (0xf7 ^ 0xaf);
        Caverphone1.intConstants[66] = 0xfc ^ 0xc2 ^ (0x53 ^ 0x2f);
        Caverphone1.intConstants[67] = 0x44 ^ 0x34 ^ (4 ^ 0x37);
        Caverphone1.intConstants[68] = 0x2b ^ 0x5c ^ (0x55 ^ 0x66);
        Caverphone1.intConstants[69] = 117 + 107 - 88 + 81 ^ 84 + 3 - -13 + 56;
        Caverphone1.intConstants[70] = 0xa ^ 0x24 ^ (0x6d ^ 5);
        Caverphone1.intConstants[71] = 54 + 62 - 114 + 125 ^ (0x48 ^ 0x70);
        Caverphone1.intConstants[72] = 242 + 111 - 142 + 34 ^ 62 + 122 - 39 + 44;
        Caverphone1.intConstants[73] = 0xf5 ^ 0xbc;
        Caverphone1.intConstants[74] = 0x38 ^ 0x2c ^ (0xde ^ 0x80);
        Caverphone1.intConstants[75] = 0x6d ^ 0x26;
        Caverphone1.intConstants[76] = 0x74 ^ 0x38;
        Caverphone1.intConstants[77] = 0x45 ^ 8;
        Caverphone1.intConstants[78] = 150 + 65 - 175 + 158 ^ 9 + 102 - 63 + 88;
        Caverphone1.intConstants[79] = 122 + 89 - 166 + 91 ^ 67 + 162 - 56 + 26;
        Caverphone1.intConstants[80] = 7 ^ 0x43 ^ (0x1b ^ 0xf);
        // A three-space string has length 3, and that 3 is XORed with the parenthesized term.
        Caverphone1.intConstants[81] = "   ".length() ^ (0x12 ^ 0x40);
        Caverphone1.intConstants[82] = 0x59 ^ 0xb;
        Caverphone1.intConstants[83] = 0x27 ^ 0x74;
        Caverphone1.intConstants[84] = 0x19 ^ 0x4d;
        Caverphone1.intConstants[85] = 0x12 ^ 0x47;
        Caverphone1.intConstants[86] = 0x30 ^ 0x66;
        Caverphone1.intConstants[87] = 0xd3 ^ 0xaf ^ (0x98 ^ 0xb3);
        Caverphone1.intConstants[88] = 0x2f ^ 0x77;
        Caverphone1.intConstants[89] = 77 + 99 - 53 + 73 ^ 70 + 19 - -61 + 7;
        Caverphone1.intConstants[90] = 0xd9 ^ 0x83;
        Caverphone1.intConstants[91] = 0x58 ^ 3;
        Caverphone1.intConstants[92] = 0x59 ^ 5;
        Caverphone1.intConstants[93] = 0x52 ^ 0x30 ^ (0x63 ^ 0x5c);
        Caverphone1.intConstants[94] = 0x4f ^ 0x31 ^ (0xb3 ^ 0x93);
        Caverphone1.intConstants[95] = 0x38 ^ 0x67;
        Caverphone1.intConstants[96] = 0xc9 ^ 0xa9;
        Caverphone1.intConstants[97] = 0x6f ^ 0xe;
        Caverphone1.intConstants[98] = 0xc4 ^ 0xa6;
        Caverphone1.intConstants[99] = 9 ^ 0x3f ^ (0x6c ^ 0x39);
        Caverphone1.intConstants[100] = 0x5e ^ 0x31 ^ (0x7b ^ 0x70);
        Caverphone1.intConstants[101] = 0x49 ^ 0x38 ^ (0x9d ^ 0x89);
        Caverphone1.intConstants[102] = 54 + 161 - 70 + 110 ^ 147 + 59 - 179 + 126;
        Caverphone1.intConstants[103] = 163 + 85 - 246 + 233 ^ 27 + 82 - 96 + 127;
        Caverphone1.intConstants[104] = 129 + 33 - -50 + 5 ^ 107 + 157 - 241 + 154;
        Caverphone1.intConstants[105] = 0x2e ^ 0xf ^ (0xd0 ^ 0x98);
        Caverphone1.intConstants[106] = 0xfb ^ 0x9b ^ (0x83 ^ 0x89);
        Caverphone1.intConstants[107] = 0x78 ^ 0x13;
        Caverphone1.intConstants[108] = 0xa7 ^ 0xc0 ^ (0x93 ^ 0x98);
        Caverphone1.intConstants[109] = 0x7d ^ 0x10;
        Caverphone1.intConstants[110] = 0x3a ^ 0x54;
        Caverphone1.intConstants[111] = 0xdb ^ 0xb4;
        // This slot is the size of stringConstants, not an index into it.
        Caverphone1.intConstants[112] = 0x4b ^ 0x3b;
    }

    /**
     * Base64-decodes the first argument and runs it through the named cipher, keyed by a digest of
     * the second argument, then reads the output as UTF-8. Any exception along the way is printed,
     * and null is returned instead of being thrown.
     */
    private static String decryptAes(String string, String string2) {
        try {
            // The key bytes are the whole digest of the key text's UTF-8 bytes, so the key length
            // is the digest's output length.
            SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("").digest(string2.getBytes(StandardCharsets.UTF_8)), "");
            Cipher cipher = Cipher.getInstance("");
            // 2 is the value of Cipher.DECRYPT_MODE. This slot is also used as an index elsewhere,
            // so changing it changes both uses.
            cipher.init(intConstants[2], secretKeySpec);
            // Base64 decoding throws IllegalArgumentException on malformed text, and that
            // exception is caught below like any other failure.
            return new String(cipher.doFinal(Base64.getDecoder().decode(string.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception exception) {
            // The trace goes to standard error. The null return leaves the caller's slot null
            // instead of stopping class loading.
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Works like decryptAes but with a DES key. The digest of the key text is sized to the length
     * held in intConstants[8].
     */
    private static String decryptDes(String string, String string2) {
        try {
            // Arrays.copyOf truncates the digest when it is longer than the requested length and
            // pads it with zero bytes when it is shorter.
            SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(string2.getBytes(StandardCharsets.UTF_8)), intConstants[8]), "DES");
            // A bare "DES" asks the provider for its default mode and padding for that algorithm.
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(intConstants[2], secretKeySpec);
            return new String(cipher.doFinal(Base64.getDecoder().decode(string.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Wraps the zero test that encode uses on the input length.
     */
    private static boolean isZero(int n) {
        return n == 0;
    }

    /**
     * Wraps the strict less-than that ends the xorDecode loop.
     */
    private static boolean isLessThan(int n, int n2) {
        return n < n2;
    }

    /**
     * Wraps the null test that guards encode.
     */
    private static boolean isNotNull(Object object) {
        return object != null;
    }

    /**
     * Base64-decodes the first argument to text, then XORs each character with the key character
     * at the same position, wrapping around the key, and returns the result. Unlike the cipher
     * helpers it catches nothing, so bad Base64 throws IllegalArgumentException out of class
     * initialization.
     */
    private static String xorDecode(String string, String string2) {
        // The XOR works on UTF-16 chars of the decoded text, not on the raw decoded bytes.
        string = new String(Base64.getDecoder().decode(string.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder stringBuilder = new StringBuilder();
        // With an empty key, n % cArray.length divides by zero and throws ArithmeticException once
        // the text has at least one character. Empty text never enters the loop and returns an
        // empty string.
        char[] cArray = string2.toCharArray();
        // n picks the key position and n3 picks the text position. Both start from the same table
        // slot and rise in step.
        int n = intConstants[0];
        char[] cArray2 = string.toCharArray();
        int n2 = cArray2.length;
        int n3 = intConstants[0];
        while (Caverphone1.isLessThan(n3, n2)) {
            char c = cArray2[n3];
            // XOR of two chars, cast back to char, can produce any char, including control
            // characters. With key "ab" and n running 0, 1, 2, the text characters are XORed with
            // 'a', 'b', 'a', because n % 2 cycles 0, 1, 0.
            stringBuilder.append((char)(c ^ cArray[n % cArray.length]));
            "".length();
            // Both counters must advance on each pass. Otherwise the key would stop cycling or the
            // loop would never reach n2.
            ++n;
            ++n3;
            "".length();
            if ("   ".length() <= 0) {
                return null;
            }
        }
        // The builder holds one output char for each text char the loop processed.
        return String.valueOf(stringBuilder);
    }

    static {
        // The int table must come first, because initStringConstants reads it for its size and
        // every slot index.
        Caverphone1.initIntConstants();
        // All the decoding work happens here, once, as the class loads.
        Caverphone1.initStringConstants();
        // This runs after both fills, so the value read is already decoded. It is null if that
        // entry's decoding returned null.
        SIX_1 = Caverphone1.stringConstants[intConstants[111]];
    }
}
