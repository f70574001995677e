/*
 * Unchecked exception that carries the server's failure reason as its message.
 */
package com.netease.cc.cclivehelper.storage.exception;

public class ApiException extends RuntimeException {

    public ApiException(String reason) {
        super(reason);
    }
}
