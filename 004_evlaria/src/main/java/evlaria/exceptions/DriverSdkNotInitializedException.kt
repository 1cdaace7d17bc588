/*
 * A Throwable that carries only a message. It extends Throwable directly, not Exception.
 */
package evlaria.exceptions

class DriverSdkNotInitializedException(message: String) : Throwable(message)
