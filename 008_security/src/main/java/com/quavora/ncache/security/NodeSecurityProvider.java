/*
 * Authorizes node-level access using the static settings of CacheXMLAuthorizationProvider. On an
 * enterprise license it reloads the security file on every call. It admits everyone while security
 * is off; otherwise the name must be a listed administrator, and that administrator's full entry
 * and password are then authenticated against the configured directory server. Both Initialize
 * overloads and UnInitialize do nothing, and one shared instance is reached through
 * getNodeSecurity.
 */
package com.quavora.ncache.security;

import com.quavora.ncache.licensing.LicenseManager;

import java.util.Map;

public class NodeSecurityProvider implements ICacheSecurityProvider
{
    private CacheADAuthenticationProvider authenticateProvider;
    private CacheXMLAuthorizationProvider authorizeProvider;

    public NodeSecurityProvider()
    {
        authorizeProvider = new CacheXMLAuthorizationProvider();
        authenticateProvider = new CacheADAuthenticationProvider();
    }

    public final void Initialize(boolean enabled, String domainController, String port, Map users)
    {
    }

    public final void Initialize(Object initParam)
    {
    }
    public final void UnInitialize()
    {
    }

    public final boolean Authorize(String userName, String password, String cacheId)
    {
        // Without an enterprise license, no reload happens here, so the answer rests on whatever
        // an earlier load left.
        if (LicenseManager.isEnterprise())
        {
            CacheXMLAuthorizationProvider.LoadSecurity();
        }
        //Indicating Authorization on node level
        if (!CacheXMLAuthorizationProvider.securityEnabled)
        {
            return true;
        }

        try
        {
            boolean isAuthorized = authorizeProvider.AuthorizeNode(userName);
            if (!isAuthorized)
            {
                return false;
            }

            // The name is replaced by the lowercased full administrator entry before the directory
            // check.
            NamePasswordCredential credential = new NamePasswordCredential(CacheXMLAuthorizationProvider.GetUserFullDn(userName), password,CacheXMLAuthorizationProvider.ldapPath,CacheXMLAuthorizationProvider.ldapPort);
            return authenticateProvider.Authenticate(credential);

        }
        catch (Exception ex)
        { return false; }
    }
    private static NodeSecurityProvider provider;
    /**
     * Created on first request. setNodeSecurity replaces it, and setting null makes the next call
     * create a fresh instance.
     */
    public static NodeSecurityProvider getNodeSecurity()
    {
        if (provider == null)
        {
            provider = new NodeSecurityProvider();
        }
        return provider;
    }
    public static void setNodeSecurity(NodeSecurityProvider value)
    {
        provider = value;
    }
}
