package com.calrazo.lic.google;

/**
 * A stored value could not be read back: wrong key, other device or tampered data.
 */
public class ValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ValidationException() {
        super();
    }

    public ValidationException(String message) {
        super(message);
    }
}
