// The obfuscator's helper class that ExceptionLoggerImpl names in a reflective lookup on a branch that never runs.
package maz;

public class mba {
}
