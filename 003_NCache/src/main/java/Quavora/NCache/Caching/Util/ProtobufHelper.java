/*
 * Converts cache metadata between the protobuf messages used on the wire and the cache's own
 * objects: query attributes, plain tags, named tags and expiration or dependency hints. Each kind
 * has a pair of static methods, one building a message from a HashMap or hint and one rebuilding
 * the map or hint from a message. The maps use fixed keys ("type", "tags-list", "named-tags-list",
 * or a handle id) that both directions must agree on. The string "NCNULL" stands for a null entry
 * in attribute and tag lists, and dates travel as tick counts produced by NCDateTime. Expiration
 * hints are combined into an AggregateExpirationHint when there is more than one and flattened
 * again when encoded.
 */
package Quavora.NCache.Caching.Util;

import Quavora.NCache.Caching.AutoExpiration.AggregateExpirationHint;
import Quavora.NCache.Caching.AutoExpiration.ExpirationHint;
import Quavora.NCache.Caching.AutoExpiration.ExtensibleDependency;
import Quavora.NCache.Caching.AutoExpiration.FileDependency;
import Quavora.NCache.Caching.AutoExpiration.FixedExpiration;
import Quavora.NCache.Caching.AutoExpiration.IdleExpiration;
import Quavora.NCache.Caching.AutoExpiration.KeyDependency;
import Quavora.NCache.Caching.AutoExpiration.OleDbCacheDependency;
import Quavora.NCache.Caching.AutoExpiration.OracleCacheDependency;
import Quavora.NCache.Caching.AutoExpiration.OracleCommandParams;
import Quavora.NCache.Caching.AutoExpiration.Sql7CacheDependency;
import Quavora.NCache.Caching.AutoExpiration.SqlYukonCacheDependency;
import Quavora.NCache.Common.Configuration.ConfigurationBuilder;
import Quavora.NCache.Common.Util.JavaClrTypeMapping;

import com.quavora.jvcache.runtime.dependencies.CommandType;
import com.quavora.jvcache.runtime.dependencies.OracleCmdParamsType;
import com.quavora.jvcache.runtime.exceptions.ArgumentException;
import com.quavora.jvcache.runtime.exceptions.OperationFailedException;
import com.quavora.jvcache.runtime.util.HelperFxn;
import com.quavora.jvcache.runtime.util.NCDateTime;
import com.quavora.jvcache.runtime.util.TimeSpan;
import com.quavora.ncache.common.protobuf.DependencyProtocol;
import com.quavora.ncache.common.protobuf.NamedTagInfoProtocol;
import com.quavora.ncache.common.protobuf.QueryInfoProtocol;
import com.quavora.ncache.common.protobuf.TagInfoProtocol;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

public final class ProtobufHelper {

    /**
     * The data of an extensible dependency holds the client's dependency object, its fields of
     * primitives, java.lang values and enums; no other class is read from it.
     */
    private static final ObjectInputFilter EXTENSIBLE_DEPENDENCY_FILTER = info -> {
        // Arrays are unwrapped to their innermost component type so that, for example, a
        // String[][] is judged as String. The stream passes a null class for checks that are only
        // about depth, references or array length; those are allowed.
        Class type = info.serialClass();
        while (type != null && type.isArray()) {
            type = type.getComponentType();
        }
        return type == null || type.isPrimitive() || type.isEnum() || type.getPackageName().equals("java.lang")
                || com.quavora.jvcache.runtime.dependencies.ExtensibleDependency.class.isAssignableFrom(type)
                ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
    };

