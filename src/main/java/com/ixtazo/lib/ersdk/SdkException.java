/*
 * Checked exception for SDK failures, such as ZipExtractor's extraction errors with their cause.
 */
package com.ixtazo.lib.ersdk;

public class SdkException extends Exception {
    public SdkException(String message) {
        super(message);
    }

    public SdkException(String message, Throwable cause) {
        super(message, cause);
    }
}
