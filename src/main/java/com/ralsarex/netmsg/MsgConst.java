package com.ralsarex.netmsg;

/**
 * 消息头 {消息类型, 消息长度, 头类型}，长度由组包时填写
 */
public class MsgConst
{
    /** 登录请求 */
    public static final short[] NET_HEAD_REQ = { 1, 0, 1 };

    /** 网关对提交消息的应答 */
    public static final short[] NET_HEAD_BODY_RSP = { 1, 0, 4 };
}
