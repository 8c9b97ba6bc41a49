/*
 * Reasons an ad load can fail, as passed to failedToReceiveAd.
 */
package com.nordelin.common;

public enum ApvErrorCode {
    NO_AD,
    PUBLICATION_NOT_FOUND,
    SERVER_ERROR,
    INTERNAL_ERROR,
    NETWORK_ERROR
}
