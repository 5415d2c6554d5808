/*
 * Immutable byte sequence used to build and take apart frames. Constructors copy the given range,
 * and concat, sub and intToBytes return new instances, so the inner array is never shared with
 * callers. checkRange guards the constructor's slice and byteArrToInt, and it throws
 * BytesIndexOfBoundsException with the offending index.
 */
package com.evrebex.iperc.data;

import com.evrebex.iperc.exception.BytesIndexOfBoundsException;

import java.util.Arrays;

public class Bytes {
    private final byte[] bytes;

    public Bytes(){
        this.bytes = new byte[0];
    }

    public Bytes(byte[] bytes){
        this(bytes,0,bytes.length);
    }

    public Bytes(byte[] bytes,int offset,int length){
        checkRange(bytes.length,offset,offset + length);
        // The copy means later changes to the caller's array do not reach this instance.
        this.bytes = Arrays.copyOfRange(bytes,offset,offset + length);
    }

    public Bytes concat(Bytes other){
        byte[] joined = Arrays.copyOf(this.bytes,this.bytes.length + other.bytes.length);
        System.arraycopy(other.bytes,0,joined,this.bytes.length,other.bytes.length);
        return new Bytes(joined);
    }

    public int length(){
        return this.bytes.length;
    }

    public int indexOf(Bytes target){
        // Tries each start offset in turn and returns the first match, or -1 if there is none. An
        // empty target matches at 0, even when this Bytes is empty.
        for (int i = 0; i + target.bytes.length <= this.bytes.length; i++) {
            int j = 0;
            while (j < target.bytes.length && this.bytes[i + j] == target.bytes[j]){
                j++;
            }
            if (j == target.bytes.length){
                return i;
            }
        }
        return -1;
    }

    public Bytes sub(int from){
        return sub(from,this.bytes.length);
    }

    public Bytes sub(int from,int to){
        // Goes through the range constructor, so an end past the data fails: sub(2, 4) on three
        // bytes throws with index 4.
        return new Bytes(this.bytes,from,to - from);
    }

    // big-endian, signed: the first byte carries the sign
    public int byteArrToInt(int from,int to){
        checkRange(this.bytes.length,from,to);
        // The first byte stays signed, which sign-extends the result: bytes FF 01 give -1, then
        // (-1 << 8) | 1 = -255. An empty range gives 0.
        int value = (from < to) ? this.bytes[from] : 0;
        for (int i = from + 1; i < to; i++) {
            value = (value << 8) | (this.bytes[i] & 0xff);
        }
        return value;
    }

    public static Bytes intToBytes(int value,int byteCount){
        byte[] result = new byte[byteCount];
        // Fills from the last byte back and keeps only the low byteCount bytes: intToBytes(258, 2)
        // gives 01 02, and with one byte it gives just 02.
        for (int i = byteCount - 1; i >= 0; i--) {
            result[i] = (byte) value;
            value >>= 8;
        }
        return new Bytes(result);
    }

    public byte[] value(){
        return this.bytes.clone();
    }

    @Override
    public String toString(){
        // Decodes with the platform default charset.
        return new String(this.bytes);
    }

    private static void checkRange(int size,int from,int to){
        if (from < 0 || from > size){
            throw new BytesIndexOfBoundsException(from);
        }
        if (to < from || to > size){
            throw new BytesIndexOfBoundsException(to);
        }
    }
}
