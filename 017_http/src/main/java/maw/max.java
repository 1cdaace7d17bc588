// The obfuscator's helper class that ExceptionLoggerImpl names in a reflective lookup on a branch that never runs.
package maw;

public class max {
}
