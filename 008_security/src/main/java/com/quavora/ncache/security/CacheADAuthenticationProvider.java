/*
 * Authenticate opens a JNDI LDAP context with simple authentication as the credential's name. It
 * returns true only when that context opens, and false for an empty password or for any exception.
 */
package com.quavora.ncache.security;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.InitialDirContext;

/**
 * Authenticates a user against the directory (Active Directory or any LDAP server) by a simple
 * bind as the user's full DN.
 */
public class CacheADAuthenticationProvider
{
    public final boolean Authenticate(NamePasswordCredential credential)
    {
        // The empty password is refused before any bind is tried, because LDAP can accept a simple
        // bind with an empty password as an unauthenticated bind.
        if (credential.getPassword().length() == 0)
        {
            return false;
        }
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + credential.getDomainController() + ":" + credential.getLdapPort());
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, credential.getName());
        env.put(Context.SECURITY_CREDENTIALS, credential.getPassword());
        try
        {
            // Opening the context performs the bind, and the context is closed at once because
            // only success matters. A wrong password or an unreachable server both land in the
            // catch and give false.
            new InitialDirContext(env).close();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
