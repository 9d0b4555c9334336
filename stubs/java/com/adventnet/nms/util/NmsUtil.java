/*
 * Stand-in for the host product's own NmsUtil, which no registry serves. It holds only the one
 * method the patch tool calls: the protocol of the product's web server, here plain "http".
 */
package com.adventnet.nms.util;

public class NmsUtil
{
    public static String getProtocolName()
    {
        return "http";
    }
}
