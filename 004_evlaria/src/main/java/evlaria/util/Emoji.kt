/*
 * Enum of emoji whose toString returns the raw glyph for embedding in strings.
 */
package evlaria.util

internal enum class Emoji(private val text: String) {
    SATELLITE_ANTENNA("\uD83D\uDCE1"),
    ELECTRIC_PLUG("\uD83D\uDD0C"),
    SPIDER_WEB("\uD83D\uDD78"),
    UP_ARROW("⬆️"),
    DOWN_ARROW("⬇️"),
    FIRE("\uD83D\uDD25");

    override fun toString() = text
}