    /**
     * Returns a one-entry map from the query's handle id to its attribute list, in wire order,
     * with each "NCNULL" marker turned back into null. Returns null for a null message.
     */
    public static HashMap GetHashtableFromQueryInfoObj(com.quavora.ncache.common.protobuf.QueryInfoProtocol.QueryInfo queryInfo) {

        HashMap queryInfoTable = new HashMap();

        if (queryInfo == null) {
            return null;
        }

        // Copy of the wire attributes, index for index, so entries can be replaced without
        // touching the protobuf list.
        ArrayList queryInfoCopy = new ArrayList();

        for (int i = 0; i < queryInfo.getAttributesCount(); i++) {
            queryInfoCopy.add(i, queryInfo.getAttributesList().get(i));
        }

        int nullIndex = 0;
        String[] queryAttribValues = new String[queryInfo.getAttributesList().size()];
        queryInfo.getAttributesList().toArray(queryAttribValues);
        // For ["a","NCNULL","b"], the null is inserted at index 1, pushing "NCNULL" to index 2,
        // and the remove drops it, giving ["a",null,"b"]. The list length stays unchanged, so
        // nullIndex keeps matching queryAttribValues.
        for (String attrib : queryAttribValues) {

            if (attrib.equals("NCNULL")) {
                queryInfoCopy.add(nullIndex, null);
                queryInfoCopy.remove(nullIndex+1);
            }
            nullIndex++;
        }

        ArrayList attributes = new ArrayList();
        for (Object attrib : queryInfoCopy) {
            attributes.add((String) attrib);
        }

        queryInfoTable.put(queryInfo.getHandleId(), attributes);

        return queryInfoTable;
    }

    /**
     * Inverse of GetHashtableFromQueryInfoObj: expects Integer handle ids as keys and ArrayLists
     * as values. Null entries become "NCNULL", dates become tick counts, and anything else becomes
     * its toString text.
     */
    public static QueryInfoProtocol.QueryInfo GetQueryInfoObj(HashMap queryInfoDic) {

        if (queryInfoDic == null) {
            return null;
        }

        if (queryInfoDic.isEmpty()) {
            return null;
        }

        // extracting value of attributes
        QueryInfoProtocol.QueryInfo.Builder queryInfo = QueryInfoProtocol.QueryInfo.newBuilder();

        Iterator queryInfoEnum = queryInfoDic.entrySet().iterator();

        // Every entry overwrites the handle id, so with several entries the message carries the
        // last id iterated, while the attributes of all entries are appended in iteration order.
        while (queryInfoEnum.hasNext()) {
            Map.Entry pair = (Map.Entry) queryInfoEnum.next();

            queryInfo.setHandleId((Integer) pair.getKey());

            Iterator valuesEnum = ((ArrayList) pair.getValue()).iterator();
            while (valuesEnum.hasNext()) {

                String value = null;
                Object current = valuesEnum.next();

                if (current != null) {
                    if (current instanceof Date) {
                        try {
                            // If NCDateTime rejects the date, the exception is swallowed and value
                            // stays null.
                            value = Long.toString(new NCDateTime((Date) current).getTicks());
                        } catch (ArgumentException argumentException) {
                        }
                    } else {
                        value = current.toString();
                    }
                } else {
                    value = "NCNULL";
                }
                queryInfo.addAttributes(value);

            }
        }

        return queryInfo.build();
    }

    /**
     * Builds {"type": type, "tags-list": tags}, replacing every "NCNULL" tag with null, so it
     * mirrors GetTagInfoObj.
     */
    public static HashMap GetHashtableFromTagInfoObj(com.quavora.ncache.common.protobuf.TagInfoProtocol.TagInfo tagInfo) {
        HashMap tagInfoTable = new HashMap();

        if (tagInfo == null) {
            return null;
        }

        tagInfoTable.put("type", tagInfo.getType());
        // A copy is needed because the protobuf list cannot be modified in place by replaceAll.
        ArrayList tags = new ArrayList(tagInfo.getTagsList());
        Collections.replaceAll(tags, "NCNULL", null);
        tagInfoTable.put("tags-list", tags);

        return tagInfoTable;
    }

