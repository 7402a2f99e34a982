/*
 * Carries a user name, password bytes, and the directory server and port that an authentication
 * provider checks them against. The name is required, while a null password becomes an empty one
 * and a null server or port leaves that field null.
 */
package com.quavora.ncache.security;

public class NamePasswordCredential
{
    private String name;
    private byte[] password;

    private String _ldapPath;
    private String _ldapPort;

    public NamePasswordCredential(String name, byte[] password,String domainController,String port)
    {
        if (name == null || name.length() == 0)
        {
            throw new IllegalArgumentException("name");
        }

        if (password == null)
        {
            // getBytes and getPassword both use the platform default charset, so text given to the
            // String constructor comes back unchanged.
            password = "".getBytes();
        }

        this.name = name;
        // The caller's array is stored itself, and getPasswordBytes hands back that same array.
        this.password = password;

        if (domainController != null) {_ldapPath = domainController;}
        if (port != null)
        {
            _ldapPort = port;
        }
    }
    public NamePasswordCredential(String name, String password,String domainController,String port)
    {
        if (name == null || name.length() == 0)
        {
            throw new IllegalArgumentException("name");
        }

        if (password == null) { password = ""; }

        this.name = name;
        this.password = password.getBytes();

        if (domainController != null) {_ldapPath = domainController;}
        if (port != null)
        {
            _ldapPort = port;
        }
    }

    public final String getName()
    {
        return name;
    }

    public final byte[] getPasswordBytes()
    {
        return password;
    }
    public final String getPassword()
    {
        return new String(password,0,password.length);
    }

    public final String getDomainController()
    {
        return _ldapPath;
    }
    public final void setDomainController(String value)
    {

        _ldapPath = value;
    }
    /**
     * @return the _ldapPort
     */
    public final String getLdapPort() {
        return _ldapPort;
    }

    /**
     * @param _ldapPort the _ldapPort to set
     */
    public final void setLdapPort(String _ldapPort) {
        this._ldapPort = _ldapPort;
    }
}
