/*
 * Mutable holder for one uplink message given to ReceiveMsg.getUpMsg. All five fields are text,
 * and the setters do no checks. ParseTest expects sequenceId to be plain decimal text such as "1"
 * and msgRecTime to be a 14-character string.
 */
package com.ralsarex.netmsg.server;

public class UpMsgBean
{
    private String sequenceId;
    private String sendNum;
    private String receiveNum;
    private String msgRecTime;
    /**
     * Holds the whole text: the test expects "hello world" intact even when the packet arrives in
     * three writes.
     */
    private String msgContent;

    public String getSequenceId()
    {
        return sequenceId;
    }

    public void setSequenceId(String sequenceId)
    {
        this.sequenceId = sequenceId;
    }

    public String getSendNum()
    {
        return sendNum;
    }

    public void setSendNum(String sendNum)
    {
        this.sendNum = sendNum;
    }

    public String getReceiveNum()
    {
        return receiveNum;
    }

    public void setReceiveNum(String receiveNum)
    {
        this.receiveNum = receiveNum;
    }

    public String getMsgRecTime()
    {
        return msgRecTime;
    }

    public void setMsgRecTime(String msgRecTime)
    {
        this.msgRecTime = msgRecTime;
    }

    public String getMsgContent()
    {
        return msgContent;
    }

    public void setMsgContent(String msgContent)
    {
        this.msgContent = msgContent;
    }
}
