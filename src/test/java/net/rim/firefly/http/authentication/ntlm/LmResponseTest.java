/*
 * Feeds LmResponse the password SecREt01 and the 8-byte nonce 0123456789abcdef, and compares the
 * 24-byte response with a fixed hex vector.
 */
package net.rim.firefly.http.authentication.ntlm;

import static org.junit.Assert.assertEquals;

import java.util.HexFormat;

import org.junit.Test;

public class LmResponseTest
{
    @Test
    public void matchesThePublishedVector()
    {
        byte[] nonce = HexFormat.of().parseHex( "0123456789abcdef" );
        byte[] response = new LmResponse( "SecREt01", nonce ).getLmResponse();
        assertEquals( "c337cd5cbd44fc9782a667af6d427c6de67c20c2d3e77c56", HexFormat.of().formatHex( response ) );
    }
}
