package com.ralsarex.netmsg.server;

/**
 * 消息头 {消息类型, 消息长度, 头类型}，长度由组包时填写
 */
public class Constants
{
    /** 网关推送的上行消息 */
    public static final short[] NET_HEAD_UP = { 1, 0, 5 };

    /** 客户端对上行消息和状态报告的应答 */
    public static final short[] NET_HEAD_UP_RSP = { 1, 0, 6 };

    /** 网关推送的状态报告 */
    public static final short[] NET_HEAD_MSGRETURN_RSQ = { 1, 0, 7 };
}
