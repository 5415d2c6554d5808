/*
 * Client for one TCP connection that carries length-framed JSON messages. Each constructor
 * connects, then starts a ListenerThread that feeds received bytes to recevicedRequest and a
 * HeartThread that sends heartbeats through send. Received frames are reassembled by a DataBuffer
 * and parsed into ConnData. Each one is routed by point sn to a registered RequestListener, and
 * the listener's result is sent back on the same socket.
 */
package com.evrebex.iperc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.evrebex.iperc.data.Bytes;
import com.evrebex.iperc.data.ConnData;
import com.evrebex.iperc.data.DataBuffer;
import com.evrebex.iperc.exception.IperException;
import com.evrebex.iperc.model.RequestListener;
import com.evrebex.iperc.thread.HeartThread;
import com.evrebex.iperc.thread.ListenerThread;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class EberIperc {
    private Socket connector;
    private DataBuffer buffer;
    private Map<String,RequestListener> requestListeners = new HashMap<>();
    private Thread heartThread;
    private Thread listenerThread;
    /**
     * A frame is these header bytes, then the payload length in lengthByteCount bytes, then the
     * JSON payload.
     */
    private static final String HEADSTR = "iper.data.head";
    private static final int LENGTH_BYTE_COUNT = 4;
    private String header = HEADSTR;
    private int lengthByteCount = LENGTH_BYTE_COUNT;


    public EberIperc(String host,int port){
        this.buffer = new DataBuffer(HEADSTR,LENGTH_BYTE_COUNT);
        try {
            // A failed connect is only printed and leaves connector null, so the listener thread
            // exits and send throws "not connected".
            this.connector = new Socket(host,port);
        } catch (IOException e) {
            e.printStackTrace();
        }
        listenerThread = new ListenerThread(this);
        listenerThread.start();
        // With no listener registered yet, getAllPointSn returns null and this heartbeat thread
        // ends at once.
        heartThread = new HeartThread(this);
        heartThread.start();
    }

    /**
     * Header and length size must match the peer's; a non-empty header with a length size of zero
     * or less makes DataBuffer throw.
     */
    public EberIperc(String host,int port,String header,int lengthByteCount){
        this.buffer = new DataBuffer(header,lengthByteCount);
        this.header = header;
        this.lengthByteCount = lengthByteCount;
        try {
            this.connector = new Socket(host,port);
        } catch (IOException e) {
            e.printStackTrace();
        }
        listenerThread = new ListenerThread(this);
        listenerThread.start();
        heartThread = new HeartThread(this);
        heartThread.start();
    }

    /**
     * A blank point sn is refused with false; a repeated one replaces the earlier listener.
     */
    public boolean setRequestListener(String pointSn,RequestListener requestListener){
        if(null == pointSn || "".equals(pointSn)){
            return false;
        }

        if (null == requestListeners){
            requestListeners = new HashMap<>();
        }
        synchronized (this){
            this.requestListeners.put(pointSn,requestListener);
        }

        // The interrupt ends the old heartbeat thread during its sleep, and the new thread covers
        // the updated set of point sns.
        heartThread.interrupt();
        heartThread = new HeartThread(this);
        heartThread.start();
        return true;
    }

    /**
     * One read may hold zero, one or several complete frames; a frame whose point sn has no
     * listener gets no reply.
     */
    public void recevicedRequest(byte[] message, int length){
        String[] reqDatas = buffer.process(message,length);
        if (null == reqDatas || reqDatas.length == 0){
            return;
        }
        for (String reqData : reqDatas) {
            System.out.println("收到请求:" + reqData);
            ConnData cd = jsonToObject(reqData);
            if (null == cd){
                continue;
            }

            RequestListener requestListener = requestListeners.get(cd.getPointSn());
            if (null != requestListener){
                Object response = requestListener.onRequest(cd.getData());
                // Non-String results are sent as JSON; a null result still sends a reply, with
                // null data.
                String resStr = (null == response) ? null :
                        (response instanceof String) ? (String)response : JSON.toJSONString(response);
                // Reusing the request's sn lets the peer match the reply to its request.
                ConnData rcd = new ConnData(cd.getSn(),cd.getPointSn(),"response",resStr);
                try {
                    send(rcd);
                } catch (IperException e) {
                    e.printStackTrace();
                }
            }


        }

    }

    /**
     * A missing sn becomes a UUID without dashes. With the default 14-byte header, 20 bytes of
     * JSON go out as 14 + 4 + 20 = 38 bytes.
     */
    public void send(ConnData data) throws IperException {

        if (null == data.getPointSn() || "".equals(data.getPointSn())){
            throw new IperException("point sn is required");
        }

        if (null == data.getSn() || "".equals(data.getSn())){
            data.setSn(UUID.randomUUID().toString().replace("-",""));
        }
        String reqStr = dataToJson(data);
        System.out.println(reqStr);
        Bytes reqData = new Bytes(header.getBytes());
        Bytes dataBytes = new Bytes(reqStr.getBytes());
        Bytes lenBytes = Bytes.intToBytes(dataBytes.length(),lengthByteCount);
        reqData = reqData.concat(lenBytes).concat(dataBytes);
        if (null == connector){
            throw new IperException("not connected");
        }
        try {
            OutputStream out = connector.getOutputStream();
            out.write(reqData.value());
            out.flush();
        } catch (IOException e) {
            throw new IperException(e.toString());
        }
    }

    /**
     * Returning null rather than an empty set is what makes the heartbeat thread stop.
     */
    public synchronized Set<String> getAllPointSn(){
        if (requestListeners.isEmpty()){
            return null;
        }
        return new HashSet<>(this.requestListeners.keySet());
    }

    public Socket getConnector() {
        return connector;
    }

    private String dataToJson(ConnData data){
        return JSON.toJSONString(data);
    }

    private ConnData jsonToObject(String json){
        try {
            return JSON.parseObject(json,ConnData.class);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }



}
