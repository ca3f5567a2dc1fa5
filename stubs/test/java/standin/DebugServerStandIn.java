// Stand-in for the debug server, which commands devices and is not rebuilt: a plain WebSocket
// server on a free loopback port (Java-WebSocket) that accepts the "torrobex" protocol, prints the
// login and every reply, and sends a device that logged in the commands it is given. The ad
// service stand-in starts it and names it in the SDK config.
package standin;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DebugServerStandIn extends WebSocketServer {
    private static DebugServerStandIn server;
    private static int commandCount = 0;

    /** Every message a device sent, in order. */
    public static final List<JSONObject> received = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** The connection of each device that logged in, by device id. */
    private static final java.util.Map<String, WebSocket> devices = new java.util.concurrent.ConcurrentHashMap<String, WebSocket>();

    private DebugServerStandIn() {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0),
                Collections.singletonList(new Draft_6455(Collections.emptyList(),
                        Collections.singletonList(new Protocol("torrobex")))));
        setReuseAddr(true);
    }

    static synchronized void launch() throws InterruptedException {
        if (server == null) {
            server = new DebugServerStandIn();
            server.start();
            while (server.getPort() == 0) {
                Thread.sleep(10);
            }
            System.out.println("[debug server stand-in] listening at " + url());
        }
        received.clear();
    }

    static String url() {
        // the SDK opens the WebSocket with an HTTP upgrade request, so the address is http://
        return "http://127.0.0.1:" + (server == null ? 1 : server.getPort());
    }

    /** Sends a command to the device that logged in with this id; returns the replyTo it carries. */
    public static String command(String command, String deviceId) {
        String replyTo = "r" + (++commandCount);
        JSONObject msg = new JSONObject();
        try {
            msg.put("type", "command").put("message", command).put("replyTo", replyTo);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.out.println("[debug server stand-in] command: " + msg);
        devices.get(deviceId).send(msg.toString());
        return replyTo;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("[debug server stand-in] device connected");
    }

    /**
     * Empty body: a device that disconnects keeps its entry in devices.
     */
    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("[debug server stand-in] received: " + message);
        try {
            JSONObject msg = new JSONObject(message);
            // Only a login message registers a connection; every other parsed message is just kept
            // in received.
            if (msg.optString("type").equals("login")) {
                devices.put(msg.getString("device_id"), conn);
            }
            received.add(msg);
        } catch (Exception e) {
            // not JSON: printed only
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
    }
}
