/*
 * Keeps the address, credentials and callback for one gateway session, plus the socket in use.
 * start and reconnect both go through login, which opens a new socket and hands it with the
 * credentials to a new Parse's msgRequest. start then launches another Parse with start. A refused
 * login makes start close the socket and return false, while reconnect throws IOException. socket
 * and isStoped are volatile, so a value stop writes on one thread is seen by other threads.
 */
package com.ralsarex.netmsg;

import com.ralsarex.netmsg.server.Parse;
import com.ralsarex.netmsg.server.ReceiveMsg;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 短信网关客户端：登录网关并启动读取线程，断线后由读取线程重新连接
 */
public class NetMsgclient
{
    public volatile Socket socket;
    public ReceiveMsg receiveMsg;
    public volatile boolean isStoped = false;

    private String ipAddress;
    private int port;
    private String username;
    private String password;

    public NetMsgclient(String ipAddress, int port, String username, String password, ReceiveMsg receiveMsg)
    {
        this.ipAddress = ipAddress;
        this.port = port;
        this.username = username;
        this.password = password;
        this.receiveMsg = receiveMsg;
    }

    /**
     * 连接并登录，成功后启动读取线程；登录被拒绝时关闭连接并返回false
     */
    public boolean start() throws IOException
    {
        if (!login())
        {
            finalClose();
            return false;
        }
        new Parse(this).start();
        return true;
    }

    /**
     * 断线后由读取线程调用：重新连接并登录，登录被拒绝时抛出IOException
     */
    public NetMsgclient reconnect() throws IOException
    {
        if (!login())
        {
            throw new IOException("login refused");
        }
        return this;
    }

    private boolean login() throws IOException
    {
        // Each login replaces the socket field, so finalClose and stop act on the latest
        // connection.
        socket = new Socket();
        // A connect that takes longer than 10000 ms throws SocketTimeoutException, which reaches
        // the caller as an IOException.
        socket.connect(new InetSocketAddress(ipAddress, port), 10000);
        return new Parse(this).msgRequest(username, password, socket);
    }

    /**
     * Close errors are swallowed, so calling stop on a socket that is already closed is harmless.
     */
    public void finalClose()
    {
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
        }
    }

    /**
     * 停止客户端：关闭连接，读取线程不再重连
     */
    public void stop()
    {
        isStoped = true;
        finalClose();
    }
}
