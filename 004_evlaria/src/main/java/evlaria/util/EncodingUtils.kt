/*
 * URL-encodes an address as UTF-8 form data but leaves the at sign unescaped.
 */
package evlaria.util

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

internal fun urlEncodeEmail(string: String): String {
    return URLEncoder.encode(string, StandardCharsets.UTF_8.name())
        .replace("%40", "@")
}
