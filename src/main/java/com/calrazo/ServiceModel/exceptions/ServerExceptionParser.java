/*
 * Turns a server-supplied exception type name into a Java exception. parse maps the name to an
 * enum constant, falling back to Unknown, and getException picks the exception class from that
 * constant. Every parse call writes the type to the error log.
 */
package com.calrazo.ServiceModel.exceptions;

import com.calrazo.Logger;

public class ServerExceptionParser
{
    public enum Exceptions {
        Unknown,
        Exception,
        FileNotFoundException,
        DirectoryNotFoundException
    }

    public static Exceptions parse(String type) {
        Exceptions ex;

        try {
            if (type != null && type.startsWith("#")) {
                // replace removes every "#", not only the leading one, so "#FileNotFoundException"
                // becomes "FileNotFoundException".
                type = type.replace("#", "");
            }

            Logger.Error.Write("parse", String.format("Parsing exception type: %s", type));
            // A null type throws here, as does a name with no matching constant; both end up as
            // Unknown.
            ex = Enum.valueOf(Exceptions.class, type);
        } catch (Throwable e) {
            ex = Exceptions.Unknown;
        }

        return ex;
    }

    public static RuntimeException getException(String type, String message) {
        switch (parse(type)) {
            case Exception:
                return new RuntimeException(message);

            case Unknown:
                return new RuntimeException(message);

            case FileNotFoundException:
                return new FileNotFoundException(message);

            // Directory errors map to this package's FileNotFoundException as well.
            case DirectoryNotFoundException:
                return new FileNotFoundException(message);
        }

        // Reached only if the switch falls through; it keeps the method's return complete.
        return new RuntimeException(message);
    }
}
