package org.mule.modules.salesforce.exception;

/**
 * Raised when a configuration or the session it holds is found unusable.
 */
public class SalesforceException extends Exception {

    public SalesforceException(String message) {
        super(message);
    }

    public SalesforceException(String message, Throwable cause) {
        super(message, cause);
    }
}
