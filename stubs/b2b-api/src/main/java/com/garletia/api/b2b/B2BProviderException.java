// Stand-in for the B2B provider (partner manager) API, not served: its checked failure.
package com.garletia.api.b2b;

public class B2BProviderException extends Exception {

  public B2BProviderException(String message) {
    super(message);
  }
}
