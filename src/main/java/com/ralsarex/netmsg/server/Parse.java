/*
 * Runs on its own thread and reads framed messages from the client socket forever, decoding each
 * body into a bean that is handed to a ReceiveMsg. Each frame starts with three big-endian shorts
 * (an ignored first value, the total frame length including the header, and a head type), followed
 * by fields that each carry a 2-byte type and a 2-byte length that counts those 4 bytes. Upstream
 * and return-report frames are acknowledged with a frame built by constructReturn. The login path
 * goes msgRequest, then send, then checkResponse. The in and out fields are shared by run and
 * send, and either one may overwrite them.
 */
package com.ralsarex.netmsg.server;

import com.ralsarex.netmsg.MsgConst;
import com.ralsarex.netmsg.NetMd5;
import com.ralsarex.netmsg.NetMsgclient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;

/**
 * Reads frames on its own thread once started; the constructor must run first so that the socket
 * and handler are set.
 */
public class Parse extends Thread
{

    /**
     * Replaced by the reconnected socket inside run; the streams are taken from it again at the
     * top of each loop pass.
     */
    private Socket client;
    /**
     * Reassigned on every loop pass in run and on every call to send, so each use must fetch the
     * stream again rather than keep a copy.
     */
    protected InputStream in;
    protected OutputStream out;

    /**
     * A new bean is created for every matching frame, so a reference held by ReceiveMsg is never
     * reused for a later frame.
     */
    UpMsgBean msgBean = null;
    ReturnMsgBean returnBean = null;
    AnswerBean answerBean = null;

    /**
     * Captured once at construction so that send can reconnect to the same remote address.
     */
    private String ipAddress;
    private int port;
    private String username;
    private String password;
    private ReceiveMsg receiveMsg;
    private NetMsgclient netMsgClient;

    /**
     * The client's socket must already be connected, because its remote address and port are read
     * here.
     */
    public Parse(NetMsgclient netMsgClient)
    {
    	this.netMsgClient = netMsgClient;
        this.client = netMsgClient.socket;
        receiveMsg = netMsgClient.receiveMsg;
        ipAddress = client.getInetAddress().getHostAddress();
        port = client.getPort();
    }

