/*
 * Builds NTLM Type 1, 2 and 3 tokens and checks their bytes at fixed little-endian offsets. Type 1
 * and Type 3 output is read from the decoded header, and Type 3 is also parsed by jcifs as a
 * second, independent reader. Type 2 input is built by hand to see which challenges NTLMType2Token
 * accepts.
 */
package net.rim.firefly.http.authentication.ntlm;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jcifs.ntlmssp.Type3Message;
import net.rim.firefly.http.HttpProtocolException;
import net.rim.firefly.util.Base64;

import org.junit.Test;

public class NtlmTokensTest
{
    private static ByteBuffer decode( String token )
    {
        return ByteBuffer.wrap( Base64.decode( token ) ).order( ByteOrder.LITTLE_ENDIAN );
    }

    @Test
    public void type1CarriesFlagsAndSuppliedNames()
    {
        // With empty names the message is only the 32-byte header: signature, type 1 at offset 8
        // and flags at 12.
        ByteBuffer empty = decode( new NTLMType1Token( "", "" ).getType1Token() );
        assertEquals( 32, empty.limit() );
        assertEquals( "NTLMSSP\0", new String( empty.array(), 0, 8 ) );
        assertEquals( 1, empty.getInt( 8 ) );
        assertEquals( 0x8206, empty.getInt( 12 ) );

        ByteBuffer named = decode( new NTLMType1Token( "DOM", "HOST" ).getType1Token() );
        // The flags gain 0x3000 over the empty case, the two bits that mark a supplied domain and
        // workstation.
        assertEquals( 0xB206, named.getInt( 12 ) );
        // Each security buffer is length, maximum length and offset; the domain starts at 32,
        // after the header, and the host at 35 = 32 + 3.
        assertEquals( 3, named.getShort( 16 ) );
        assertEquals( 3, named.getShort( 18 ) );
        assertEquals( 32, named.getInt( 20 ) );
        assertEquals( 4, named.getShort( 24 ) );
        assertEquals( 35, named.getInt( 28 ) );
        assertEquals( "DOMHOST", new String( named.array(), 32, 7 ) );
    }

    @Test
    public void type2NeedsAChallengeMessage() throws Exception
    {
        ByteBuffer message = ByteBuffer.allocate( 32 ).order( ByteOrder.LITTLE_ENDIAN );
        // Signature, type 2, an empty target-name buffer, zero flags, then the nonce at offset 24,
        // whose little-endian bytes read 1 to 8.
        message.put( "NTLMSSP\0".getBytes() ).putInt( 2 ).putLong( 0 ).putInt( 0 ).putLong( 0x0807060504030201L );
        assertArrayEquals( new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, new NTLMType2Token( Base64.encode( message.array() ) ).getNonce() );

        // With the type changed to 1, this message joins a bare signature and one more token, and
        // each must throw HttpProtocolException.
        message.putInt( 8, 1 );
        String[] invalid = { Base64.encode( message.array() ), Base64.encode( "NTLMSSP\0".getBytes() ), "bm90IG50bG0gYXQgYWxsLCBidXQgbG9uZyBlbm91Z2ggdG8gcGFzcw==" };
        for( String token : invalid )
        {
            try
            {
                new NTLMType2Token( token );
                fail( token );
            }
            catch( HttpProtocolException e )
            {
            }
        }
    }

    @Test
    public void type3CarriesNamesAndTheLmResponse() throws Exception
    {
        byte[] lm = new byte[24];
        lm[0] = 9;
        String token = new NTLMType3Token( new NtlmCredentials( "DOM", "user", lm, "HOST" ) ).getType3Token();
        ByteBuffer message = decode( token );
        assertEquals( 3, message.getInt( 8 ) );
        // Length and offset of the LM, NT, domain, user, workstation and session-key buffers: DOM
        // at 64, user at 67, HOST at 71, the LM response at 75, and empty buffers at the end, 99.
        int[][] buffers = { { 24, 75 }, { 0, 99 }, { 3, 64 }, { 4, 67 }, { 4, 71 }, { 0, 99 } };
        for( int i = 0; i < buffers.length; i++ )
        {
            assertEquals( buffers[i][0], message.getShort( 12 + 8 * i ) );
            assertEquals( buffers[i][1], message.getInt( 16 + 8 * i ) );
        }
        assertEquals( 0x8202, message.getInt( 60 ) );

        Type3Message parsed = new Type3Message( Base64.decode( token ) );
        assertEquals( "DOM", parsed.getDomain() );
        assertEquals( "user", parsed.getUser() );
        assertEquals( "HOST", parsed.getWorkstation() );
        assertArrayEquals( lm, parsed.getLMResponse() );
    }
}
