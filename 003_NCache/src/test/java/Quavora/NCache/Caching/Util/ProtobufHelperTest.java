/*
 * Tests how ProtobufHelper turns protobuf messages into cache objects and back: dependencies into
 * expiration hints, an extensible dependency's serialized data only when it is a dependency, the
 * resync flag, named tags with their types, and query and tag info.
 */
package Quavora.NCache.Caching.Util;

import static org.junit.jupiter.api.Assertions.*;

import Quavora.NCache.Caching.AutoExpiration.AggregateExpirationHint;
import Quavora.NCache.Caching.AutoExpiration.ExpirationHint;
import Quavora.NCache.Caching.AutoExpiration.ExtensibleDependency;
import Quavora.NCache.Caching.AutoExpiration.FixedExpiration;
import Quavora.NCache.Caching.AutoExpiration.IdleExpiration;
import Quavora.NCache.Caching.AutoExpiration.KeyDependency;

import com.google.protobuf.ByteString;
import com.quavora.jvcache.runtime.exceptions.OperationFailedException;
import com.quavora.jvcache.runtime.util.NCDateTime;
import com.quavora.ncache.common.protobuf.DependencyProtocol;
import com.quavora.ncache.common.protobuf.NamedTagInfoProtocol;
import com.quavora.ncache.common.protobuf.QueryInfoProtocol;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import org.junit.jupiter.api.Test;

class ProtobufHelperTest {

    /**
     * Ticks of an NCDateTime built from a fixed tick count, used as the start-after time of the
     * key and file dependencies.
     */
    private static final long START = new NCDateTime(1_000_000_000_000_000L).getTicks();

    @Test
    void dependenciesTravelBothWays() throws Exception {
        // Five dependencies: one key, one file and three database dependencies.
        DependencyProtocol.Dependency dependency = DependencyProtocol.Dependency.newBuilder()
                .addKeyDep(DependencyProtocol.KeyDependency.newBuilder().addKeys("a").addKeys("b").setStartAfter(START))
                .addFileDep(DependencyProtocol.FileDependency.newBuilder().addFilePaths("/tmp/x").setStartAfter(START))
                .addOleDbDep(DependencyProtocol.OleDbDependency.newBuilder().setConnectionString("jdbc:x").setDbCacheKey("k1"))
                .addSql7Dep(DependencyProtocol.Sql7Dependency.newBuilder().setConnectionString("jdbc:y").setDbCacheKey("k2"))
                .addOracleDep(DependencyProtocol.OracleDependency.newBuilder().setConnectionString("jdbc:z").setQuery("select 1").setCommandType(1)
                        .addParam(DependencyProtocol.OracleParam.newBuilder().setKey("p")
                                .setCmdParam(DependencyProtocol.OracleCommandParam.newBuilder().setDbType(2).setValue("5").setDirection(1))))
                .build();
        // An absolute expiration one hour ahead, as ticks.
        long absolute = new NCDateTime(new Date(System.currentTimeMillis() + 3600_000)).getTicks();

        ExpirationHint hint = ProtobufHelper.GetExpirationHintObj(dependency, absolute, 0, false, "");

        ExpirationHint[] hints = ((AggregateExpirationHint) hint).getHints();
        // Six hints: the fixed expiration made from the absolute time comes first, followed by the
        // five dependencies.
        assertEquals(6, hints.length);
        assertTrue(hints[0] instanceof FixedExpiration);
        // Converting back gives a message equal to the input, so the fixed expiration is left out
        // of it and every field survives.
        assertEquals(dependency, ProtobufHelper.GetDependencyObj(hint));
        // With no dependency, no absolute time and an idle time of 10,000,000 ticks the result is
        // a lone IdleExpiration rather than an aggregate.
        assertTrue(ProtobufHelper.GetExpirationHintObj(null, 0, 10_000_000, false, "") instanceof IdleExpiration);
    }

    /** A client's own dependency. */
    static class Flag extends com.quavora.jvcache.runtime.dependencies.ExtensibleDependency {
        String name = "flag";

        @Override
        public boolean hasChanged() {
            return true;
        }
    }

    /** No dependency; it tells when it is read. */
    static class Note implements java.io.Serializable {
        /**
         * Static, so the test can see after the call whether deserialization ever reached this
         * class.
         */
        static boolean read;

