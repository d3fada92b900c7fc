/*
 * The NTLM Type 3 (authenticate) message that answers the challenge, Base64-encoded for the
 * Authorization or Proxy-Authorization header. It carries the domain, user, workstation and the LM
 * response of the given credentials; the NT response and session key are left empty.
 */
package net.rim.firefly.http.authentication.ntlm;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import net.rim.firefly.util.Base64;

public class NTLMType3Token
{
    private static final int HEADER_LENGTH = 64;

    private String _type3Token;

    public NTLMType3Token( NtlmCredentials credentials )
    {
        byte[] domainBytes = credentials.getDomain().getBytes( StandardCharsets.US_ASCII );
        byte[] userBytes = credentials.getUser().getBytes( StandardCharsets.US_ASCII );
        byte[] hostBytes = credentials.getHost().getBytes( StandardCharsets.US_ASCII );
        byte[] lmResponse = credentials.getLmResponse();

        int domainOffset = HEADER_LENGTH;
        int userOffset = domainOffset + domainBytes.length;
        int hostOffset = userOffset + userBytes.length;
        int lmOffset = hostOffset + hostBytes.length;
        int end = lmOffset + lmResponse.length;

        ByteBuffer message = NTLMType1Token.newMessage( end, 3 );
        NTLMType1Token.putSecurityBuffer( message, lmResponse.length, lmOffset );
        NTLMType1Token.putSecurityBuffer( message, 0, end );
        NTLMType1Token.putSecurityBuffer( message, domainBytes.length, domainOffset );
        NTLMType1Token.putSecurityBuffer( message, userBytes.length, userOffset );
        NTLMType1Token.putSecurityBuffer( message, hostBytes.length, hostOffset );
        NTLMType1Token.putSecurityBuffer( message, 0, end );
        message.putInt( NTLMType1Token.NEGOTIATE_OEM | NTLMType1Token.NEGOTIATE_NTLM | NTLMType1Token.NEGOTIATE_ALWAYS_SIGN );
        message.put( domainBytes ).put( userBytes ).put( hostBytes ).put( lmResponse );

        _type3Token = Base64.encode( message.array() );
    }

    public String getType3Token()
    {
        return _type3Token;
    }
}
