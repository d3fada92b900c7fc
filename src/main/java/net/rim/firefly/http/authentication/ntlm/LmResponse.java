/*
 * Computes the 24-byte NTLM LM response to a server's 8-byte nonce. The password, upper-cased and
 * cut or zero-padded to 14 ASCII bytes, gives two DES keys that encrypt the constant "KGS!@#$%"
 * into the 16-byte LM hash; the hash, zero-padded to 21 bytes, gives three DES keys that each
 * encrypt the nonce, and the three results are joined.
 */
package net.rim.firefly.http.authentication.ntlm;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LmResponse
{
    private static final byte[] MAGIC = "KGS!@#$%".getBytes( StandardCharsets.US_ASCII );

    private byte[] _lmResponse;

    public LmResponse( String password, byte[] nonce )
    {
        byte[] oemPassword = new byte[14];
        byte[] upperPassword = password.toUpperCase().getBytes( StandardCharsets.US_ASCII );
        System.arraycopy( upperPassword, 0, oemPassword, 0, Math.min( upperPassword.length, 14 ) );

        byte[] lmHash = new byte[21];
        System.arraycopy( encrypt( oemPassword, 0, MAGIC ), 0, lmHash, 0, 8 );
        System.arraycopy( encrypt( oemPassword, 7, MAGIC ), 0, lmHash, 8, 8 );

        _lmResponse = new byte[24];
        for( int i = 0; i < 3; i++ )
        {
            System.arraycopy( encrypt( lmHash, i * 7, nonce ), 0, _lmResponse, i * 8, 8 );
        }
    }

    public byte[] getLmResponse()
    {
        return _lmResponse;
    }

    /**
     * DES-ECB encrypts the 8-byte data with the key made from the 7 bytes at offset: their 56 bits
     * are spread over 8 bytes, the low bit of each (the parity bit) left free.
     */
    private static byte[] encrypt( byte[] keyBytes, int offset, byte[] data )
    {
        byte[] key = new byte[8];
        int bits = 0;
        int bitCount = 0;
        int k = 0;
        for( int i = offset; i < offset + 7; i++ )
        {
            bits = ( bits << 8 ) | ( keyBytes[i] & 0xff );
            bitCount += 8;
            while( bitCount >= 7 )
            {
                bitCount -= 7;
                key[k++] = (byte)( ( ( bits >>> bitCount ) & 0x7f ) << 1 );
            }
        }

        try
        {
            Cipher des = Cipher.getInstance( "DES/ECB/NoPadding" );
            des.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( key, "DES" ) );
            return des.doFinal( data );
        }
        catch( GeneralSecurityException e )
        {
            throw new IllegalStateException( e );
        }
    }
}
