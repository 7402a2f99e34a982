/*
 * Starts an in-memory LDAP directory with three users, then a server with a cache secure bound to
 * that directory and listing two of those users, plus a cache open that has no such entry. Each
 * check sends INITIALIZE over a fresh connection and compares the response type or the exception
 * message. The directory and the server start once in BeforeAll and are shared by both tests, and
 * the directory is shut down in AfterAll.
 */
package Quavora.NCache.SocketServer;

import static org.junit.jupiter.api.Assertions.*;

import Quavora.NCache.Common.EncryptionUtil;

import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.InitializeCommandProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.google.protobuf.ByteString;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CacheSecurityTest {

    private static InMemoryDirectoryServer directory;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the system choose a free port, which getListenPort reads back when the cache
        // config is written.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        directory = new InMemoryDirectoryServer(config);
        // Parent entries are added before the entries below them, so the base comes first and the
        // R-D unit comes before the user inside it.
        directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        directory.add("dn: cn=Mary,dc=example,dc=com", "objectClass: person", "cn: Mary", "sn: Jones", "userPassword: marypw");
        directory.add("dn: cn=John,dc=example,dc=com", "objectClass: person", "cn: John", "sn: Smith", "userPassword: johnpw");
        directory.add("dn: ou=R-D,dc=example,dc=com", "objectClass: organizationalUnit", "ou: R-D");
        directory.add("dn: cn=Anne-Marie,ou=R-D,dc=example,dc=com", "objectClass: person", "cn: Anne-Marie", "sn: Roe", "userPassword: annepw");
        directory.startListening();
        Path home = Service.install(Service.ENTERPRISE);
        Files.createDirectories(home.resolve("config"));
        // Users are written with hyphens in place of '=' in the form the config file uses; the
        // second user also has hyphens in its name and unit, which
        // aUserWithHyphensInNameAndUnitGetsIn checks. The third directory user is left out on
        // purpose.
        Files.writeString(home.resolve("config/jvc-cache.conf"), "<caches><cache id=\"secure\" enabled=\"true\" domain-controller=\"127.0.0.1\" port=\""
                + directory.getListenPort() + "\"><user>cn-Mary,dc-example,dc-com</user><user>cn-Anne-Marie,ou-R-D,dc-example,dc-com</user></cache></caches>");
        // Service.start returns the client port that every connection in this class uses.
        port = Service.start(home, "cache.secure=" + Service.local("secure"), "cache.open=" + Service.local("open"));
    }

    @AfterAll
    static void stop() {
        directory.shutDown(true);
    }

    private static ResponseProtocol.Response connect(String cacheId, String user, String password) throws Exception {
        // The client id joins cache, user and password, so each call registers as a distinct
        // client.
        InitializeCommandProtocol.InitializeCommand.Builder init = InitializeCommandProtocol.InitializeCommand.newBuilder().setCacheId(cacheId).setClientId(cacheId + user + password);
        // Credentials are encrypted with EncryptionUtil and sent only when a user is given; with a
        // null user the request carries none.
        if (user != null) {
            init.setUserId(ByteString.copyFrom(EncryptionUtil.Encrypt(user))).setPassword(ByteString.copyFrom(EncryptionUtil.Encrypt(password)));
        }
        try (TestClient client = new TestClient(port)) {
            return client.call(CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.INITIALIZE).setInitCommand(init));
        }
    }

    @Test
    void onlyTheCachesUsersGetIn() throws Exception {
        // A listed user with the right password gets in, and a wrong password gives the permission
        // message. A directory user who is not listed is refused, as is a request with no
        // credentials on secure, while open accepts a request with no credentials.
        assertEquals(ResponseProtocol.Response.Type.INITIALIZE, connect("secure", "Mary", "marypw").getResponseType());
        assertEquals("You do not have permissions to perform the operation on cache secure", connect("secure", "Mary", "wrong").getException().getMessage());
        assertEquals(ResponseProtocol.Response.Type.EXCEPTION, connect("secure", "John", "johnpw").getResponseType());
        assertEquals(ResponseProtocol.Response.Type.EXCEPTION, connect("secure", null, null).getResponseType());
        assertEquals(ResponseProtocol.Response.Type.INITIALIZE, connect("open", null, null).getResponseType());
    }

    @Test
    void aUserWithHyphensInNameAndUnitGetsIn() throws Exception {
        assertEquals(ResponseProtocol.Response.Type.INITIALIZE, connect("secure", "Anne-Marie", "annepw").getResponseType());
    }
}
