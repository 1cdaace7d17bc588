/*
 * Declares an error type with no members of its own, extending ExceptionInInitializerError.
 */
package com.dortano.error;

public class InitializationFailure extends ExceptionInInitializerError {
}
