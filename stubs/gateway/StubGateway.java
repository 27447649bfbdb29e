/*
 * Stand-in for the SMS gateway, which can't be had here; it is not the gateway itself.
 * It checks the login for real and builds the packets that the netmsg client reads.
 * Run: java -cp target/classes stubs/gateway/StubGateway.java PORT USER PASSWORD
 * It takes the commands that README.md lists, one a line on standard input.
 */
package gateway;

import com.ralsarex.netmsg.MsgConst;
import com.ralsarex.netmsg.server.Constants;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;

public class StubGateway
{
    /** 打印过的每一行，供测试读取 */
    public final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
    /** 为true时每个包分三段发送，段间停顿50毫秒，如TCP分段到达 */
    public volatile boolean inPieces = false;

    private final ServerSocket server;
    private final String user;
    private final byte[] digest;
    private volatile Socket client;
    private int sequence = 0;

    public StubGateway(int port, String user, String password) throws Exception
    {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.user = user;
        digest = MessageDigest.getInstance("MD5").digest((user + password).getBytes());
        Thread acceptor = new Thread(this::accept);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    public void up(String sendNum, String receiveNum, String text) throws IOException
    {
        send(Constants.NET_HEAD_UP[2], field(12, nextSequence()), field(13, sendNum), field(14, receiveNum),
                field(19, now()), field(20, text));
    }

    public void report(String msgId, String sendNum, String receiveNum, String status, int errCode) throws IOException
    {
        send(Constants.NET_HEAD_MSGRETURN_RSQ[2], field(12, nextSequence()), field(11, msgId), field(13, sendNum),
                field(14, receiveNum), field(15, now()), field(16, now()), field(17, status), field(18, errCode));
    }

    public void answer(int seq, int status, String msgId) throws IOException
    {
        send(MsgConst.NET_HEAD_BODY_RSP[2], field(4, seq), field(1, status), field(11, msgId));
    }

    public void heart() throws IOException
    {
        send(10);
    }

    public void drop() throws IOException
    {
        Socket socket = connected();
        client = null;
        socket.shutdownOutput();
        socket.close();
    }

    private Socket connected() throws IOException
    {
        Socket socket = client;
        if (socket == null)
        {
            throw new IOException("no client connected");
        }
        return socket;
    }

    private static String now()
    {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    private synchronized String nextSequence()
    {
        return String.valueOf(++sequence);
    }

    private void send(int headType, byte[]... fields) throws IOException
    {
        byte[] packet = packet(headType, fields);
        OutputStream out = connected().getOutputStream();
        int from = 0;
        for (int to : inPieces ? new int[] { 3, packet.length - 1, packet.length } : new int[] { packet.length })
        {
            out.write(packet, from, to - from);
            from = to;
            LockSupport.parkNanos(50000000);
        }
    }

    private void accept()
    {
        while (true)
        {
            try
            {
                Socket socket = server.accept();
                Thread reader = new Thread(() -> serve(socket));
                reader.setDaemon(true);
                reader.start();
            }
            catch (IOException e)
            {
                return;
            }
        }
    }

    /** 校验登录，之后读取客户端的应答 */
    private void serve(Socket socket)
    {
        try
        {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            Map<Integer, byte[]> login = read(in);
            boolean accepted = Arrays.equals(user.getBytes(), login.get(2)) && Arrays.equals(digest, login.get(3));
            if (accepted)
            {
                client = socket;
            }
            socket.getOutputStream().write(packet(2, field(1, accepted ? 0 : 1)));
            say("login " + new String(login.getOrDefault(2, new byte[0])) + (accepted ? " accepted" : " refused"));
            if (!accepted)
            {
                socket.close();
                return;
            }
            while (true)
            {
                Map<Integer, byte[]> ack = read(in);
                say("ack " + new String(ack.get(12)) + " status " + ByteBuffer.wrap(ack.get(21)).getInt());
            }
        }
        catch (IOException e)
        {
            // 连接已结束
        }
    }

    private static Map<Integer, byte[]> read(DataInputStream in) throws IOException
    {
        in.readShort();
        byte[] body = new byte[in.readShort() - 6];
        in.readShort();
        in.readFully(body);
        ByteBuffer buf = ByteBuffer.wrap(body);
        Map<Integer, byte[]> fields = new HashMap<Integer, byte[]>();
        while (buf.remaining() > 0)
        {
            int type = buf.getShort();
            byte[] value = new byte[buf.getShort() - 4];
            buf.get(value);
            fields.put(type, value);
        }
        return fields;
    }

    private static byte[] packet(int headType, byte[]... fields)
    {
        int length = 6;
        for (byte[] field : fields)
        {
            length += field.length;
        }
        ByteBuffer buf = ByteBuffer.allocate(length);
        buf.putShort(MsgConst.NET_HEAD_REQ[0]).putShort((short) length).putShort((short) headType);
        for (byte[] field : fields)
        {
            buf.put(field);
        }
        return buf.array();
    }

    private static byte[] field(int type, byte[] value)
    {
        return ByteBuffer.allocate(4 + value.length).putShort((short) type).putShort((short) (4 + value.length))
                .put(value).array();
    }

    private static byte[] field(int type, String value)
    {
        return field(type, value.getBytes());
    }

    private static byte[] field(int type, int value)
    {
        return field(type, ByteBuffer.allocate(4).putInt(value).array());
    }

    private void say(String line)
    {
        System.out.println(line);
        lines.add(line);
    }

    public static void main(String[] args) throws Exception
    {
        StubGateway gateway = new StubGateway(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("stand-in gateway on 127.0.0.1:" + gateway.getPort());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null)
        {
            String[] w = line.trim().split("\\s+");
            try
            {
                switch (w[0])
                {
                    case "up":
                        gateway.up(w[1], w[2], line.trim().split("\\s+", 4)[3]);
                        break;
                    case "report":
                        gateway.report(w[1], w[2], w[3], w[4], Integer.parseInt(w[5]));
                        break;
                    case "answer":
                        gateway.answer(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w[3]);
                        break;
                    case "heart":
                        gateway.heart();
                        break;
                    case "drop":
                        gateway.drop();
                        break;
                    default:
                        System.out.println("unknown command: " + w[0]);
                }
            }
            catch (IndexOutOfBoundsException | NumberFormatException e)
            {
                System.out.println("missing or wrong arguments: " + line);
            }
            catch (IOException e)
            {
                System.out.println(e.getMessage());
            }
        }
    }
}