    /**
     * Reads the "type" String and the "tags-list" ArrayList. Each null tag is written as "NCNULL"
     * and every other tag as its toString text. Returns null for a null or empty map.
     */
    public static TagInfoProtocol.TagInfo GetTagInfoObj(HashMap tagInfoDic) {
        if (tagInfoDic == null) {
            return null;
        }

        if (tagInfoDic.isEmpty()) {
            return null;
        }

        com.quavora.ncache.common.protobuf.TagInfoProtocol.TagInfo.Builder build = com.quavora.ncache.common.protobuf.TagInfoProtocol.TagInfo.newBuilder();
        build.setType((String) tagInfoDic.get("type"));

        Iterator tagsEnum = ((ArrayList) tagInfoDic.get("tags-list")).iterator();

        while (tagsEnum.hasNext()) {
            Object obj = tagsEnum.next();
            if (obj != null) {
                build.addTags(obj.toString());
            } else {
                build.addTags("NCNULL");
            }
        }

        return build.build();
    }

    /**
     * Writes three parallel lists, names, types and vals, one position per entry of the
     * "named-tags-list" map. The reader relies on the same index in each list describing one tag.
     */
    public static com.quavora.ncache.common.protobuf.NamedTagInfoProtocol.NamedTagInfo GetNamedTagInfoObj(HashMap namedTagInfoDic, boolean isDotNetClient) throws ArgumentException {
        // extracting tag info.
        com.quavora.ncache.common.protobuf.NamedTagInfoProtocol.NamedTagInfo.Builder build = com.quavora.ncache.common.protobuf.NamedTagInfoProtocol.NamedTagInfo.newBuilder();

        build.setType((String) namedTagInfoDic.get("type"));

        HashMap hash = (HashMap) namedTagInfoDic.get("named-tags-list");

        Iterator ide = hash.entrySet().iterator();

        while (ide.hasNext()) {
            Map.Entry entry = (Map.Entry) ide.next();

            build.addNames(entry.getKey().toString());

            // The Java class name is sent so the reader can rebuild the value with Class.forName.
            build.addTypes(entry.getValue().getClass().getName());
            // Only an exact Date class is sent as ticks; a Date subclass fails this equality check
            // and is sent as its toString text.
            if (entry.getValue().getClass() == Date.class) {
                build.addVals(Long.toString(new NCDateTime((Date) entry.getValue()).getTicks()));
            } else {
                build.addVals(entry.getValue().toString());
            }
        }

        return build.build();
    }

    /**
     * Rewrites each CLR type name in the types list to its Java class name via JavaClrTypeMapping
     * before decoding, since the shared decoder loads the types with Class.forName.
     */
    public static HashMap GetHashtableFromNamedTagInfoObjFromDotNet(com.quavora.ncache.common.protobuf.NamedTagInfoProtocol.NamedTagInfo tagInfo) throws ClassNotFoundException {
        if (tagInfo == null) {
            return null;
        }

        NamedTagInfoProtocol.NamedTagInfo.Builder tag = tagInfo.toBuilder();
        for (int i = 0; i < tagInfo.getTypesCount(); i++) {
            tag.setTypes(i, JavaClrTypeMapping.ClrToJava(tagInfo.getTypesList().get(i)));
        }
        return GetHashtableFromNamedTagInfoObj(tag.build());

    }

    /**
     * Rebuilds {"type": type, "named-tags-list": {name: value}} from the parallel lists. A type
     * name that cannot be loaded throws ClassNotFoundException.
     */
    private static HashMap GetHashtableFromNamedTagInfoObj(com.quavora.ncache.common.protobuf.NamedTagInfoProtocol.NamedTagInfo tagInfo) throws ClassNotFoundException {
        HashMap tagInfoTable = new HashMap();

        tagInfoTable.put("type", tagInfo.getType());

        HashMap tagList = new HashMap();

        for (int i = 0; i < tagInfo.getNamesList().size(); i++) {
            Object obj = null;
            Class t1 = Class.forName(tagInfo.getTypesList().get(i));
            if (t1 == Date.class) {
                // Date values arrive as tick counts written by GetNamedTagInfoObj, so they are
                // parsed as a long and converted back with HelperFxn.getDateFromTicks.
                obj = HelperFxn.getDateFromTicks(Long.parseLong(tagInfo.getValsList().get(i)));
            } else {
                // Every other type is rebuilt from its string form by
                // ConfigurationBuilder.ConvertToPrimitive, with an empty string as the third
                // argument.
                obj = new ConfigurationBuilder().ConvertToPrimitive(t1, tagInfo.getValsList().get(i), "");
            }

            tagList.put(tagInfo.getNamesList().get(i), obj);
        }
        tagInfoTable.put("named-tags-list", tagList);

        return tagInfoTable;
    }

