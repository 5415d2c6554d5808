/*
 * Tests DataBuffer, which turns raw reads into message strings. It drops bytes before a header,
 * returns each complete frame in order, keeps a partial frame until later reads complete it, and
 * returns null when a read completes none. frame builds a frame with any length value, even a
 * wrong or negative one, and join concatenates up to 1024 bytes.
 */
package com.evrebex.iperc.data;

import com.evrebex.iperc.exception.BytesIndexOfBoundsException;
import com.evrebex.iperc.exception.DataOfBoundsException;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

public class DataBufferTest {
    private static final String HEAD = "iper.data.head";

    private static byte[] frame(int length, String body) {
        return ByteBuffer.allocate(HEAD.length() + 4 + body.length())
                .put(HEAD.getBytes()).putInt(length).put(body.getBytes()).array();
    }

    private static byte[] join(byte[]... parts) {
        ByteBuffer all = ByteBuffer.allocate(1024);
        for (byte[] part : parts) {
            all.put(part);
        }
        return Arrays.copyOf(all.array(), all.position());
    }

    @Test
    public void returnsCompleteFramesInOrderAndKeepsTheRest() {
        DataBuffer buffer = new DataBuffer(HEAD, 4);
        byte[] third = frame(5, "third");
        // Five noise bytes come before the first header, and this read ends five bytes into the
        // third frame's header.
        byte[] first = join("noise".getBytes(), frame(3, "one"), frame(3, "two"), Arrays.copyOf(third, 5));

        assertArrayEquals(new String[]{"one", "two"}, buffer.process(first, first.length));
        // Bytes 5 to 20 finish the header and length and add two body bytes, still short of the
        // five-byte body, so there is no message yet.
        assertNull(buffer.process(Arrays.copyOfRange(third, 5, 20), 15));
        byte[] rest = Arrays.copyOfRange(third, 20, third.length);
        assertArrayEquals(new String[]{"third"}, buffer.process(rest, rest.length));
    }

    @Test
    public void skipsHeaderWhoseLengthReadsNegative() {
        DataBuffer buffer = new DataBuffer(HEAD, 4);
        // A length of -1 with an empty body: the buffer must skip that header and still find "ok".
        byte[] message = join(frame(-1, ""), frame(2, "ok"));
        assertArrayEquals(new String[]{"ok"}, buffer.process(message, message.length));
        // A lone header with no length bytes completes nothing, so the result is null.
        assertNull(buffer.process(HEAD.getBytes(), HEAD.length()));
    }

    @Test
    public void withoutHeaderEachReadIsOneMessage() {
        byte[] message = "abc-and-more".getBytes();
        // With a null or empty header there is no framing, and each call returns its first length
        // bytes as one message, here 3 of 12.
        assertArrayEquals(new String[]{"abc"}, new DataBuffer(null, 0).process(message, 3));
        assertArrayEquals(new String[]{"abc-and-more"}, new DataBuffer("", 0).process(message, message.length));
    }

    @Test(expected = DataOfBoundsException.class)
    public void headerNeedsALengthByteCount() {
        // A header with zero length bytes is refused at construction with DataOfBoundsException.
        new DataBuffer(HEAD, 0);
    }

    @Test(expected = BytesIndexOfBoundsException.class)
    public void bytesIndexOutOfRangeThrows() {
        new Bytes("abc".getBytes()).sub(2, 4);
    }
}