        /**
         * Records that the object was deserialized, then reads its fields as usual.
         */
        private void readObject(java.io.ObjectInputStream in) throws Exception {
            in.defaultReadObject();
            read = true;
        }
    }

    /**
     * Java-serializes data and wraps the bytes as the only extensible dependency of the message.
     */
    private static DependencyProtocol.Dependency extensible(Object data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(data);
        }
        return DependencyProtocol.Dependency.newBuilder().addXtDep(DependencyProtocol.ExtensibleDependency.newBuilder().setData(ByteString.copyFrom(bytes.toByteArray()))).build();
    }

    @Test
    void theDataOfAnExtensibleDependencyIsReadOnlyAsADependency() throws Exception {
        // The serialized Flag becomes an ExtensibleDependency whose getHasChanged reports its
        // hasChanged result.
        assertTrue(((ExtensibleDependency) ProtobufHelper.GetExpirationHintObj(extensible(new Flag()), false, "")).getHasChanged());

        // Note is not a dependency: the conversion fails and Note.readObject never runs (655), so
        // the type is refused before the object is built.
        assertThrows(OperationFailedException.class, () -> ProtobufHelper.GetExpirationHintObj(extensible(new Note()), false, ""));
        assertFalse(Note.read);
    }

    @Test
    void resyncMarksTheOnlyDependency() throws Exception {
        // A message with one key dependency and nothing else.
        DependencyProtocol.Dependency dependency = DependencyProtocol.Dependency.newBuilder()
                .addKeyDep(DependencyProtocol.KeyDependency.newBuilder().addKeys("a").setStartAfter(START)).build();

        // With a single dependency the hint is that dependency itself, not an aggregate, and true
        // marks it as needing resync.
        ExpirationHint hint = ProtobufHelper.GetExpirationHintObj(dependency, true, "");

        assertTrue(hint instanceof KeyDependency);
        assertTrue(hint.getNeedsReSync());
        assertFalse(ProtobufHelper.GetExpirationHintObj(dependency, false, "").getNeedsReSync());
    }

    @Test
    void namedTagsOfJavaAndDotNetClientsGetJavaTypes() throws Exception {
        // names, types and vals are parallel lists: "count" has type "System.Int32" and value "5".
        NamedTagInfoProtocol.NamedTagInfo dotNet = NamedTagInfoProtocol.NamedTagInfo.newBuilder().setType("t")
                .addNames("count").addTypes("System.Int32").addVals("5").build();
        HashMap tags = (HashMap) ProtobufHelper.GetHashtableFromNamedTagInfoObjFromDotNet(dotNet).get("named-tags-list");
        // The text "5" comes back as the Integer 5.
        assertEquals(5, tags.get("count"));

        Date when = new Date(1_700_000_000_000L);
        HashMap namedTags = new HashMap();
        namedTags.put("when", when);
        namedTags.put("name", "x");
        HashMap info = new HashMap();
        info.put("type", "t");
        info.put("named-tags-list", namedTags);
        // A Date and a String go into a message and come back equal, with their types kept.
        HashMap back = ProtobufHelper.GetHashtableFromNamedTagInfoObjFromJava(ProtobufHelper.GetNamedTagInfoObj(info, false));
        assertEquals(namedTags, back.get("named-tags-list"));
    }

    @Test
    void queryAndTagInfoTravelBothWays() throws Exception {
        HashMap queryInfo = new HashMap();
        queryInfo.put(3, new ArrayList(Arrays.asList("a", null, 7)));
        QueryInfoProtocol.QueryInfo proto = ProtobufHelper.GetQueryInfoObj(queryInfo);
        // The null survives the round trip, and 7 comes back as the string "7".
        assertEquals(Arrays.asList("a", null, "7"), ProtobufHelper.GetHashtableFromQueryInfoObj(proto).get(3));

        HashMap tagInfo = new HashMap();
        tagInfo.put("type", "t");
        tagInfo.put("tags-list", new ArrayList(Arrays.asList("red", "blue")));
        // A tag type with its list of tags comes back equal.
        assertEquals(tagInfo, ProtobufHelper.GetHashtableFromTagInfoObj(ProtobufHelper.GetTagInfoObj(tagInfo)));
    }
}
