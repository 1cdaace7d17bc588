/*
 * Prints an ASCII banner and then two strap lines, one with this framework's version and one with
 * Spring Boot's, each padded so that label, padding and version fill 42 characters.
 */
package cn.com.belrezo.ext.autoconfigure.graceclose;

import cn.com.belrezo.ext.autoconfigure.BelreZoVersion;

import java.io.PrintStream;

import org.springframework.boot.SpringBootVersion;
import org.springframework.boot.ansi.AnsiColor;
import org.springframework.boot.ansi.AnsiOutput;
import org.springframework.boot.ansi.AnsiStyle;

class BelreZoBanner {

	private static final String BANNER = ""
	        + "          _         _\n"
			+ "  .      | |      _| |           __ _ _\n"
	        + " /\\\\   __| |_   _(_) |,__  _  _  \\ \\ \\ \\\n"
	        + "( ( ) / _` | ' | | |  _  \\/ _` |  \\ \\ \\ \\\n"
	        + " \\\\/ ( (_| | |_| | | |_) | (_| |   ) ) ) )\n"
	        + "  '   \\__,_|\\____|_|.____/\\_,|_\\  / / / /\n"
	        + " ================================/_/_/_/";

	private static final String DUIBA_BOOT = " :: Duiba Boot :: ";

	private static final String SPRING_BOOT = " :: Spring Boot :: ";

	private static final int STRAP_LINE_SIZE = 42;

	public void printBanner(PrintStream printStream) {
		printStream.println(BANNER);
		String version = BelreZoVersion.getVersion();
		version = (version == null ? "" : " (v" + version + ")");
		String padding = "";
		// Adds spaces until label, padding and version reach 42 characters; the label is 18
		// characters, so a 9-character version such as " (v1.2.3)" gets 15 spaces, a missing
		// version gets 24, and a total already over 42 gets none.
		while (padding.length() < STRAP_LINE_SIZE
				- (version.length() + DUIBA_BOOT.length())) {
			padding += " ";
		}

		printStream.println(AnsiOutput.toString(AnsiColor.GREEN, DUIBA_BOOT,
				AnsiColor.DEFAULT, padding, AnsiStyle.FAINT, version));

        // Same layout for Spring Boot; its label is 19 characters, one more than the first, so an
        // equal-length version gets one space less.
        version = SpringBootVersion.getVersion();
        version = (version == null ? "" : " (v" + version + ")");
        padding = "";
        while (padding.length() < STRAP_LINE_SIZE
                - (version.length() + SPRING_BOOT.length())) {
            padding += " ";
        }

		printStream.println(AnsiOutput.toString(AnsiColor.GREEN, SPRING_BOOT,
				AnsiColor.DEFAULT, padding, AnsiStyle.FAINT, version));

		printStream.println();
	}

}
