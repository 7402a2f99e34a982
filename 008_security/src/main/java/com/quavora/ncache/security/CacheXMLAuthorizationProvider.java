/*
 * Reads the node security file into static fields and answers authorization questions from them.
 * LoadSecurity and isSecurityEnabled find the file through SecurityConfiguration and read the
 * first enabled, ldap and port elements. When enabled is "true", they build securityMap with
 * LoadSecurityXML. That map holds "administrators" (a list of uid texts), "users" (cache id to a
 * uid list) and the raw enabled, ldap and port texts. AuthorizeNode, AuthorizeAPI and
 * GetUserFullDn read securityMap and securityEnabled, so a loader must run before them while
 * security is on. All state is static and shared by every instance without locking.
 */
package com.quavora.ncache.security;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CacheXMLAuthorizationProvider implements IAuthorizationProvider
{
    /**
     * Null until a load runs with security on; each load replaces it with a new map, and a failed
     * read replaces it with an empty one.
     */
    public static HashMap securityMap = null ;
    /**
     * Keeps the value from the last load; a missing file leaves it unchanged.
     */
    public static boolean securityEnabled = false;
    /**
     * Text of the first ldap element, passed on as the domain controller of
     * NamePasswordCredential.
     */
    public static String ldapPath = "";
    public static String ldapPort = "";

    /**
     * Refuses only a null or empty rule name; every other name is allowed.
     */
    public final boolean Authorize(String ruleName)
    {
        if (ruleName == null || ruleName.length() == 0)
        {
           throw new IllegalArgumentException("ruleName");
        }
        return true;
    }
    /**
     * Compares the given name, ignoring case and outer spaces, with the cn value of each
     * administrator entry. These entries use "=", so "cn=bob,ou=ops" admits " BOB". Without an
     * administrators list the answer is false.
     */
    public final boolean AuthorizeNode(String userName)
    {
       boolean isAuthorize=false;
       if(!securityEnabled)
       {
           return true;
       }
       ArrayList users = (ArrayList)securityMap.get("administrators");
       if (users != null)
       {

            for (int i=0; i<users.size(); i++)
            {
                isAuthorize = parsedAdminUser(users.get(i).toString().toLowerCase()).trim().equalsIgnoreCase(userName.trim());
                if (isAuthorize) break;
            }
       }
       return isAuthorize;
    }
    /**
     * Splits on commas and then on every "=", and returns the text after the first "=" of the
     * first part whose name contains "cn". For example, "ou=ops,cn=bob" gives "bob", and "" is
     * returned when no part matches. Letter case is kept, so callers lowercase the entry first.
     */
    public static String parsedAdminUser(String userName)
    {
        String userNames = "";
        String[] splitUser=userName.split(",");
        String[] splits = new String[splitUser.length];
        for(String str :splitUser)
        {

            splits = str.split("=");
            if(splits[0].contains("cn"))
            {
                userNames = splits[1].toString();
                break;
            }
        }
        return userNames;
    }
    /**
     * Scans every administrator without stopping, so the last match wins. It returns that whole
     * entry lowercased, or "" when none matches; NamePasswordCredential rejects "" as a name.
     */
    public static String GetUserFullDn(String userName)
    {
        String userNames = "";
        ArrayList users = (ArrayList)securityMap.get("administrators");
        if (users != null)
        {

            for (int i=0; i<users.size(); i++)
            {

                if(parsedAdminUser(users.get(i).toString().toLowerCase()).trim().equalsIgnoreCase(userName.trim()))
                userNames = users.get(i).toString().toLowerCase();
              }
               return userNames;

        }
        else return userNames;
    }
    /**
     * Checks userId with an exact, case-sensitive comparison against the uid list of the cache,
     * then against the administrators. Only the cache id is lowercased, so "MyCache" looks up the
     * list stored as "mycache".
     */
    public final boolean AuthorizeAPI(String userId, OperationCode context, String cacheId)
    {
        if(!securityEnabled)
        {
            return true;
        }
       HashMap caches = (HashMap)securityMap.get("users");
       ArrayList users = caches == null ? null : (ArrayList)caches.get(cacheId.toLowerCase());
       ArrayList superUsers = (ArrayList)securityMap.get("administrators");

       if(users != null && users.contains(userId))
       {
            return true;
       }
       else if(superUsers != null && superUsers.contains(userId))
       {
           return true;
       }
       return false;
    }
    /**
     * Refreshes the static fields from the security file. Only the first enabled, ldap and port
     * elements count, and enabled is lowercased before parsing.
     */
    public static void LoadSecurity()
    {
        String filePath = null;
        String enabled = null;
        try
            {
                 filePath = SecurityConfiguration.getConfigurationPath();

                 /* Get the document builder */
                 DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                 // Do not resolve external entities
                 dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                 dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                 Document document = null;
                 DocumentBuilder db = dbf.newDocumentBuilder();
                 File file = new File(filePath);
                 // A missing file returns before any field changes, so values from an earlier load
                 // remain.
                 if(!file.exists()) return;
                 document = db.parse(file);

                 enabled = "";
                 NodeList enable = document.getElementsByTagName("enabled");
                 NodeList ldap = document.getElementsByTagName("ldap");
                 NodeList port = document.getElementsByTagName("port");

                 if (enable.getLength() > 0)
                 {
                     Element enableElement = (Element)enable.item(0);
                     // An empty element has no child node, so this throws and the catch block
                     // decides the outcome.
                     enabled = enableElement.getFirstChild().getNodeValue().toLowerCase();
                 }

                 if (ldap.getLength() > 0)
                 {
                     Element ldapElement = (Element)ldap.item(0);
                     ldapPath =ldapElement.getFirstChild().getNodeValue();
                 }
                 if (port.getLength() > 0)
                 {
                     Element portElement = (Element)port.item(0);
                     ldapPort =portElement.getFirstChild().getNodeValue();
                 }
                 // The map is rebuilt only when security is on. When security is off, the old map
                 // stays, but callers check securityEnabled first.
                 securityEnabled = Boolean.parseBoolean(enabled);
                 if (securityEnabled)
                     securityMap = LoadSecurityXML(document);

            }
                catch(Exception e)
                {
            // a security file that cannot be read, or is enabled without its ldap, port or administrators, lets no one in
            securityEnabled = filePath != null && (enabled == null || Boolean.parseBoolean(enabled));
            // Tracing the cases: getConfigurationPath throwing leaves filePath null, so security
            // ends off. A parse error leaves enabled null with filePath set, so security is on. An
            // empty enabled value gives "", so security is off.
            securityMap = new HashMap();
                }

    }
    /**
     * Performs the same load as LoadSecurity and returns the flag it set. A missing file returns
     * false and keeps the earlier state.
     */
    public static boolean isSecurityEnabled()
    {
        String filePath = null;
        String enabled = null;
        try
            {
                 filePath = SecurityConfiguration.getConfigurationPath();

                 /* Get the document builder */
                 DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                 // Do not resolve external entities
                 dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                 dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                 Document document = null;
                 DocumentBuilder db = dbf.newDocumentBuilder();
                 File file = new File(filePath);
                 if(!file.exists()) return false;
                 document = db.parse(file);

                 enabled = "";
                 NodeList enable = document.getElementsByTagName("enabled");
                 NodeList ldap = document.getElementsByTagName("ldap");
                 NodeList port = document.getElementsByTagName("port");

                 if (enable.getLength() > 0)
                 {
                     Element enableElement = (Element)enable.item(0);
                     enabled = enableElement.getFirstChild().getNodeValue().toLowerCase();
                 }

                 if (ldap.getLength() > 0)
                 {
                     Element ldapElement = (Element)ldap.item(0);
                     ldapPath =ldapElement.getFirstChild().getNodeValue();
                 }
                 if (port.getLength() > 0)
                 {
                     Element portElement = (Element)port.item(0);
                     ldapPort =portElement.getFirstChild().getNodeValue();
                 }
                 securityEnabled = Boolean.parseBoolean(enabled);
                 if (securityEnabled)
                     securityMap = LoadSecurityXML(document);

                return securityEnabled;
            }
                catch(Exception e)
                {
                    securityEnabled = filePath != null && (enabled == null || Boolean.parseBoolean(enabled));
                    securityMap = new HashMap();
                    return securityEnabled;
                }

    }
    /**
     * Rebuilds the map whatever the enabled flag says and leaves the flag, ldapPath and ldapPort
     * alone. Any failure, including a missing element, returns null and keeps the previous
     * securityMap.
     */
    public static HashMap getSecurityMap()
    {
        try
            {

                 String filePath = SecurityConfiguration.getConfigurationPath();

                 /* Get the document builder */
                 DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                 // Do not resolve external entities
                 dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                 dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                 Document document = null;
                 DocumentBuilder db = dbf.newDocumentBuilder();
                 File file = new File(filePath);
                 if(!file.exists()) return null;
                 document = db.parse(file);

                 securityMap = LoadSecurityXML(document);
                 return securityMap;
            }
                catch(Exception e)
                {
                    return null;
                }

    }
    private static HashMap LoadSecurityXML(Document document)
    {
        /**
        * Map containing SecurityManager data
        * 1. Enabled : Entry for Enabled (boolean)
        * 2. Administrators : Entry of super users
        *               administrators[] = {username}
        * 3. Users : Entry for users categorized by cache
        *               users = HashMap
        *                 cacheId, uid
        */
        HashMap cacheSecurity = new HashMap();

        /**
         * Section containing conf details for Administrators
         */
        NodeList nodeSec = document.getElementsByTagName("administrators");

        /**
         * Section containing conf details for per-cache users
         */
        NodeList apiSec = document.getElementsByTagName("users");

        /**
         * Section containing conf details for Security enabling
         */
        NodeList enabled = document.getElementsByTagName("enabled");

        /** Section containing conf details for the LDAP path **/
        NodeList ldap   = document.getElementsByTagName("ldap");

        /** Section containing conf details for the LDAP port **/
        NodeList port   = document.getElementsByTagName("port");

        /**
         * Value of xml tag enabled at index 0
         */
        Element enableElement = (Element)enabled.item(0);

        /**
        * Value of xml tag ldap at index 0
        */
       Element ldapElement = (Element)ldap.item(0);

       /**
        * Value of xml tag port at index 0
       */
      Element portElement = (Element)port.item(0);

        /**
         * ArrayList containing super user names
         */
        ArrayList cacheAdministrators = LoadNCacheAdministrators(nodeSec.item(0));

        /**
         * HashMap containing user names for API authorization categorized by cache
         */
        HashMap  cacheUsers = LoadNCacheUsers(apiSec.item(0));

        // A missing administrators section has already failed inside LoadNCacheAdministrators. A
        // missing users section stores null here, which AuthorizeAPI treats as no per-cache users.
        cacheSecurity.put("administrators", cacheAdministrators);
        cacheSecurity.put("users",cacheUsers);
        // Raw texts are stored untrimmed. The loaders take ldap and port from their own fields,
        // not from these entries.
        cacheSecurity.put("enabled", enableElement.getFirstChild().getNodeValue());
        cacheSecurity.put("ldap", ldapElement.getFirstChild().getNodeValue());
        cacheSecurity.put("port",portElement.getFirstChild().getNodeValue());

        return cacheSecurity;
    }

    /**
     * Reads administrators and their credentials
     */
    private static ArrayList LoadNCacheAdministrators(Node node)
    {
        /**
         * Sub section containing data for each administrator
         */
        NodeList uidList = ((Element)node).getElementsByTagName("uid");

        if(uidList == null) return null;

        /**
         * ArrayList containing names for all the administrator of cache
         */
        ArrayList uids = new ArrayList();

        if(uidList != null && uidList.getLength() > 0)
        {
            for(int usersItem = 0; usersItem < uidList.getLength(); usersItem++)
            {

                Node userNode = uidList.item(usersItem);

                if (userNode.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element userElement = (Element)userNode;
                    // getElementsByTagName searches all descendants, so uid elements nested at any
                    // depth are collected. An empty uid element has no first child and throws.
                    uids.add(userElement.getFirstChild().getNodeValue());
                }
            }
        }
        return uids;
    }

    /**
     * Cache elements without an id attribute are skipped. Two ids that differ only in letter case
     * map to one key, and the later list replaces the earlier.
     */
    private static HashMap LoadNCacheUsers(Node node)
    {
       if(node == null) return null;
        NodeList uidList = ((Element)node).getElementsByTagName("cache");
        HashMap caches = new HashMap();
        if(uidList != null && uidList.getLength() > 0)
        {
            for(int usersItem = 0; usersItem < uidList.getLength(); usersItem++)
            {

                Node curNode = uidList.item(usersItem);

                if (curNode.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element cacheId = (Element)curNode;
                    if(cacheId.hasAttribute("id"))
                    {
                        String cacheName = cacheId.getAttribute("id").toLowerCase();
                        ArrayList cacheData = LoadUsers(cacheId);
                        caches.put(cacheName,cacheData);
                    }
                }
            }
        }
        return caches;
    }


    /**
     * Collects the text of each uid element anywhere under this cache element, in document order.
     */
    private static ArrayList LoadUsers(Element credentials){
        NodeList uidList = credentials.getElementsByTagName("uid");
        ArrayList uids = new ArrayList();
        if(uidList != null && uidList.getLength() > 0)
        {
            for(int usersItem = 0; usersItem < uidList.getLength(); usersItem++)
            {

                Node userNode = uidList.item(usersItem);

                if (userNode.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element userElement = (Element)userNode;
                    uids.add(userElement.getFirstChild().getNodeValue());
                }
            }
        }
        return uids;
    }

}
