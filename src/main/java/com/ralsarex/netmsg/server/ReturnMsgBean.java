/*
 * Mutable holder for one status report given to ReceiveMsg.getReturnMsg. Every field except
 * msgErrStatus is kept as text, so numbers and times stay unparsed. ParseTest expects submitTime
 * and sendTime to be 14-character strings. The setters accept any value, null included, without
 * checks.
 */
package com.ralsarex.netmsg.server;

public class ReturnMsgBean
{
    /**
     * ParseTest expects the plain decimal counter here, such as "1", unlike AnswerBean's
     * nine-digit seqId.
     */
    private String sequenceId;
    private String msgId;
    private String sendNum;
    private String receiveNum;
    private String submitTime;
    private String sendTime;
    private String msgStatus;
    /**
     * A signed int: ParseTest sends -7 and expects to read -7 back, so negative codes must keep
     * their sign.
     */
    private int msgErrStatus;

    public String getSequenceId()
    {
        return sequenceId;
    }

    public void setSequenceId(String sequenceId)
    {
        this.sequenceId = sequenceId;
    }

    public String getMsgId()
    {
        return msgId;
    }

    public void setMsgId(String msgId)
    {
        this.msgId = msgId;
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

    public String getSubmitTime()
    {
        return submitTime;
    }

    public void setSubmitTime(String submitTime)
    {
        this.submitTime = submitTime;
    }

    public String getSendTime()
    {
        return sendTime;
    }

    public void setSendTime(String sendTime)
    {
        this.sendTime = sendTime;
    }

    public String getMsgStatus()
    {
        return msgStatus;
    }

    public void setMsgStatus(String msgStatus)
    {
        this.msgStatus = msgStatus;
    }

    public int getMsgErrStatus()
    {
        return msgErrStatus;
    }

    public void setMsgErrStatus(int msgErrStatus)
    {
        this.msgErrStatus = msgErrStatus;
    }
}
