/*
 * Reads the client's connector stream on its own thread, passing each chunk of up to 1024 bytes to
 * recevicedRequest, then closes the connector once the stream ends or a read fails.
 */
package com.evrebex.iperc.thread;

import com.evrebex.iperc.EberIperc;

import java.io.IOException;
import java.io.InputStream;

public class ListenerThread extends Thread {
    private EberIperc client;

    public ListenerThread(EberIperc client){
        this.client = client;
    }

    @Override
    public void run() {
        // Reused for every read, so each callback gets only its first length bytes, which the next
        // read overwrites.
        byte[] buf = new byte[1024];
        int length;
        InputStream is = null;
        if (null == client.getConnector()){
            return;
        }
        try {
            is = client.getConnector().getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null == is){
            return;
        }
        try {
            // A read result of -1 marks end of stream and ends the loop.
            while ((length = is.read(buf)) != -1)  {
                if (length == 0){
                    continue;
                }
                this.client.recevicedRequest(buf,length);

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            client.getConnector().close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
