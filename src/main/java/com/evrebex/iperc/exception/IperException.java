/*
 * Checked exception that send throws when a message cannot go out.
 */
package com.evrebex.iperc.exception;

public class IperException extends Exception {
    public IperException(String message){
        super(message);
    }
}
