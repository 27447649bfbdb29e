/*
 * Runs NetMsgclient end to end against a StubGateway on a loopback port, and checks Parse's static
 * byte helpers. The anonymous ReceiveMsg puts each bean into the beans queue, and the gateway adds
 * every line it prints to its lines queue. Tests poll both queues with timeouts, so a missing
 * message gives null and the test fails instead of hanging. In each connected test the first
 * gateway line is the login line, so it is read before the ack line.
 */
package com.ralsarex.netmsg.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.SECONDS;

import com.ralsarex.netmsg.NetMsgclient;
import gateway.StubGateway;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ParseTest
{
    private final BlockingQueue<Object> beans = new LinkedBlockingQueue<Object>();
    private StubGateway gateway;
    private NetMsgclient client;

    @Before
    public void startGateway() throws Exception
    {
        // Port 0 makes the system choose a free port, read back through getPort; the gateway
        // accepts only alice with secret.
        gateway = new StubGateway(0, "alice", "secret");
    }

    @After
    public void stopClient()
    {
        // client stays null in tests that never build one, such as the helper tests.
        if (client != null)
        {
            client.stop();
        }
    }

    /**
     * Each call builds a new client and overwrites the field, so stopClient stops only the last
     * one; a refused earlier client has already closed its socket in start.
     */
    private boolean start(String password) throws Exception
    {
        client = new NetMsgclient("127.0.0.1", gateway.getPort(), "alice", password, new ReceiveMsg()
        {
            public void getUpMsg(UpMsgBean msgBean)
            {
                beans.add(msgBean);
            }

            public void getReturnMsg(ReturnMsgBean returnBean)
            {
                beans.add(returnBean);
            }

            public void getAnswer(AnswerBean answerBean)
            {
                beans.add(answerBean);
            }
        });
        return client.start();
    }

    private String line() throws InterruptedException
    {
        return gateway.lines.poll(15, SECONDS);
    }

    private Object bean() throws InterruptedException
    {
        return beans.poll(5, SECONDS);
    }

    @Test
    public void loginAcceptsTheRightPasswordOnly() throws Exception
    {
        assertFalse(start("wrong"));
        assertEquals("login alice refused", line());
        assertTrue(start("secret"));
        assertEquals("login alice accepted", line());
    }

    /**
     * The silent server completes the TCP connection through its backlog but never replies, so
     * start must throw IOException within 20 seconds rather than block. The null callback is never
     * reached.
     */
    @Test(expected = IOException.class, timeout = 20000)
    public void loginFailsWhenTheGatewayDoesNotAnswer() throws Exception
    {
        try (ServerSocket silent = new ServerSocket(0))
        {
            client = new NetMsgclient("127.0.0.1", silent.getLocalPort(), "alice", "secret", null);
            client.start();
        }
    }

    @Test
    public void uplinkIsDeliveredAndAcknowledged() throws Exception
    {
        start("secret");
        // The gateway then writes each packet as its first 3 bytes, all but the last byte, and the
        // last byte, 50 ms apart, which splits the header's length field.
        gateway.inPieces = true;
        gateway.up("13800000001", "10690001", "hello world");
        UpMsgBean up = (UpMsgBean) bean();
        // The gateway's counter starts at 0 and is pre-incremented, so the first pushed message
        // carries "1".
        assertEquals("1", up.getSequenceId());
        assertEquals("13800000001", up.getSendNum());
        assertEquals("10690001", up.getReceiveNum());
        // Formatted as yyyyMMddHHmmss, so only the length of 14 can be checked.
        assertEquals(14, up.getMsgRecTime().length());
        assertEquals("hello world", up.getMsgContent());
        assertEquals("login alice accepted", line());
        // The gateway prints field 12 of the client's reply (sequence "1") and the int in field 21
        // (0).
        assertEquals("ack 1 status 0", line());
    }

    @Test
    public void statusReportIsDeliveredAndAcknowledged() throws Exception
    {
        start("secret");
        gateway.report("M123", "10690001", "13800000001", "DELIVRD", -7);
        ReturnMsgBean report = (ReturnMsgBean) bean();
        assertEquals("1", report.getSequenceId());
        assertEquals("M123", report.getMsgId());
        assertEquals("10690001", report.getSendNum());
        assertEquals("13800000001", report.getReceiveNum());
        assertEquals(14, report.getSubmitTime().length());
        assertEquals(14, report.getSendTime().length());
        assertEquals("DELIVRD", report.getMsgStatus());
        assertEquals(-7, report.getMsgErrStatus());
        assertEquals("login alice accepted", line());
        assertEquals("ack 1 status 0", line());
    }

    @Test
    public void answerIsDeliveredWithANineDigitSequence() throws Exception
    {
        start("secret");
        // 42 travels as a 4-byte int in field 4; the client is expected to render it as
        // "000000042".
        gateway.answer(42, 3, "M77");
        AnswerBean answer = (AnswerBean) bean();
        assertEquals("000000042", answer.getSeqId());
        assertEquals(3, answer.getStatus());
        assertEquals("M77", answer.getMsgId());
    }

    @Test
    public void heartbeatAnswerLeavesTheStreamInStep() throws Exception
    {
        start("secret");
        // heart sends a bare 6-byte header with head type 10; the next uplink is read correctly
        // only if exactly those 6 bytes were consumed.
        gateway.heart();
        gateway.up("1", "2", "after heart");
        assertEquals("after heart", ((UpMsgBean) bean()).getMsgContent());
    }

    @Test
    public void reconnectsAfterADropButNotAfterStop() throws Exception
    {
        start("secret");
        assertEquals("login alice accepted", line());
        // Closing the gateway side must bring a second login line with no action by the test, and
        // the uplink that follows proves the new socket is being read.
        gateway.drop();
        assertEquals("login alice accepted", line());
        gateway.up("1", "2", "again");
        assertEquals("again", ((UpMsgBean) bean()).getMsgContent());
        assertEquals("ack 1 status 0", line());
        client.stop();
        // After stop, 12 seconds with no line means no further login attempt was made.
        assertNull(gateway.lines.poll(12, SECONDS));
    }

    @Test
    public void getFormatNumPadsWithZerosAndKeepsTheLastDigits()
    {
        // 7 is padded to "007", and only the low three digits of 123456 remain, "456".
        assertEquals("007", Parse.getFormatNum(7, 3));
        assertEquals("456", Parse.getFormatNum(123456, 3));
    }

    @Test
    public void int2bytesPutsTheHighByteFirstAndBytes2intTurnsItBack()
    {
        // 0x01020304 is laid out high byte first as 1,2,3,4; -2 becomes 0xFFFFFFFE and must come
        // back with its sign.
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Parse.int2bytes(0x01020304));
        assertEquals(-2, Parse.bytes2int(Parse.int2bytes(-2)));
    }

    @Test
    public void checkHeartResponseTellsAHeartbeatAnswerFromAnotherHeader()
    {
        // Three big-endian shorts: type 1, length 6, head type 10; changing only the head type to
        // 5 must give false.
        assertTrue(Parse.checkHeartResponse(new byte[] { 0, 1, 0, 6, 0, 10 }));
        assertFalse(Parse.checkHeartResponse(new byte[] { 0, 1, 0, 6, 0, 5 }));
    }
}
