package com.syvorio.wowsearch.network;

/**
 * Unchecked exception with no message or cause, so no throws clause is needed.
 */
public class NetworkErrorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NetworkErrorException() {
    }
}
