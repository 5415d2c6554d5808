// Stand-in for the iper relay server, which can't be had here: a small working replacement
// for trying the library by hand, not the real server.
// Arguments: port [header lengthByteCount]. Each line typed as "POINTSN DATA" goes to that
// point's connection as a request; every message received is printed.
import com.alibaba.fastjson.JSON;
import com.evrebex.iperc.data.Bytes;
import com.evrebex.iperc.data.ConnData;
import com.evrebex.iperc.data.DataBuffer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class IperServer {
    private static String header = "iper.data.head";
    private static int lengthByteCount = 4;
    private static final Map<String, Socket> points = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        if (args.length > 2) {
            header = args[1];
            lengthByteCount = Integer.parseInt(args[2]);
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        System.out.println("iper stand-in listening on port " + server.getLocalPort());
        new Thread(IperServer::sendRequests).start();
        while (true) {
            Socket client = server.accept();
            new Thread(() -> receive(client)).start();
        }
    }

    private static void sendRequests() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        try {
            while (null != (line = in.readLine())) {
                String[] parts = line.trim().split(" ", 2);
                Socket client = points.get(parts[0]);
                if (null == client) {
                    System.out.println("unknown point: " + parts[0]);
                    continue;
                }
                ConnData request = new ConnData(UUID.randomUUID().toString().replace("-", ""), parts[0],
                        "request", parts.length > 1 ? parts[1] : null);
                Bytes body = new Bytes(JSON.toJSONString(request).getBytes());
                OutputStream out = client.getOutputStream();
                out.write(new Bytes(header.getBytes()).concat(Bytes.intToBytes(body.length(), lengthByteCount))
                        .concat(body).value());
                out.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void receive(Socket client) {
        DataBuffer buffer = new DataBuffer(header, lengthByteCount);
        byte[] buf = new byte[1024];
        int length;
        try {
            InputStream is = client.getInputStream();
            while ((length = is.read(buf)) != -1) {
                String[] messages = buffer.process(buf, length);
                for (String message : null == messages ? new String[0] : messages) {
                    ConnData data = JSON.parseObject(message, ConnData.class);
                    System.out.println("point " + data.getPointSn() + " " + data.getType() + " sn=" + data.getSn()
                            + " data=" + data.getData());
                    if ("heart".equals(data.getType())) {
                        points.put(data.getPointSn(), client);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
