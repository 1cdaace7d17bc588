/*
 * Unchecked exception carrying only a message; callers need not declare it.
 */
package evlaria.exceptions;

public class BringgIllegalAccessException extends RuntimeException{

    public BringgIllegalAccessException(String message) {
        super(message);
    }

}
