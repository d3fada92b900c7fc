/*
 * The NTLM Type 1 (negotiate) message that opens the exchange, Base64-encoded for the
 * Authorization or Proxy-Authorization header. It names the OEM character set, asks for the
 * target name and NTLM authentication, and carries the domain and workstation when given.
 */
package net.rim.firefly.http.authentication.ntlm;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import net.rim.firefly.util.Base64;

public class NTLMType1Token
{
    static final byte[] SIGNATURE = "NTLMSSP\0".getBytes( StandardCharsets.US_ASCII );

    static final int NEGOTIATE_OEM = 0x00000002;
    static final int REQUEST_TARGET = 0x00000004;
    static final int NEGOTIATE_NTLM = 0x00000200;
    static final int NEGOTIATE_DOMAIN_SUPPLIED = 0x00001000;
    static final int NEGOTIATE_WORKSTATION_SUPPLIED = 0x00002000;
    static final int NEGOTIATE_ALWAYS_SIGN = 0x00008000;

    private static final int HEADER_LENGTH = 32;

    private String _type1Token;

    public NTLMType1Token( String domain, String host )
    {
        byte[] domainBytes = domain.getBytes( StandardCharsets.US_ASCII );
        byte[] hostBytes = host.getBytes( StandardCharsets.US_ASCII );

        int flags = NEGOTIATE_OEM | REQUEST_TARGET | NEGOTIATE_NTLM | NEGOTIATE_ALWAYS_SIGN;
        if( domainBytes.length > 0 )
        {
            flags |= NEGOTIATE_DOMAIN_SUPPLIED;
        }
        if( hostBytes.length > 0 )
        {
            flags |= NEGOTIATE_WORKSTATION_SUPPLIED;
        }

        ByteBuffer message = newMessage( HEADER_LENGTH + domainBytes.length + hostBytes.length, 1 );
        message.putInt( flags );
        putSecurityBuffer( message, domainBytes.length, HEADER_LENGTH );
        putSecurityBuffer( message, hostBytes.length, HEADER_LENGTH + domainBytes.length );
        message.put( domainBytes ).put( hostBytes );

        _type1Token = Base64.encode( message.array() );
    }

    public String getType1Token()
    {
        return _type1Token;
    }

    /**
     * A little-endian buffer of the given size holding the signature and the message type.
     */
    static ByteBuffer newMessage( int length, int type )
    {
        ByteBuffer message = ByteBuffer.allocate( length ).order( ByteOrder.LITTLE_ENDIAN );
        message.put( SIGNATURE ).putInt( type );
        return message;
    }

    /**
     * A security buffer: 2-byte length, 2-byte maximum length (the same) and 4-byte offset.
     */
    static void putSecurityBuffer( ByteBuffer message, int length, int offset )
    {
        message.putShort( (short)length ).putShort( (short)length ).putInt( offset );
    }
}
