/*
 * Unchecked exception carrying the client's failure messages, optionally wrapping the underlying
 * cause.
 */
package com.hp.indi.bdi.client;

public class ClientException extends RuntimeException {

    ClientException(String msg, Exception inner) {
        super(msg, inner);
    }

    ClientException(String msg) {
        super(msg);
    }
}
