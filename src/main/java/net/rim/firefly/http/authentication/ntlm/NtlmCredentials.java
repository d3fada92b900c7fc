/*
 * Holds the domain, user, host and LM response for NTLM authentication. The second constructor
 * computes the response from the password and nonce through LmResponse and keeps only that result,
 * not the password.
 */
package net.rim.firefly.http.authentication.ntlm;

public class NtlmCredentials
{
    private String _domain;
    private String _user;
    private byte[] _lmResponse;
    private String _host;
    
    public NtlmCredentials( String domain, String user, byte[] lmRespnse, String host )
    {
      _domain = domain;
      _user = user;
      // The array is stored as given and getLmResponse returns that same array, so a caller's
      // later changes to it show through.
      _lmResponse = lmRespnse;
      _host = host;      
    }
    
    public NtlmCredentials( String domain, String user, String password, String host, byte[] nonce )
    {
      _domain = domain;
      _user = user;
      _host = host;        
      LmResponse lmRespnse = new LmResponse( password, nonce );
      _lmResponse = lmRespnse.getLmResponse();
    }    
      
    public String getDomain()
    {
      return _domain;
    }
    
    public String getUser()
    {
      return _user;
    }

    
    public byte[] getLmResponse()
    {
      return _lmResponse;
    }    

    public String getHost()
    {
      return _host;
    } 
    
}
