/*
 * Member-less marker annotation, declared with Kotlin's default runtime retention and targets.
 */
package evlaria.util.annotations

annotation class Mockable
