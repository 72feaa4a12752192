package com.norbero.exceptions;

/**
 * The cloud could not be reached: the request failed before any reply came back.
 */
public class ConnectionException extends Exception {

    public ConnectionException() {
        super();
    }
}
