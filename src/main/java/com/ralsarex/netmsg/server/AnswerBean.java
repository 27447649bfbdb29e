/*
 * Plain mutable holder for one answer given to ReceiveMsg.getAnswer. The sequence id is kept as
 * text, which ParseTest expects zero-padded to nine digits; the status is an int, and there is a
 * message id.
 */
package com.ralsarex.netmsg.server;

public class AnswerBean
{
    private String seqId;
    private int status;
    private String msgId;

    public String getSeqId()
    {
        return seqId;
    }

    public void setSeqId(String seqId)
    {
        this.seqId = seqId;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public String getMsgId()
    {
        return msgId;
    }

    public void setMsgId(String msgId)
    {
        this.msgId = msgId;
    }
}
