package net.rim.firefly.http.authentication.basic;

import net.rim.firefly.util.Base64;

public class BasicCredentials
{
    private static final String BASIC = "Basic";
    private static final String COLON = ":";
    private static final String EMPTY = "";
    /**
     * SLASH is the single backslash written into tokens. SLASH_REGEX is the same character escaped
     * for String.split, which takes a regular expression.
     */
    private static final String SLASH = "\\";
    private static final String SLASH_REGEX = "\\\\";
    
    private String _domain;
    private String _username;
    private String _password;
    
    public BasicCredentials( String domain, String username, String password )
    {
        _domain = domain;
        _username = username;
        _password = password;
    }  
    
    /**
     * Skips as many leading characters as "Basic" has, trims the rest, decodes it and splits it.
     * Example: decoded "corp\jo:a:b" gives domain "corp", user "jo" and password "a:b", because
     * both splits use a limit of 2. If the token is null, too short, or its decoded text has no
     * colon, every field stays null.
     */
    public BasicCredentials( String token )
    {
        if ( (token != null) && (token.length() > BASIC.length()) )
        {
            //                    "            Basic   xyz=       " <-- Example token.
            String encUsernamePassword = token.substring( BASIC.length() ).trim();
            String decUsernamePassword = new String( Base64.decode( encUsernamePassword ) );
            String[] usernamePassword = decUsernamePassword.split( COLON, 2 );
            
            if ( usernamePassword.length == 2 )
            {
                String username = usernamePassword[0].trim();
                String password = usernamePassword[1].trim();
                
                String[] domainUsername = username.split( SLASH_REGEX, 2 );
                
                // With no backslash the whole name is the user and the domain stays null.
                if ( domainUsername.length == 1 )
                {
                    _username = domainUsername[0].trim();
                }
                else if ( domainUsername.length > 1 )
                {
                    _domain = domainUsername[0].trim();
                    _username = domainUsername[1].trim();
                }            
                
                _password = password;
            }        
        }    
    }
    
    public String getToken()
    {
        StringBuffer sTokenBuffer = new StringBuffer();
        
        // A null or empty domain is left out, so no leading backslash is written. A null user or
        // password becomes an empty string; for example, user "jo" with a null password gives
        // "jo:" before encoding.
        if ( (_domain != null) && (_domain.length() > 0) )
        {
            sTokenBuffer.append( _domain );
            sTokenBuffer.append( SLASH );
        }
        
        sTokenBuffer.append( (_username == null) ? EMPTY : _username );
        sTokenBuffer.append( COLON );
        sTokenBuffer.append( (_password == null) ? EMPTY : _password );
        
        String sToken = sTokenBuffer.toString();        
        // getBytes uses the platform default charset, as does the String built from the decoded
        // bytes in the parsing constructor.
        return BASIC + " " + Base64.encode( sToken.getBytes() );
    }
    
    public String getDomain()
    {
        return _domain;
    }
    
    public String getUsername()
    {
        return _username;
    }
    
    public String getPassword()
    {
        return _password;
    }

}
