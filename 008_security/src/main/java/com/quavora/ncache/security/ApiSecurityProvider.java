/*
 * Decides whether a client may use a cache. When security is off, every request passes. Otherwise
 * the user name must match the common-name value of one configured user entry, and the full
 * distinguished name rebuilt from that entry is then checked with the password against the
 * directory server through CacheADAuthenticationProvider. Either Initialize overload fills the
 * enabled flag, server, port and entries, and UnInitialize clears them. The entry list and flag
 * are guarded by _syncLock, but the directory check in Authorize runs after the lock is released.
 */
package com.quavora.ncache.security;

import java.util.ArrayList;
import java.util.Map;

public class ApiSecurityProvider implements ICacheSecurityProvider
{
    private CacheADAuthenticationProvider _authenticateProvider;
    private boolean _securityEnabled;
    private String _domainController;
    private String _port;
    /**
     * Holds whole distinguished-name strings taken from the keys of a users map, with each part's
     * name joined to its value by a hyphen, kept without duplicates in insertion order.
     */
    private ArrayList<String> _userId = new ArrayList<String>();

    private Object _syncLock = new Object();

    
    /**
     * Security starts disabled, so Authorize admits every caller until Initialize turns it on.
     */
    public ApiSecurityProvider()
    {
        _authenticateProvider = new CacheADAuthenticationProvider();
        _securityEnabled = false;
    }
    
    /**
     * A null users map keeps the existing entries; entries are only ever added here, so repeated
     * calls accumulate users.
     */
    public final void Initialize(boolean enabled, String domainController, String port, Map users)
    {
        _securityEnabled = enabled;
        _domainController = domainController;
        _port = port;

        if (users == null)
        {
            return;
        }
        GetUsers(users);
    }

    public final void Initialize(Object initParam)
    {
        // An argument that is not a Map is ignored and leaves every setting as it was.
        Map<String,Object> securityProperties = (Map<String, Object>)((initParam instanceof Map) ? initParam : null);
        if (securityProperties == null)
        {
            return;
        }
        if (securityProperties.containsKey("enabled"))
        {
            // parseBoolean yields true only for "true" in any letter case; any other text turns
            // security off.
            _securityEnabled = Boolean.parseBoolean(securityProperties.get("enabled").toString());
        }

        if (securityProperties.containsKey("domain-controller"))
        {
            // A value that is not a String stores null rather than failing.
            _domainController = (String)((securityProperties.get("domain-controller") instanceof String) ? securityProperties.get("domain-controller") : null);
        }

        if (securityProperties.containsKey("port"))
        {
            _port = (String)((securityProperties.get("port") instanceof String) ? securityProperties.get("port") : null);
        }



        if (securityProperties.containsKey("user"))
        {
            GetUsers((Map)((securityProperties.get("user") instanceof Map) ? securityProperties.get("user") : null));
        }
    }

    /**
     * After this, Authorize admits every caller again because the enabled flag is false.
     */
    public final void UnInitialize()
    {
       synchronized (_syncLock)
       {
            _userId.clear();
            _securityEnabled = false;
            _domainController = "";
        }
    }

    private void GetUsers(Map users)
   {
      synchronized (_syncLock)
      {
         // Keys are cast to String, so a key of another type throws ClassCastException.
         for (Object key : users.keySet())
         {
            if(!_userId.contains((String)key))
               _userId.add((String)key);
         }

      }
   }

    /**
     * Entries are lowercased before their cn value is taken, and the caller's name is lowercased
     * and trimmed. For example, the entry "cn-alice,dc-corp" yields "alice" and matches the name "
     * Alice ". A null password or a blank name is refused before any entry is compared.
     */
    public final boolean Authorize(String userName, String password, String cacheId)
    {
        boolean isAuthorized = false;
        synchronized (_syncLock)
        {

        if (!_securityEnabled)
        {
            return true;
        }

         if (userName == null)
        {
            return false;
        }

        if(password == null)
        {
            return false;
        }
        if (userName.trim().length() == 0)
        {
            return false;
        }

        userName = userName.toLowerCase().trim();

        if (_userId != null)
        {
            for (int i=0; i<_userId.size(); i++)
            {
                isAuthorized = parsedAdminUser(_userId.get(i).toString().toLowerCase()).trim().equals(userName);
                if (isAuthorized) break;
            }
            if (!isAuthorized)
            {
                return false;
            }
        }
    }
        // This runs outside the lock, so a slow directory call does not block other callers. The
        // name is looked up again: "cn-alice,dc-corp" becomes "cn=alice,dc=corp".
        NamePasswordCredential credential = new NamePasswordCredential(GetUserFullDn(userName),password,_domainController,_port);
        boolean isAuthentic = _authenticateProvider.Authenticate(credential);

        if (!isAuthentic)
        {
            return false;
        }
        return true;

    }
    /**
     * Splits on commas, then splits each part at its first hyphen, and returns the value of the
     * first part whose name contains "cn". For example, "ou-ops,cn-bob" gives "bob", and "" is
     * returned when no part matches. A part containing "cn" but no hyphen makes splits[1] throw
     * ArrayIndexOutOfBoundsException.
     */
    public String parsedAdminUser(String userName)
    {
        String userNames = "";
        String[] splitUser=userName.split(",");
        String[] splits = new String[splitUser.length];
        for(String str :splitUser)
        {

            splits = str.split("-", 2);
            if(splits[0].toLowerCase().contains("cn"))
            {
                userNames = splits[1].toString();
                break;
            }
        }
        return userNames;
    }

 /**
  * Returns the last matching entry in its original letter case, with the hyphen after each part
  * name turned into "=", or "" when nothing matches.
  */
 public String GetUserFullDn(String userName)
 {
     String userNames = "";
     if (_userId != null)
     {

         for (int i=0; i<_userId.size(); i++)
         {

               if(parsedAdminUser(_userId.get(i).toString().toLowerCase()).trim().equals(userName.toLowerCase().trim()))
                   userNames = _userId.get(i).toString().replaceAll("(^|,)([^,=-]*)-", "$1$2=");
         }
          return userNames;

     }
     else return userNames;
 }

}
