/*
 * Unchecked exception that may carry a message and a wrapped cause.
 */
package com.calrazo.ServiceModel.exceptions;

public class SerializationException extends RuntimeException {

    public SerializationException() {
    }

    public SerializationException(String msg, Throwable inner) {
        super(msg, inner);
    }

    public SerializationException(String msg) {
        super(msg);
    }
}
