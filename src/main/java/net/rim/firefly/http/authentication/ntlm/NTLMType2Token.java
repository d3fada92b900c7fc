/*
 * The NTLM Type 2 (challenge) message a server sends back, given as the Base64 text after the
 * scheme name. Only the 8-byte nonce at offset 24 is used.
 */
package net.rim.firefly.http.authentication.ntlm;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import net.rim.firefly.http.HttpProtocolException;
import net.rim.firefly.util.Base64;

public class NTLMType2Token
{
    private static final int MINIMUM_LENGTH = 32;
    private static final int NONCE_OFFSET = 24;
    private static final int NONCE_LENGTH = 8;

    private byte[] _nonce;

    public NTLMType2Token( String token ) throws HttpProtocolException
    {
        byte[] message = Base64.decode( token );
        byte[] signature = NTLMType1Token.SIGNATURE;

        if( message.length < MINIMUM_LENGTH
                || !Arrays.equals( signature, Arrays.copyOf( message, signature.length ) )
                || ByteBuffer.wrap( message ).order( ByteOrder.LITTLE_ENDIAN ).getInt( signature.length ) != 2 )
        {
            throw new HttpProtocolException( "NTLM type2 token is invalid" );
        }

        _nonce = Arrays.copyOfRange( message, NONCE_OFFSET, NONCE_OFFSET + NONCE_LENGTH );
    }

    public byte[] getNonce()
    {
        return _nonce;
    }
}
