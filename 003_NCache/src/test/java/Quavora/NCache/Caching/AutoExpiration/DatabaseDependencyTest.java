/*
 * Checks database-backed expiration against a live PostgreSQL database. Items tied to one row
 * through the OleDb, Sql7 and query dependencies must go once that row changes, while an item on
 * another row stays and a non-JDBC connection string is refused. A watch whose table is dropped
 * must not stop a TTL item from expiring.
 */
package Quavora.NCache.Caching.AutoExpiration;

import static org.junit.jupiter.api.Assertions.*;

import Quavora.NCache.Caching.Cache;
import Quavora.NCache.Caching.Caches;
import Quavora.NCache.Caching.Util.ProtobufHelper;

import com.quavora.jvcache.runtime.dependencies.CommandType;
import com.quavora.jvcache.runtime.dependencies.OracleCmdParamsType;
import com.quavora.jvcache.runtime.exceptions.OperationFailedException;
import com.quavora.jvcache.runtime.util.TimeSpan;
import com.quavora.ncache.common.protobuf.DependencyProtocol;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.LinkedHashMap;
import org.junit.jupiter.api.Test;

/**
 * Needs the PostgreSQL database that .ci/run sets up; the system property jvc.test.db names
 * another JDBC URL.
 */
class DatabaseDependencyTest {

    /**
     * Falls back to the local database when the property is unset.
     */
    private static final String URL = System.getProperty("jvc.test.db", "jdbc:postgresql://127.0.0.1:5432/jvcache?user=jvcache&password=jvcache");

    @Test
    void aChangeToTheWatchedRowRemovesTheItem() throws Exception {
        try (Connection db = DriverManager.getConnection(URL); Statement ddl = db.createStatement()) {
            ddl.execute("DROP TABLE IF EXISTS product");
            ddl.execute("CREATE TABLE product (id INT PRIMARY KEY, price INT)");
            // Two rows, so one can change while the other row's item must survive.
            ddl.execute("INSERT INTO product VALUES (1, 10), (2, 20)");
            // the user's trigger marks the sync row of a changed product
            ddl.execute("CREATE OR REPLACE FUNCTION product_changed() RETURNS trigger AS $$ BEGIN "
                    + "UPDATE jvc_db_sync SET modified = 1 WHERE cache_key = 'product:' || NEW.id; RETURN NEW; END $$ LANGUAGE plpgsql");
            // The trigger runs once per updated row, so an update to product 1 marks only the
            // product:1 sync row.
            ddl.execute("CREATE TRIGGER product_changed AFTER UPDATE ON product FOR EACH ROW EXECUTE FUNCTION product_changed()");

            Cache cache = Caches.local("db");
            try {
                // as a client sends it: the Int32 parameter's value is text
                DependencyProtocol.Dependency query = DependencyProtocol.Dependency.newBuilder().addOracleDep(DependencyProtocol.OracleDependency.newBuilder()
                        .setConnectionString(URL).setQuery("SELECT price FROM product WHERE id = ?").setCommandType(CommandType.Text.getValue())
                        .addParam(DependencyProtocol.OracleParam.newBuilder().setKey("id").setCmdParam(DependencyProtocol.OracleCommandParam.newBuilder()
                                .setDbType(OracleCmdParamsType.Int32.ordinal()).setValue("1").setDirection(1)))).build();
                // The OleDb and Sql7 dependencies both watch product:1 through the sync table.
                Caches.insert(cache, "ole", 10, new OleDbCacheDependency(URL, "product:1"));
                Caches.insert(cache, "sql7", 10, new Sql7CacheDependency(URL, "product:1"));
                Caches.insert(cache, "query", 9, ProtobufHelper.GetExpirationHintObj(query, false, ""));
                // The second insert of query replaces the first, so four items remain, not five,
                // and the replacement must still carry a working watch.
                Caches.insert(cache, "query", 10, ProtobufHelper.GetExpirationHintObj(query, false, ""));
                Caches.insert(cache, "other", 20, new OleDbCacheDependency(URL, "product:2"));
                // The 1.5 s wait lets any early, wrong expiry show up in the count below.
                Thread.sleep(1500);
                assertEquals(4, cache.getCount());

                // Updating product 1 fires the trigger for product:1 and changes the row the query
                // selects, so ole, sql7 and query must all go.
                try (PreparedStatement update = db.prepareStatement("UPDATE product SET price = ? WHERE id = ?")) {
                    update.setInt(1, 11);
                    update.setInt(2, 1);
                    update.executeUpdate();
                }
                // Polls for up to 5 s until only other remains.
                assertTrue(Caches.waitUntil(() -> cache.getCount() == 1, 5000));
                assertEquals(20, cache.Get("other"));

                // A connection string that is not a JDBC URL must make the insert fail with
                // OperationFailedException.
                assertThrows(OperationFailedException.class,
                        () -> Caches.insert(cache, "bad", 1, new OleDbCacheDependency("Provider=SQLOLEDB;Data Source=db", "product:1")));
            } finally {
                cache.dispose();
            }
        }
    }

    @Test
    void aBrokenWatchDoesNotStopExpiry() throws Exception {
        try (Connection db = DriverManager.getConnection(URL); Statement ddl = db.createStatement()) {
            ddl.execute("DROP TABLE IF EXISTS watched");
            ddl.execute("CREATE TABLE watched (id INT)");
            Cache cache = Caches.local("broken");
            try {
                // Watches a query on an empty table; the empty map means the command has no
                // parameters.
                Caches.insert(cache, "watch", 1, new OracleCacheDependency(URL, "SELECT id FROM watched", CommandType.Text, new LinkedHashMap()));
                // 2000 ms in ticks: 2000 * 10,000 = 20,000,000.
                Caches.insert(cache, "ttl", 2, new TTLExpiration(new TimeSpan(2000 * TimeSpan.TicksPerMillisecond)));
                ddl.execute("DROP TABLE watched");
                // After the drop, exactly one item must remain within 5 s, a window that includes
                // the TTL item's 2 s lifetime.
                assertTrue(Caches.waitUntil(() -> cache.getCount() == 1, 5000));
            } finally {
                cache.dispose();
            }
        }
    }
}
