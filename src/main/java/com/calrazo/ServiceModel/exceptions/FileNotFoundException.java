/*
 * Unchecked exception, separate from java.io.FileNotFoundException despite the same simple name.
 */
package com.calrazo.ServiceModel.exceptions;

public class FileNotFoundException extends RuntimeException
{
    private static final long serialVersionUID = -8604484980011312249L;

    public FileNotFoundException() {
    }

    public FileNotFoundException(String msg) {
        super(msg);
    }
}