    public void run()
    {
    	
        // Leaves only through the return taken when the client reports it is stopped; every other
        // failure leads to another pass.
        while (true)
        {
        	try{
        	in = client.getInputStream();
        	out = client.getOutputStream();
        	
            // readFully blocks until all 6 header bytes arrive; end of stream throws and goes to
            // the reconnect handling below.
            byte[] rep = new byte[6];
            new DataInputStream(in).readFully(rep);
            short seqlength = 0;
            short length = 0;
            String sequenceId = null;

            ByteBuffer buf = ByteBuffer.wrap(rep);
            buf.getShort();
            short packagelength = buf.getShort();
            short headtype = buf.getShort();
            // The header is included in the length, so a length of 30 gives a 24-byte body; a
            // length under 6 makes the array size negative and throws into the catch.
            byte[] body = new byte[packagelength - 6];
            new DataInputStream(in).readFully(body);
            ByteBuffer buf3 = ByteBuffer.wrap(body);

            if (headtype == Constants.NET_HEAD_UP[2])
            {
                msgBean = new UpMsgBean();

                // Field value size is length minus 4, so a type 12 field with length 14 carries a
                // 10-byte sequence id; an unknown type stops parsing and the rest of the body is
                // ignored.
                while (buf3.remaining() > 0)
                {
                    short type = buf3.getShort();
                    if (type == 12)
                    {
                        length = buf3.getShort();
                        // The whole field length is kept so constructReturn can echo the sequence
                        // field at the same size.
                        seqlength = length;
                        byte[] byt = new byte[length - 4];
                        buf3.get(byt, 0, length - 4);
                        // Decoded with the platform default charset, which constructReturn also
                        // uses to re-encode.
                        sequenceId = new String(byt);
                        msgBean.setSequenceId(sequenceId);
                    }
                    else if (type == 13)
                    {
                        length = buf3.getShort();
                        byte[] byt = new byte[length - 4];
                        buf3.get(byt, 0, length - 4);
                        String sendNum = new String(byt);
                        msgBean.setSendNum(sendNum);
                    }
                    else if (type == 14)
                    {
                        length = buf3.getShort();
                        byte[] byt = new byte[length - 4];
                        buf3.get(byt, 0, length - 4);
                        String receiveNum = new String(byt);
                        msgBean.setReceiveNum(receiveNum);
                    }
                    else if (type == 19)
                    {
                        length = buf3.getShort();
                        byte[] byt = new byte[length - 4];
                        buf3.get(byt, 0, length - 4);
                        String msgRecTime = new String(byt);
                        msgBean.setMsgRecTime(msgRecTime);
                    }
                    else if (type == 20)
                    {
                        length = buf3.getShort();

                        byte[] byt = new byte[length - 4];
                        buf3.get(byt, 0, length - 4);
                        String msgContent = new String(byt);
                        msgBean.setMsgContent(msgContent);
                    }
                    else
                    {
                        break;
                    }
                }
                // The acknowledgment needs a type 12 field; without one sequenceId stays null and
                // building the reply throws into the catch.
                receiveMsg.getUpMsg(msgBean);
                out.write(constructReturn(seqlength, sequenceId));
                
            }
            else if (headtype == Constants.NET_HEAD_MSGRETURN_RSQ[2])
            {
                returnBean = new ReturnMsgBean();

                while (buf3.remaining() > 0)
                {
                    short type = buf3.getShort();

                    if (type == 12)
                    {
                        length = buf3.getShort();
                        seqlength = length;
                        byte[] byt = new byte[length - 4];
                        buf3.get(byt, 0, length - 4);
                        sequenceId = new String(byt);
                        returnBean.setSequenceId(sequenceId);
                    }
                    else if (type == 11)
                    {
                        length = buf3.getShort();
                        byte[] byt = new byte[length - 4];
                        buf3.get(byt, 0, length - 4);
                        String msgId = new String(byt);
                        returnBean.setMsgId(msgId);
                    }
                    else if (type == 13)
                    {
                        length = buf3.getShort();
                        byte[] byt = new byte[length - 4];
                        buf3.get(byt, 0, length - 4);
                        String sendNum = new String(byt);
                        returnBean.setSendNum(sendNum);
                    }
                    else if (type == 14)
                    {
                        length = buf3.getShort();
                        byte[] byt = new byte[length - 4];
                        buf3.get(byt, 0, length - 4);
                        String receiveNum = new String(byt);
                        returnBean.setReceiveNum(receiveNum);
                    }
                    else if (type == 15)
                    {
                        length = buf3.getShort();
                        byte[] byt = new byte[length - 4];
                        buf3.get(byt, 0, length - 4);
                        String submitTime = new String(byt);
                        returnBean.setSubmitTime(submitTime);
                    }
                    else if (type == 16)
                    {
                        length = buf3.getShort();
                        byte[] byt = new byte[length - 4];
                        buf3.get(byt, 0, length - 4);
                        String sendTime = new String(byt);
                        returnBean.setSendTime(sendTime);
                    }
                    else if (type == 17)
                    {
                        length = buf3.getShort();
                        byte[] byt = new byte[length - 4];
                        buf3.get(byt, 0, length - 4);
                        String msgStatus = new String(byt);
                        returnBean.setMsgStatus(msgStatus);
                    }
                    else if (type == 18)
                    {
                        length = buf3.getShort();
                        // Reads a fixed 4-byte int, so this field is expected to have length 8
                        // whatever its length says.
                        int msgErrStatus = buf3.getInt();
                        returnBean.setMsgErrStatus(msgErrStatus);
                    }
                    else
                    {
                        // Unlike the upstream branch, an unknown field here is skipped by its
                        // length and parsing continues.
                        length = buf3.getShort();
                        buf3.position(buf3.position() + length - 4);
                    }
                }
                receiveMsg.getReturnMsg(returnBean);
                out.write(constructReturn(seqlength, sequenceId));
            }
            else if (headtype == MsgConst.NET_HEAD_BODY_RSP[2])
            {
                // Answer frames are handed on without sending any acknowledgment.
                answerBean = new AnswerBean();
                while (buf3.remaining() > 0)
                {
                    short type = buf3.getShort();

                    if (type == 4)
                    {
                        length = buf3.getShort();
                        int ret = buf3.getInt();
                        // The numeric sequence id is zero-padded to nine digits, so 42 becomes
                        // "000000042".
                        String seqId = getFormatNum(ret, 9);

                        answerBean.setSeqId(seqId);
                    }
                    else if (type == 1)
                    {
                        length = buf3.getShort();
                        int ret = buf3.getInt();
                        answerBean.setStatus(ret);
                    }
                    else if (type == 11)
                    {
                        length = buf3.getShort();

                        byte[] byt = new byte[length - 4];
                        buf3.get(byt, 0, length - 4);

                        String messId = new String(byt);
                        answerBean.setMsgId(messId);
                    }
                    else
                    {
                        // The unknown field is skipped, but the loop then stops, so later fields
                        // in the body are dropped.
                        length = buf3.getShort();
                        buf3.position(buf3.position() + length - 4);
                        break;
                    }
                }
                receiveMsg.getAnswer(answerBean);
            }
            else
            {
                // Any other head type, such as a heartbeat, is consumed with its body and the
                // check result is discarded.
                checkHeartResponse(rep);
   
                
            }
        }catch(Exception e){
        	try {
                // Sending urgent data checks whether the connection is still alive; if it
                // succeeds, the failure is treated as one bad frame and reading resumes.
                client.sendUrgentData(0);
                continue;
        	} catch (Exception ex) { 
        		try {
                    // The connection is closed and the thread waits 10 seconds; then it either
                    // reconnects and follows the new client's socket, or ends itself if the client
                    // was stopped.
                    netMsgClient.finalClose();
					sleep(10000);
		            if(!netMsgClient.isStoped){
		                netMsgClient = netMsgClient.reconnect();
		            	client = netMsgClient.socket;
		            }else{
		            	interrupt();
		            	return;
		            }
				} catch (Exception e1) {
					// A failed reconnect is only printed, so the loop tries again on the next
					// pass.
					e1.printStackTrace();
				}
        	}
        }
        }
    }

