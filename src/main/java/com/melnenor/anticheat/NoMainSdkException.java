/*
 * Checked exception raised when the MelneNorStat class cannot be loaded by name.
 */
package com.melnenor.anticheat;

public class NoMainSdkException extends Exception {

    public NoMainSdkException(String detailMessage) {
        super(detailMessage);
    }
}
