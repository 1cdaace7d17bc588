// Stand-in for the sync core's conversion helpers: only the charset constant.
package de.prinonor.powerfolder.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Convert {

    public static final Charset UTF8 = StandardCharsets.UTF_8;
}
