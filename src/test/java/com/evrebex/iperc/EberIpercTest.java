/*
 * Runs EberIperc against a loopback ServerSocket that plays the server. Each test builds a client
 * and accepts the connection it opens through connect. readFrame then reads what the client wrote:
 * the header text, a big-endian unsigned length of the given byte count, and a JSON ConnData body.
 * The request helper writes requests in the default framing, and readResponse skips heartbeats to
 * reach answers.
 */
package com.evrebex.iperc;

import com.alibaba.fastjson.JSON;
import com.evrebex.iperc.data.ConnData;
import com.evrebex.iperc.exception.IperException;
import com.evrebex.iperc.model.RequestListener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EberIpercTest {
    private static final String HEAD = "iper.data.head";
    private ServerSocket server;
    private Socket peer;
    private EberIperc client;

    @Before
    public void listen() throws Exception {
        // Port 0 picks a free port with a backlog of one, bound to loopback only; the timeout
        // makes accept fail after five seconds instead of hanging.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
    }

    @After
    public void close() throws Exception {
        server.close();
        if (null != peer) {
            // connect sets client and peer together, so a non-null peer means there is a client to
            // close. sendWithoutAConnectionFails never calls connect and leaves both null.
            client.getConnector().close();
            peer.close();
        }
    }

    private DataInputStream connect(EberIperc connected) throws Exception {
        client = connected;
        peer = server.accept();
        peer.setSoTimeout(5000);
        return new DataInputStream(peer.getInputStream());
    }

    private static ConnData readFrame(DataInputStream in, String head, int lengthByteCount) throws Exception {
        byte[] header = new byte[head.length()];
        in.readFully(header);
        assertEquals(head, new String(header));
        int length = 0;
        for (int i = 0; i < lengthByteCount; i++) {
            // Builds the length unsigned, most significant byte first: a two-byte prefix 01 02
            // gives 258.
            length = (length << 8) | in.readUnsignedByte();
        }
        byte[] body = new byte[length];
        in.readFully(body);
        return JSON.parseObject(new String(body), ConnData.class);
    }

    private static ConnData readResponse(DataInputStream in) throws Exception {
        ConnData data;
        // Heartbeat frames can come between responses; this loop drops them and returns the first
        // frame of another type.
        while ("heart".equals((data = readFrame(in, HEAD, 4)).getType())) {
        }
        return data;
    }

    private static byte[] request(String sn, String pointSn, String data) {
        byte[] body = JSON.toJSONString(new ConnData(sn, pointSn, "request", data)).getBytes();
        // putInt writes four big-endian bytes, matching the default four-byte length prefix.
        return ByteBuffer.allocate(HEAD.length() + 4 + body.length)
                .put(HEAD.getBytes()).putInt(body.length).put(body).array();
    }

    private static void assertHeart(ConnData heart, String pointSn) {
        assertEquals("heart", heart.getType());
        assertEquals(pointSn, heart.getPointSn());
        assertTrue(heart.getSn().matches("[0-9a-f]{32}"));
    }

    @Test
    public void registeringAPointStartsItsHeartbeat() throws Exception {
        DataInputStream in = connect(new EberIperc("127.0.0.1", server.getLocalPort()));
        RequestListener listener = data -> data;
        // Null and empty point sns are refused with false. Only P1 is registered, and the first
        // frame after that must be its heartbeat.
        assertFalse(client.setRequestListener(null, listener));
        assertFalse(client.setRequestListener("", listener));
        assertTrue(client.setRequestListener("P1", listener));
        assertHeart(readFrame(in, HEAD, 4), "P1");
    }

    @Test
    public void answersEachRequestOfItsPoints() throws Exception {
        DataInputStream in = connect(new EberIperc("127.0.0.1", server.getLocalPort()));
        // Returns a String for text requests and a Map otherwise. The expected answers show the
        // map arriving JSON-encoded in data, while a string is sent as is.
        client.setRequestListener("P1", data -> data.startsWith("text")
                ? "got " + data : Collections.singletonMap("echo", data));
        OutputStream out = peer.getOutputStream();
        byte[] split = request("s3", "P1", "text split");
        // One write holds a request for an unregistered point, two complete P1 requests and the
        // first 20 bytes of the third. Those 20 bytes are its 14-byte header, 4-byte length and 2
        // body bytes. The rest follows after a pause, so it is likely to arrive in a separate
        // read.
        ByteBuffer first = ByteBuffer.allocate(512).put(request("s0", "NONE", "lost"))
                .put(request("s1", "P1", "text one")).put(request("s2", "P1", "object")).put(split, 0, 20);
        out.write(first.array(), 0, first.position());
        out.flush();
        Thread.sleep(100);
        out.write(split, 20, split.length - 20);

        // The NONE request must get no answer, since the first response read has to be s1, and
        // answers must keep request order.
        String[][] expected = {{"s1", "got text one"}, {"s2", "{\"echo\":\"object\"}"}, {"s3", "got text split"}};
        for (String[] answer : expected) {
            ConnData response = readResponse(in);
            assertEquals("response", response.getType());
            assertEquals("P1", response.getPointSn());
            assertEquals(answer[0], response.getSn());
            assertEquals(answer[1], response.getData());
        }
    }

    @Test(expected = IperException.class)
    public void sendNeedsAPointSn() throws Exception {
        connect(new EberIperc("127.0.0.1", server.getLocalPort()));
        // A ConnData without a pointSn must make send throw IperException.
        client.send(new ConnData(null, null, "heart", null));
    }

    @Test(expected = IperException.class)
    public void sendWithoutAConnectionFails() throws Exception {
        // Closing the server first leaves nothing to connect to, so send must fail with
        // IperException.
        server.close();
        new EberIperc("127.0.0.1", server.getLocalPort()).send(new ConnData(null, "P1", "heart", null));
    }

    @Test
    public void connectionWithOwnFramingSendsWithIt() throws Exception {
        // A two-character header with a two-byte length; readFrame is given the same framing to
        // parse the heartbeat.
        DataInputStream in = connect(new EberIperc("127.0.0.1", server.getLocalPort(), "HD", 2));
        client.setRequestListener("P2", data -> data);
        assertHeart(readFrame(in, "HD", 2), "P2");
    }
}
