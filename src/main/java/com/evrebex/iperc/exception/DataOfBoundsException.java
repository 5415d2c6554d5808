/*
 * Unchecked exception that DataBuffer throws for an invalid length-field size.
 */
package com.evrebex.iperc.exception;

public class DataOfBoundsException extends RuntimeException{
    public DataOfBoundsException(){
    }
    public DataOfBoundsException(String s) {
        super(s);
    }
}