    /**
     * @param seqLength
     *            为序列域长度
     * @param seqId
     *            为序列域值
     * @return byte[]
     */
    public byte[] constructReturn(short seqLength, String seqId)
    {
        // The reply is the header, a type 12 field echoing the sequence id, and a type 21 field
        // holding a 4-byte status of 0. With seqLength 14 the total is 6 + 14 + 8 = 28 bytes.
        int sucess = 0;// 成功标识
        // Cloned because index 1 is overwritten with this frame's length, which must not change
        // the shared constant.
        short[] Pattern = Constants.NET_HEAD_UP_RSP.clone();
        // These bytes must number exactly seqLength minus 4, or the puts below stop matching the
        // allocated size.
        byte[] sequenceId = seqId.getBytes();
        byte[] status = int2bytes(sucess);
        short length = 0;

        // Counts 6 header bytes, which matches a pattern of three shorts written by the loop
        // below.
        length += 6;

        short a_length = seqLength;
        short b_length = (short) (4 + status.length);

        length = (short) (length + a_length + b_length);

        ByteBuffer bufReturn = ByteBuffer.allocate(length);

        Pattern[1] = length;
        for (int i = 0; i < Pattern.length; i++)
        {
            bufReturn.putShort(Pattern[i]);
        }
        bufReturn.putShort((short) 12);
        bufReturn.putShort(a_length);
        bufReturn.put(sequenceId);
        bufReturn.putShort((short) 21);
        bufReturn.putShort(b_length);
        bufReturn.put(status);

        // The buffer was sized to exactly the bytes written, so the whole backing array is the
        // frame.
        return bufReturn.array();
    }

    /**
     * 将int转为高字节在前，低字节在后的byte数组
     */
    static byte[] int2bytes(int n)
    {
        byte[] b = new byte[4];

        // Fills from the last index backward, taking the low byte each time, so 258 becomes {0, 0,
        // 1, 2}.
        for (int i = b.length; i > 0; i--)
        {
            b[i - 1] = (byte) n;
            n = n >> 8;
        }
        return b;
    }

    /**
     * 将byte数组bytes[]（高字节在前，低字节在后）的内容转换为int数值
     */
    static int bytes2int(byte[] b)
    {
        int mask = 0xff;
        int temp = 0;
        int res = 0;

        // Reads the first four bytes, most significant first, and ignores any more; the mask stops
        // a byte such as 0xFF from sign-extending to -1.
        for (int i = 0; i < 4; i++)
        {
            res <<= 8;
            temp = b[i] & mask;
            res |= temp;
        }
        return res;
    }

