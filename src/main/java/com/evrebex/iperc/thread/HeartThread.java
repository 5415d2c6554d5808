/*
 * Background thread that sends a "heart" message for each registered point sn through the client's
 * send, once every 10 seconds. It ends when no point sn is registered, or when it is interrupted
 * during its sleep.
 */
package com.evrebex.iperc.thread;

import com.evrebex.iperc.EberIperc;
import com.evrebex.iperc.data.ConnData;
import com.evrebex.iperc.exception.IperException;

import java.util.Set;

public class HeartThread extends Thread {
    private EberIperc client;

    public HeartThread(EberIperc client){
        this.client = client;
    }

    @Override
    public void run() {
        while (true){
            Set<String> pointSnSet = this.client.getAllPointSn();
            if (null == pointSnSet || pointSnSet.isEmpty()){
                return;
            }
            System.out.println("发送心跳");
            for (String pointSn : pointSnSet) {
                // The null sn makes send assign a fresh one for every heartbeat.
                ConnData cd = new ConnData(null,pointSn,"heart",null);
                try {
                    this.client.send(cd);
                } catch (IperException e) {
                    e.printStackTrace();
                    // A failed send skips the rest of this round, but the next round still runs
                    // after the sleep.
                    break;
                }
            }
            try {
                sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }

    }
}
