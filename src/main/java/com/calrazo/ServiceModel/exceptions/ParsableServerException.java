/*
 * Unchecked exception with an optional message.
 */
package com.calrazo.ServiceModel.exceptions;

public class ParsableServerException extends RuntimeException
{
    private static final long serialVersionUID = 1887604281689738841L;

    public ParsableServerException() {
    }

    public ParsableServerException(String message) {
        super(message);
    }
}
