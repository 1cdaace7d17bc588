package com.drarovan.web.tools.activation;

/**
 * This exception is thrown when there is a problem reading, decoding or verifying an activation.
 * 
 */
public class InvalidActivationException extends Exception
{
    /**
     * Creates a new {@link InvalidActivationException}.
     * 
     * @param message The error message.
     */
    public InvalidActivationException(final String message)
    {
        // Only a message is kept, so the cause of a wrapped failure is lost.
        super(message);
    };
}
