package org.mule.modules.edi.x12;

import com.google.common.base.Optional;
import com.google.common.base.Strings;

import org.mule.modules.edi.x12.org.mule.modules.edi.x12.api.exception.X12InvalidParameterException;

public class ParserUtils {
	
	public static Character convertToProperty(String propertyName, String value) {
		// a null or empty value falls back to a multi-character placeholder so it fails the length check
		String parsedValue = Optional.fromNullable(Strings.emptyToNull(value)).or("fail");
		// A literal backslash-n is turned into a newline before the check, so it counts as one
		// character.
		parsedValue = parsedValue.replace("\\n", "\n");
		// After conversion the value must be exactly one character.
		if(parsedValue.length() > 1) {
			throw new X12InvalidParameterException(String.format("%s %s is not a valid character.", propertyName, value));
		}
		return parsedValue.charAt(0);
	}

}