    /**
     * Maps each type name through JavaClrTypeMapping.JavaToClr into a builder copy, then decodes
     * the named tags.
     */
    public static HashMap GetHashtableFromNamedTagInfoObjFromJava(com.quavora.ncache.common.protobuf.NamedTagInfoProtocol.NamedTagInfo tagInfo) throws ClassNotFoundException {
        if (tagInfo == null) {
            return null;
        }

        NamedTagInfoProtocol.NamedTagInfo.Builder tag = tagInfo.toBuilder();
        for (int i = 0; i < tagInfo.getNamesList().size(); i++) {
            tag.setTypes(i, JavaClrTypeMapping.JavaToClr(tagInfo.getTypesList().get(i)));
        }

        return GetHashtableFromNamedTagInfoObj(tagInfo);
    }

    /**
     * Builds the hint for one cache item from its absolute time in ticks, its sliding interval and
     * its wire dependencies. An absolute time of 0 or Long.MAX_VALUE means no fixed expiration,
     * and a sliding value of 0 means no idle expiration. When both are set, the idle hint replaces
     * the fixed one. Returns null when there is no expiration and no dependency.
     */
    public static ExpirationHint GetExpirationHintObj(
            com.quavora.ncache.common.protobuf.DependencyProtocol.Dependency dependency,
            long absoluteExpiration,
            long slidingExpiration,
            boolean resyncOnExpiration,
            String serializationContext) throws OperationFailedException {

        ExpirationHint hint = null, depHint;

        if (absoluteExpiration != 0 && absoluteExpiration != Long.MAX_VALUE) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.clear();
            cal.set(Calendar.MILLISECOND,0);
            // NCDateTime turns the tick count into a Date. FixedExpiration receives both that Date
            // and the raw ticks.
            NCDateTime ncd = new NCDateTime(absoluteExpiration);
            cal.setTime(ncd.getLocalizedDate());

            hint = new FixedExpiration(cal.getTime(), absoluteExpiration);
        }

        if (slidingExpiration != 0) {
            hint = new IdleExpiration(new TimeSpan(slidingExpiration));
        }

        // Resync is passed as false here because the bit is set once below on whichever hint is
        // returned.
        depHint = GetExpirationHintObj(dependency, false, serializationContext);

        // A time-based hint and a dependency hint are kept together in an AggregateExpirationHint;
        // if only one exists it is returned as is.
        if (hint != null && depHint != null) {
            hint = new AggregateExpirationHint(hint, depHint);
        } else if (depHint != null) {
            hint = depHint;
        }

        if (hint != null && resyncOnExpiration) {
            // mark the hint for resync on expiration
            hint.SetBit(ExpirationHint.NEEDS_RESYNC);
        }