    public boolean msgRequest(String username, String pass , Socket socket) throws IOException
    {
        // Builds a login frame: a type 2 field holding the user name bytes and a type 3 field
        // holding the MD5 of the user name joined to the password.
        short[] Pattern = MsgConst.NET_HEAD_REQ.clone();
        byte[] usrBuf = username.getBytes();
        byte[] pwdBuf = NetMd5.GetByteMD5(username + pass);

        short length = 0;
        length += 6;
        // Each field length adds the 4 bytes of type and length, so a 3-byte user name gives 7.
        short a_length = (short) (4 + usrBuf.length);
        short v_length = (short) (4 + pwdBuf.length);
        length = (short) (length + a_length + v_length);

        Pattern[1] = length;
        ByteBuffer byteBuf = ByteBuffer.allocate(length);

        for (int i = 0; i < Pattern.length; i++)
        {
            byteBuf.putShort(Pattern[i]);
        }
        byteBuf.putShort((short) 2);
        byteBuf.putShort(a_length);
        byteBuf.put(usrBuf);
        byteBuf.putShort((short) 3);
        byteBuf.putShort(v_length);
        byteBuf.put(pwdBuf);
        // 14 is the reply size checkResponse reads: five shorts and one int.
        return checkResponse(send(byteBuf.array(), 14, socket));
    }

    /**
     * 函数功能：解析服务器校验应答消息
     * 
     * @param rep
     *            为服务器返回的应答源码
     * @return boolean 为解析成功或者失败
     */

    public boolean checkResponse(byte[] rep)
    {
        // The reply must hold at least 14 bytes; the status int sits at offset 10, and 0 means
        // success.
        ByteBuffer buf = ByteBuffer.wrap(rep);
        buf.getShort();// 消息类型,
        buf.getShort();// 表示消息的长度
        buf.getShort();// 头类型表示消息体中字段的长度，类型（参见头类型定义）
        buf.getShort();
        buf.getShort();
        int ret = buf.getInt();

        if (ret == 0)
        {
            return true;
        }
        return false;
    }

 
    /**
     * Writes a request and waits for a reply of fixed size on the given socket, replacing the in
     * and out fields as it goes.
     */
    protected byte[] send(byte[] data, int rep_size, Socket socket) throws IOException
    {
      try {  
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            out.write(data);
            out.flush();
      } catch (SocketException e) { 
	        e.printStackTrace();
	        // On a socket error, a fresh connection is opened to the stored address with a
	        // 10-second connect timeout and stored in netMsgClient.socket; the client field used
	        // by run is left as it is.
	        socket.close();
	        socket = new Socket();
	        SocketAddress endpoint = new InetSocketAddress(ipAddress,port);
	        socket.connect(endpoint, 10000);
	        netMsgClient.socket = socket;
	        in = new DataInputStream(socket.getInputStream());
	        out = new DataOutputStream(socket.getOutputStream());
	          
            out.write(data);
            out.flush();
             
      }  
        byte[] rep = new byte[rep_size];

        // Polls every 5 ms for up to 15000 ms, about 3000 checks, until enough bytes are
        // available; an interrupt stops the wait early.
        int Timeout = 15000; 
        while (in.available() < rep_size && Timeout > 0)
        {
            try
            {
                Thread.sleep(5);
                Timeout -= 5;
                continue;
            }
            catch (InterruptedException ex1)
            {
                break;
            }
        }
        if (in.available() < rep_size)
        {
            throw new IOException("no answer from the gateway");
        }
        // Enough bytes were already available here, so this single read is expected to fill the
        // array.
        in.read(rep);

        return rep;
   }
    

    /**
     * 函数功能：解析服务器心跳应答消息
     * 
     * @param rep
     *            为服务器返回的应答源码
     * @return boolean 为解析成功或者失败
     */
    public static boolean checkHeartResponse(byte[] rep)
    {
        // Only the third short, the head type, is checked, so a 6-byte header is enough; type 10
        // counts as a heartbeat reply.
        ByteBuffer buf = ByteBuffer.wrap(rep);
        buf.getShort();// 消息类型,
        buf.getShort();// 表示消息的长度
        short ret = buf.getShort();// 头类型，：表示消息头的类型 2 字节

        if (ret == 10)
        {
            return true;
        }
        return false;
    }
    
  
	/**
	 * 获取指定长度的字符串
	 * 
	 * @param data
	 * @param len
	 * @return
	 */
	public static String getFormatNum(long data, int len)
	{
		// Pads with leading zeros up to len, or keeps only the last len characters when the value
		// is longer, so 1234567890 with len 9 gives "234567890".
		String lenStr = data + "";
		while (lenStr.length() < len)
		{
			lenStr = "0" + lenStr;
		}

		if (lenStr.length() > len)
		{
			lenStr = lenStr.substring(lenStr.length() - len, lenStr.length());
		}

		return lenStr;
	} 
    
}
