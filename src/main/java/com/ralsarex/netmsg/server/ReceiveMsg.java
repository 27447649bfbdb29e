/*
 * Callbacks for the three kinds of pushed message, each taking one bean.
 */
package com.ralsarex.netmsg.server;

/**
 * 调用方实现的回调，接收网关推送的消息
 */
public interface ReceiveMsg
{
    void getUpMsg(UpMsgBean msgBean);

    void getReturnMsg(ReturnMsgBean returnBean);

    void getAnswer(AnswerBean answerBean);
}
