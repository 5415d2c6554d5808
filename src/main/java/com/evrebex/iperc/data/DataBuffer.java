/*
 * Reassembles frames from a byte stream that may arrive split or merged across reads. process
 * appends each chunk to an internal buffer and calls findOneData until it returns null.
 * findOneData aligns the buffer on the header, reads the length field and, once the whole payload
 * is present, cuts it out with takeOut. Incomplete frames stay buffered for the next call, so one
 * instance must see the stream's chunks in order.
 */
package com.evrebex.iperc.data;

import com.evrebex.iperc.exception.DataOfBoundsException;

import java.util.ArrayList;
import java.util.List;

public class DataBuffer {
    private String header;
    private int dataLenByteCount;
    private Bytes buffer = null;

    /**
     * With no header, process does no framing and returns each chunk as a single string.
     */
    public DataBuffer(){
        this.header = null;
        this.dataLenByteCount = 0;
        this.buffer = new Bytes();
    }

    public DataBuffer(String header,int dataLenByteCount){
        this.checkBounds(header,dataLenByteCount);
        this.header = header;
        this.dataLenByteCount = dataLenByteCount;
        this.buffer = new Bytes();
    }

    /**
     * Returns null for an empty chunk or when no frame has completed yet.
     */
    public String[] process(byte[] message,int length) {

        if (0 >= length || 0 >= message.length){
            return null;
        }

        if (!checkHeader(this.header)){
            return new String[]{new String(message,0,length)};
        }

        this.buffer = this.buffer.concat(new Bytes(message,0,length));
        System.out.println("current buffer count:" + buffer.length());
        List<String> list = new ArrayList<>();
        String data;
        while ((data = findOneData()) != null){
            list.add(data);
        }
        if (list.isEmpty()){
            return null;
        }
        System.out.println("current buffer count:" + buffer.length());
        return list.toArray(new String[]{});
    }


    private String findOneData(){
        Bytes headBytes = new Bytes(this.header.getBytes());
        while (true) {
            int headIndex = this.buffer.indexOf(headBytes);
            if(headIndex < 0){
                // If no header is found, only a tail shorter than one header is kept, so a header
                // split across two reads can still match. With a 14-byte header and 100 buffered
                // bytes, the last 13 are kept.
                this.buffer = this.buffer.sub(Math.max(0,this.buffer.length() - headBytes.length() + 1));
                return null;
            }
            if (headIndex > 0){
                this.buffer = this.buffer.sub(headIndex);
            }
            if (headBytes.length() + this.dataLenByteCount > this.buffer.length()){
                return null;
            }
            int dataLength = this.buffer.byteArrToInt(headBytes.length(),headBytes.length()+this.dataLenByteCount);
            // A negative length cannot be valid, so this header is dropped and the search resumes
            // after it.
            if (dataLength < 0){
                this.buffer = this.buffer.sub(headBytes.length());
                continue;
            }
            // The long cast stops a very large length from overflowing the sum.
            if((long) headBytes.length() + this.dataLenByteCount + dataLength > this.buffer.length()){
                return null;
            }
            System.out.println("header length:" + headBytes.length() + ";data length count:" + this.dataLenByteCount + ";data length:" + dataLength);
            // After the header and length field are stripped, the payload starts at index 0, which
            // takeOut(0, …) relies on.
            this.buffer = this.buffer.sub(headBytes.length()+ this.dataLenByteCount);
            return takeOut(0,dataLength);
        }
    }

    /**
     * Removes targetCount bytes at fromIndex, keeps the bytes before and after them, and returns
     * the removed bytes as a string.
     */
    private String takeOut(int fromIndex,int targetCount){
        Bytes dataByte = this.buffer.sub(fromIndex,fromIndex+targetCount);
        Bytes front = null;
        if (fromIndex > 0){
            front = this.buffer.sub(0,fromIndex);
        }
        Bytes after = null;
        if(fromIndex+targetCount < this.buffer.length()){
            after = this.buffer.sub(fromIndex+targetCount);
        }
        this.buffer = new Bytes();
        if (null != front){
            this.buffer = this.buffer.concat(front);
        }
        if (null != after){
            this.buffer = this.buffer.concat(after);
        }
        return dataByte.toString();
    }



    // A length byte count is only required when a header is used
    private void checkBounds(String header,int dataLenByteCount) {
        if (checkHeader(header)
                && (dataLenByteCount <= 0)) {
            throw new DataOfBoundsException("data length out of range: " + dataLenByteCount);
        }
    }

    private boolean checkHeader(String header){
        return (null != header) && !"".equals(header);
    }

}
