/*
 * Returns the 16-byte MD5 digest of a string's bytes in the platform default charset, rethrowing a
 * missing algorithm as IllegalStateException.
 */
package com.ralsarex.netmsg;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NetMd5
{
    /**
     * 返回字符串的16字节MD5摘要
     */
    public static byte[] GetByteMD5(String str)
    {
        try
        {
            return MessageDigest.getInstance("MD5").digest(str.getBytes());
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
