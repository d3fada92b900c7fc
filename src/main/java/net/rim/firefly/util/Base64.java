/*
 * Base64 for authentication tokens, handed on to java.util.Base64. Encoding uses the standard
 * padded alphabet; decoding uses the MIME decoder, which skips characters outside the alphabet,
 * because the text comes from header values read off the network.
 */
package net.rim.firefly.util;

public class Base64
{
    public static String encode( byte[] data )
    {
        return java.util.Base64.getEncoder().encodeToString( data );
    }

    public static byte[] decode( String data )
    {
        return java.util.Base64.getMimeDecoder().decode( data );
    }
}
