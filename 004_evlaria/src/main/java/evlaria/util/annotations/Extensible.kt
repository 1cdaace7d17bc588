package evlaria.util.annotations

/**
 * Marks a class that others extend; the build's all-open compiler plugin opens it (a data class
 * cannot be declared open).
 */
annotation class Extensible
