/*
 * ShopServer: a stand-in for the game's online-shop server, for play and tests on this machine.
 * It is not the real server. It speaks ProtocolSession's wire format: requests are text ended by
 * a NUL byte; each reply is a 6-byte header (2 zero bytes, then the total length as 4 decimal
 * digits), the 2-letter request code, ':' and the payload, ended by a NUL unless it is an 'N'
 * refusal. It answers only RL (log-in), IL (item list), IB (buy), IG (send a gift), GL (gift
 * list) and GY (claim a gift), reads DU (the answer to the DU keep-alive it sends to an idle
 * client), keeps the gifts in memory and computes each answer from the request.
 * Billing (IB, IG) answers unpaid ('N') unless a test calls setPaid(true) on its own server.
 * The player on this machine has the number PLAYER: gifts sent to it are the ones GL lists.
 *
 *     java stubs/ShopServer.java <port>
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ShopServer implements Runnable {
    public static final String PLAYER = "01012345678";
    /** The 15 reward types (list index + 1): name, amount, price in space coins, price in money. */
    private static final String[][] ITEMS = {
        {"一号佣兵", "1名", "30", "500"}, {"二号佣兵", "1名", "30", "500"}, {"三号佣兵", "1名", "40", "600"},
        {"四号佣兵", "1名", "40", "600"}, {"五号佣兵", "1名", "50", "700"}, {"六号佣兵", "1名", "50", "700"},
        {"七号佣兵", "1名", "60", "800"}, {"小型药水", "x50", "1", "100"}, {"中型药水", "x40", "2", "200"},
        {"大型药水", "x30", "3", "300"}, {"双倍经验", "1个", "10", "300"}, {"攻击力上升", "1个", "10", "300"},
        {"防御力上升", "1个", "10", "300"}, {"材料x10", "x10", "5", "200"}, {"稀有材料", "1个", "20", "500"}};

    private final ServerSocket server;
    private final List<String[]> gifts = new ArrayList<String[]>(); // {index, sender, type, receiver}
    private int serial;
    private volatile boolean paid;

    public ShopServer(int port) throws Exception {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws Exception {
        ShopServer shop = new ShopServer(Integer.parseInt(args[0]));
        System.out.println("ShopServer on 127.0.0.1:" + shop.port() + ", billing unpaid");
        shop.run();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Only a test's own call makes billing paid. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public ShopServer start() {
        Thread thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void close() throws Exception {
        server.close();
    }

    public void run() {
        try {
            while (true) {
                final Socket client = server.accept();
                Thread thread = new Thread() {
                    public void run() {
                        serve(client);
                    }
                };
                thread.setDaemon(true);
                thread.start();
            }
        } catch (Exception closed) {
        }
    }

    private void serve(Socket client) {
        try {
            client.setSoTimeout(20000);
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            while (true) {
                int b;
                try {
                    b = in.read();
                } catch (SocketTimeoutException idle) {
                    out.write(reply("DU", "", true));
                    continue;
                }
                if (b < 0) {
                    break;
                }
                if (b != 0) {
                    request.write(b);
                    continue;
                }
                byte[] answer = answer(new String(request.toByteArray(), StandardCharsets.UTF_8));
                request.reset();
                if (answer != null) {
                    out.write(answer);
                    out.flush();
                }
            }
        } catch (Exception ex) {
        }
        try {
            client.close();
        } catch (Exception ex) {
        }
    }

    synchronized byte[] answer(String request) {
        String code = request.length() < 2 ? request : request.substring(0, 2);
        String[] arg = request.length() > 3 ? request.substring(3).split(":") : new String[] {""};
        if (code.equals("RL")) {
            return reply(code, PLAYER + ":" + arg[0], true);
        } else if (code.equals("IL")) {
            StringBuffer list = new StringBuffer().append(ITEMS.length);
            for (int i = 0; i < ITEMS.length; i++) {
                list.append(';').append(i + 1).append(':').append(ITEMS[i][0]).append(':').append(ITEMS[i][1])
                        .append("::").append(':').append(ITEMS[i][2]).append(':').append(ITEMS[i][3]);
            }
            return reply(code, list.toString(), true);
        } else if (code.equals("IB")) {
            if (!paid) {
                return reply(code, "N:未付费.", false);
            }
            return reply(code, arg[0], true);
        } else if (code.equals("IG")) {
            if (!paid) {
                return reply(code, "N:未付费.", false);
            }
            serial++;
            gifts.add(new String[] {"" + serial, PLAYER, arg[0], arg[1]});
            return reply(code, serial + ":" + arg[1], true);
        } else if (code.equals("GL")) {
            StringBuffer list = new StringBuffer();
            int count = 0;
            for (String[] gift : gifts) {
                if (gift[3].equals(PLAYER)) {
                    list.append(';').append(gift[0]).append(':').append(gift[1]).append(':').append(gift[2]);
                    count++;
                }
            }
            return reply(code, count + list.toString(), true);
        } else if (code.equals("GY")) {
            for (String[] gift : gifts) {
                if (gift[0].equals(arg[0]) && gift[3].equals(PLAYER)) {
                    gifts.remove(gift);
                    return reply(code, gift[2] + ":" + gift[1], true);
                }
            }
            return reply(code, "N:没有这个礼物.", false);
        }
        return null; // DU, the client's answer to the keep-alive
    }

    private static byte[] reply(String code, String payload, boolean terminated) {
        byte[] text = (code + ":" + payload).getBytes(StandardCharsets.UTF_8);
        int total = 6 + text.length + (terminated ? 1 : 0);
        byte[] message = new byte[total];
        byte[] length = String.valueOf(10000 + total).substring(1).getBytes();
        System.arraycopy(length, 0, message, 2, 4);
        System.arraycopy(text, 0, message, 6, text.length);
        return message;
    }
}
