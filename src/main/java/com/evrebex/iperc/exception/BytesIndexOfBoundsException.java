/*
 * Unchecked exception for an index outside a byte sequence, with the index in its message.
 */
package com.evrebex.iperc.exception;

public class BytesIndexOfBoundsException extends RuntimeException{
    public BytesIndexOfBoundsException(){
    }
    public BytesIndexOfBoundsException(int index) {
        super("Bytes index out of range: " + index);
    }
}
