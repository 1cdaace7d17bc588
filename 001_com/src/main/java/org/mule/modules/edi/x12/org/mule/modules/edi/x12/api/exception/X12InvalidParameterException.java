package org.mule.modules.edi.x12.org.mule.modules.edi.x12.api.exception;

/**
 * A connector setting that cannot be used as given.
 */
public class X12InvalidParameterException extends RuntimeException {

  public X12InvalidParameterException(String message) {
    super(message);
  }
}
