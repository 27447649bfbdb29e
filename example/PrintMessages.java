/*
 * Example: logs in to the gateway and prints every message it pushes, until a line is entered.
 * Run: java -cp target/classes example/PrintMessages.java HOST PORT USER PASSWORD
 */
import com.ralsarex.netmsg.NetMsgclient;
import com.ralsarex.netmsg.server.AnswerBean;
import com.ralsarex.netmsg.server.ReceiveMsg;
import com.ralsarex.netmsg.server.ReturnMsgBean;
import com.ralsarex.netmsg.server.UpMsgBean;

/**
 * Prints every getter of each bean it receives on one console line, prefixed by the kind of
 * message, and keeps no state between calls.
 */
public class PrintMessages implements ReceiveMsg
{
    public void getUpMsg(UpMsgBean m)
    {
        System.out.println("up: sequenceId=" + m.getSequenceId() + " sendNum=" + m.getSendNum() + " receiveNum="
                + m.getReceiveNum() + " msgRecTime=" + m.getMsgRecTime() + " msgContent=" + m.getMsgContent());
    }

    public void getReturnMsg(ReturnMsgBean r)
    {
        System.out.println("report: sequenceId=" + r.getSequenceId() + " msgId=" + r.getMsgId() + " sendNum="
                + r.getSendNum() + " receiveNum=" + r.getReceiveNum() + " submitTime=" + r.getSubmitTime()
                + " sendTime=" + r.getSendTime() + " msgStatus=" + r.getMsgStatus() + " msgErrStatus="
                + r.getMsgErrStatus());
    }

    public void getAnswer(AnswerBean a)
    {
        System.out.println("answer: seqId=" + a.getSeqId() + " status=" + a.getStatus() + " msgId=" + a.getMsgId());
    }

    /**
     * Expects host, port, user and password in that order. A missing one throws
     * ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException before
     * any connection is made.
     */
    public static void main(String[] args) throws Exception
    {
        NetMsgclient client = new NetMsgclient(args[0], Integer.parseInt(args[1]), args[2], args[3],
                new PrintMessages());
        // false means the login was refused and start has already closed the socket; a connect
        // failure or timeout arrives as an IOException instead.
        if (!client.start())
        {
            System.out.println("login refused");
            return;
        }
        System.out.println("logged in; enter a line to stop");
        // Returns after one byte of input or at end of stream, so a closed standard input stops
        // the client at once.
        System.in.read();
        client.stop();
        System.out.println("stopped");
    }
}