        return hint;
    }

    /**
     * Decodes every dependency kind present in the message into one AggregateExpirationHint, in
     * this order: key, file, OleDb, Sql7, extensible, Oracle. The result is null for no hints, the
     * bare hint when there is exactly one, and the aggregate otherwise. Failures while decoding
     * extensible or Oracle entries surface as OperationFailedException.
     */
    public static ExpirationHint GetExpirationHintObj(
            com.quavora.ncache.common.protobuf.DependencyProtocol.Dependency dependency,
            boolean resyncOnExpiration,
            String serializationContext) throws OperationFailedException {
        AggregateExpirationHint hints = new AggregateExpirationHint();

        if (dependency != null && dependency.getKeyDepList() != null
                && dependency.getKeyDepList().size() > 0) {
            KeyDependency keyDep;
            for (int i = 0; i < dependency.getKeyDepList().size(); i++) {
                // Start-after is sent as ticks and converted to a Date here; a key dependency is
                // built from all keys of one wire entry.
                keyDep = new KeyDependency(dependency.getKeyDepList().get(i).getKeysList().toArray(new String[0]), new NCDateTime(dependency.getKeyDepList().get(i).getStartAfter()).getDate());
                hints.Add(keyDep);
            }
        }
        if (dependency != null && dependency.getFileDepList() != null
                && dependency.getFileDepList().size() > 0) {
            FileDependency fileDep;
            for (int i = 0; i < dependency.getFileDepList().size(); i++) {
                fileDep = new FileDependency(dependency.getFileDepList().get(i).getFilePathsList().toArray(new String[0]), new NCDateTime(dependency.getFileDepList().get(i).getStartAfter()).getDate());
                hints.Add(fileDep);
            }
        }
        if (dependency != null && dependency.getOleDbDepList() != null
                && dependency.getOleDbDepList().size() > 0) {
            OleDbCacheDependency oleDb;

            for (int i = 0; i < dependency.getOleDbDepList().size(); i++) {
                oleDb = new OleDbCacheDependency(dependency.getOleDbDepList().get(i).getConnectionString(), dependency.getOleDbDepList().get(i).getDbCacheKey());
                hints.Add(oleDb);
            }
        }
        if (dependency != null && dependency.getSql7DepList() != null
                && dependency.getSql7DepList().size() > 0) {
            Sql7CacheDependency sql7Dep;
            for (int i = 0; i < dependency.getSql7DepList().size(); i++) {
                sql7Dep = new Sql7CacheDependency(dependency.getSql7DepList().get(i).getConnectionString(), dependency.getSql7DepList().get(i).getDbCacheKey());
                hints.Add(sql7Dep);
            }
        }
        if (dependency != null && dependency.getXtDepList()!= null
                && dependency.getXtDepList().size() > 0) {
            ExtensibleDependency xtDep;
            for(int i=0; i< dependency.getXtDepList().size();i++){
                // Each extensible entry carries a Java-serialized client dependency object, read
                // back with the filter above. A class the filter rejects makes readObject throw
                // InvalidClassException, an IOException, which is rethrown as
                // OperationFailedException.
                byte[] buffer =dependency.getXtDepList().get(i).getData().toByteArray();
                ObjectInputStream objectInputStream = null;
                Object obj = null;
                try {
                    objectInputStream = new ObjectInputStream(new ByteArrayInputStream(buffer));
                    objectInputStream.setObjectInputFilter(EXTENSIBLE_DEPENDENCY_FILTER);
                    obj=objectInputStream.readObject();
                    objectInputStream.close();
                } catch (ClassNotFoundException cls) {
                    throw new OperationFailedException(cls.toString());
                } catch (java.io.IOException e) {
                    throw new OperationFailedException(e.getMessage());
                } finally {
                    if (objectInputStream != null) {
                        try {
                            objectInputStream.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                // The cast assumes the stream held a runtime ExtensibleDependency; another allowed
                // type, such as a String, would throw ClassCastException here.
                xtDep= new ExtensibleDependency((com.quavora.jvcache.runtime.dependencies.ExtensibleDependency)obj);
                hints.Add(xtDep);
            }
            
        }
        if (dependency != null && dependency.getOracleDepList() != null
                && dependency.getOracleDepList().size() > 0) {
            OracleCacheDependency oraDep;

            for (int i = 0; i < dependency.getOracleDepList().size(); i++) {
                try {
                    OracleCommandParams commandParam;
                    // A LinkedHashMap keeps the parameters in the order they were sent, keyed by
                    // their wire key.
                    LinkedHashMap parameters = new LinkedHashMap();
                    for (int pc = 0; pc < dependency.getOracleDepList().get(i).getParamCount(); pc++) {
                        // The integer dbType is mapped back to an OracleCmdParamsType;
                        // GetOracleDependency writes it as the enum ordinal, so both sides rely on
                        // the same ordering.
                        commandParam = new OracleCommandParams((OracleCmdParamsType.getOracleCmdParamsType(dependency.getOracleDepList().get(i).getParamList().get(pc).getCmdParam().getDbType())),
                                dependency.getOracleDepList().get(i).getParamList().get(pc).getCmdParam().getValue(),
                                dependency.getOracleDepList().get(i).getParamList().get(pc).getCmdParam().getDirection());
                        parameters.put(dependency.getOracleDepList().get(i).getParamList().get(pc).getKey(), commandParam);

                    }
                    oraDep = new OracleCacheDependency(dependency.getOracleDepList().get(i).getConnectionString(), dependency.getOracleDepList().get(i).getQuery(), CommandType.forValue(dependency.getOracleDepList().get(i).getCommandType()), parameters);
                    hints.Add(oraDep);
                } catch (Exception e) {
                    throw new OperationFailedException(e.getMessage());
                }
            }
        }

        if (resyncOnExpiration) {
            // mark the hints for resync on expiration
            hints.SetBit(ExpirationHint.NEEDS_RESYNC);
        }

        // Counts the collected hints: zero, one or more decides what is returned.
        ExpirationHint[] expHints = hints.getHints();

        if (expHints.length == 0) {
            return null;
        }

        // A single hint is unwrapped from the aggregate, so the resync flag set on the aggregate
        // above must be set again on the hint itself.
        if (expHints.length == 1) {
            expHints[0].SetBit(resyncOnExpiration ? ExpirationHint.NEEDS_RESYNC : 0);
            return expHints[0];
        }

        return hints;
    }

    /**
     * Encodes a hint back into a Dependency message. An aggregate is flattened one level, each
     * member going through AddHintToDependency; nested aggregates are not unpacked further.
     * Returns null for a null hint.
     */
    public static com.quavora.ncache.common.protobuf.DependencyProtocol.Dependency GetDependencyObj(ExpirationHint internalHint) {
        if (internalHint == null) {
            return null;
        }

        com.quavora.ncache.common.protobuf.DependencyProtocol.Dependency.Builder build = com.quavora.ncache.common.protobuf.DependencyProtocol.Dependency.newBuilder();

        if (internalHint instanceof AggregateExpirationHint) {
            AggregateExpirationHint hint = (AggregateExpirationHint) internalHint;
            for (int i = 0; i < hint.getHints().length; i++) {
                AddHintToDependency(build, hint.getHints()[i]);
            }
        } else {
            AddHintToDependency(build, internalHint);
        }

        return build.build();
    }

    /**
     * Dispatches on the hint's runtime type to the matching list of the message; hints of any
     * other type, such as fixed or idle expirations, add nothing.
     */
    private static void AddHintToDependency(com.quavora.ncache.common.protobuf.DependencyProtocol.Dependency.Builder build, ExpirationHint hint) {
        if (hint instanceof KeyDependency) {
            build.addKeyDep(GetKeyDependency((KeyDependency) hint));
        } else if (hint instanceof FileDependency) {
            build.addFileDep(GetFileDependency((FileDependency) hint));
        } else if (hint instanceof OleDbCacheDependency) {
            build.addOleDbDep(GetOleDbDependency((OleDbCacheDependency) hint));
        } else if (hint instanceof Sql7CacheDependency) {
            build.addSql7Dep(GetSql7Dependency((Sql7CacheDependency) hint));
        } else if (hint instanceof OracleCacheDependency) {
            build.addOracleDep(GetOracleDependency((OracleCacheDependency) hint));
        }
    }

    /**
     * Copies every cache key and the start-after value as ticks, the same form the decoder passes
     * to NCDateTime.
     */
    private static com.quavora.ncache.common.protobuf.DependencyProtocol.KeyDependency GetKeyDependency(KeyDependency keyDep) {
        com.quavora.ncache.common.protobuf.DependencyProtocol.KeyDependency.Builder builder
                = com.quavora.ncache.common.protobuf.DependencyProtocol.KeyDependency.newBuilder();

        for (int i = 0; i < keyDep.getCacheKeys().length; i++) {
            builder.addKeys(keyDep.getCacheKeys()[i]);
        }
        builder.setStartAfter(keyDep.getStartAfterTicks());

        return builder.build();
    }

    /**
     * Copies every file path and the start-after ticks, mirroring the file branch of the decoder.
     */
    private static com.quavora.ncache.common.protobuf.DependencyProtocol.FileDependency GetFileDependency(FileDependency fileDep) {
        com.quavora.ncache.common.protobuf.DependencyProtocol.FileDependency.Builder builder
                = com.quavora.ncache.common.protobuf.DependencyProtocol.FileDependency.newBuilder();

        for (int i = 0; i < fileDep.getfileNames().length; i++) {
            builder.addFilePaths(fileDep.getfileNames()[i]);
        }
        builder.setStartAfter(fileDep.getStartAfterTicks());

        return builder.build();
    }

    /**
     * Only the connection string and the database cache key are carried, matching the two values
     * the decoder passes to the OleDbCacheDependency constructor.
     */
    private static com.quavora.ncache.common.protobuf.DependencyProtocol.OleDbDependency GetOleDbDependency(OleDbCacheDependency oleDbDep) {
        com.quavora.ncache.common.protobuf.DependencyProtocol.OleDbDependency.Builder protoOleDb
                = com.quavora.ncache.common.protobuf.DependencyProtocol.OleDbDependency.newBuilder();

        protoOleDb.setConnectionString(oleDbDep.getConnectionString());
        protoOleDb.setDbCacheKey(oleDbDep.getDbCacheKey());

        return protoOleDb.build();
    }

    /**
     * Carries the same two values as the OleDb form, read back into a Sql7CacheDependency.
     */
    private static com.quavora.ncache.common.protobuf.DependencyProtocol.Sql7Dependency GetSql7Dependency(Sql7CacheDependency sql7Dep) {
        com.quavora.ncache.common.protobuf.DependencyProtocol.Sql7Dependency.Builder protoSql7Dep
                = com.quavora.ncache.common.protobuf.DependencyProtocol.Sql7Dependency.newBuilder();

        protoSql7Dep.setConnectionString(sql7Dep.getConnectionString());
        protoSql7Dep.setDbCacheKey(sql7Dep.getDbCacheKey());

        return protoSql7Dep.build();
    }

    /**
     * Writes the command type value, connection string, query and one OracleParam per command
     * parameter, in the map's iteration order.
     */
    private static com.quavora.ncache.common.protobuf.DependencyProtocol.OracleDependency GetOracleDependency(OracleCacheDependency oracleDep) {

        com.quavora.ncache.common.protobuf.DependencyProtocol.OracleDependency.Builder protoOraDep
                = com.quavora.ncache.common.protobuf.DependencyProtocol.OracleDependency.newBuilder();
        protoOraDep.setCommandType(oracleDep.getCommandType().getValue());
        protoOraDep.setConnectionString(oracleDep.getConnectionString());
        protoOraDep.setQuery(oracleDep.getQueryString());

        Iterator params = oracleDep.getCommandParams().entrySet().iterator();

        while (params.hasNext()) {
            Map.Entry pair = (Map.Entry) params.next();
            OracleCommandParams oracleCommandParams = (OracleCommandParams) pair.getValue();

            com.quavora.ncache.common.protobuf.DependencyProtocol.OracleParam.Builder param
                    = com.quavora.ncache.common.protobuf.DependencyProtocol.OracleParam.newBuilder();
            param.setKey((String) pair.getKey());

            com.quavora.ncache.common.protobuf.DependencyProtocol.OracleCommandParam.Builder orclaParam
                    = com.quavora.ncache.common.protobuf.DependencyProtocol.OracleCommandParam.newBuilder();
            // The type goes as its enum ordinal and the value as its toString text, so a
            // non-string value comes back from the wire as a string.
            orclaParam.setDbType(oracleCommandParams.getType().ordinal());
            orclaParam.setDirection(oracleCommandParams.getDirection());
            orclaParam.setValue(oracleCommandParams.getValue().toString());
            param.setCmdParam(orclaParam.build());
            protoOraDep.addParam(param.build());
        }

        return protoOraDep.build();
    }

    private static com.quavora.ncache.common.protobuf.DependencyProtocol.YukonDependency GetYukonDependency(SqlYukonCacheDependency yukonDep){
        return null;
    }
}
