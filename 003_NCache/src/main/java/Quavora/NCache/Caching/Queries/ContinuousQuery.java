package Quavora.NCache.Caching.Queries;

import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Common.Configuration.ConfigurationBuilder;

import com.quavora.jvcache.runtime.exceptions.OperationFailedException;
import com.quavora.jvcache.runtime.util.HelperFxn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A registered continuous query, SELECT type [WHERE this.attribute op ? [AND ...]] with op one of
 * = != < <= > >=. The cache's query-indexes group names each type's handle id and its attributes
 * in the order of the item's query attribute values. Each ? takes the value given for its
 * attribute, or the next value of the attribute's list. An attribute value that is not of the
 * given value's type is read as one (a date from ticks); one that cannot be, or null, does not
 * match. The clients that registered the query are kept with the changes they want to hear.
 */
public class ContinuousQuery {

    private static final Pattern SelectPattern = Pattern.compile("\\s*SELECT\\s+(\\S+)(?:\\s+WHERE\\s+(.+?))?\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern ConditionPattern = Pattern.compile("\\s*this\\.(\\w+)\\s*(=|!=|<=|>=|<|>)\\s*\\?\\s*");

    private final String _id = UUID.randomUUID().toString();
    private final String _query;
    private final Map _values;
    private final Integer _handleId;
    private final ArrayList<Condition> _conditions = new ArrayList<>();
    private final ArrayList<Client> _clients = new ArrayList<>();

    /** this.attribute op value, the attribute at its position among the item's attribute values. */
    private record Condition(int position, String op, Object value) {
    }

    /** A client's registration: its id, its own id for the query, and the changes it wants. */
    private record Client(String clientId, String clientUniqueId, boolean[] changes) {
    }

    public ContinuousQuery(String query, Map values, HashMap queryIndexes) throws OperationFailedException {
        _query = query;
        _values = values;
        Matcher select = SelectPattern.matcher(query);
        HashMap index = select.matches() && queryIndexes != null ? (HashMap) queryIndexes.get(select.group(1)) : null;
        if (index == null) {
            throw new OperationFailedException("Incorrect query or no query index for its type: " + query);
        }
        _handleId = Integer.valueOf((String) index.get("id"));
        List<String> attributes = Arrays.asList(((String) index.get("attributes")).split("\\s*,\\s*"));
        HashMap<String, Integer> used = new HashMap<>();
        for (String condition : select.group(2) == null ? new String[0] : select.group(2).split("(?i)\\s+AND\\s+")) {
            Matcher parts = ConditionPattern.matcher(condition);
            if (!parts.matches() || !attributes.contains(parts.group(1))) {
                throw new OperationFailedException("Incorrect condition or attribute not indexed: " + condition);
            }
            String name = parts.group(1);
            Object value = values == null ? null : values.get(name);
            int occurrence = used.merge(name, 1, Integer::sum) - 1;
            if (value instanceof List) {
                value = occurrence < ((List) value).size() ? ((List) value).get(occurrence) : null;
            }
            if (value == null) {
                throw new OperationFailedException("No value given for this." + name);
            }
            _conditions.add(new Condition(attributes.indexOf(name), parts.group(2), value));
        }
    }

    public String getId() {
        return _id;
    }

    public boolean IsSameAs(String query, Map values) {
        return _query.equals(query) && Objects.equals(_values, values);
    }

    /**
     * Registers the client; a registration under the same unique id replaces the earlier one.
     */
    public void AddClient(String clientId, String clientUniqueId, boolean notifyAdd, boolean notifyUpdate, boolean notifyRemove) {
        RemoveClient(clientId, clientUniqueId);
        _clients.add(new Client(clientId, clientUniqueId, new boolean[]{notifyAdd, notifyUpdate, notifyRemove}));
    }

    /**
     * Drops the client's registration; true when no client is left.
     */
    public boolean RemoveClient(String clientId, String clientUniqueId) {
        _clients.removeIf(client -> Objects.equals(client.clientId(), clientId) && Objects.equals(client.clientUniqueId(), clientUniqueId));
        return _clients.isEmpty();
    }

    /**
     * The clients that want to hear of this change, or null when none does.
     */
    public CQCallbackInfo GetCallbackInfo(QueryChangeType change) {
        CQCallbackInfo info = new CQCallbackInfo(_id);
        for (Client client : _clients) {
            if (client.changes()[change.getValue()]) {
                info.getClientIds().add(client.clientId());
            }
        }
        return info.getClientIds().isEmpty() ? null : info;
    }

    public boolean Matches(CacheEntry entry) {
        HashMap queryInfo = entry == null ? null : entry.getQueryInfo();
        List attributes = queryInfo == null ? null : (List) queryInfo.get(_handleId);
        if (attributes == null) {
            return false;
        }
        for (Condition condition : _conditions) {
            Object attribute = condition.position() < attributes.size() ? attributes.get(condition.position()) : null;
            int order;
            try {
                order = ((Comparable) As(attribute, condition.value().getClass())).compareTo(condition.value());
            } catch (RuntimeException e) {
                return false;
            }
            boolean holds = switch (condition.op()) {
                case "=" -> order == 0;
                case "!=" -> order != 0;
                case "<" -> order < 0;
                case "<=" -> order <= 0;
                case ">" -> order > 0;
                default -> order >= 0;
            };
            if (!holds) {
                return false;
            }
        }
        return true;
    }

    private static Object As(Object attribute, Class type) {
        if (type.isInstance(attribute)) {
            return attribute;
        } else if (type == Date.class) {
            return HelperFxn.getDateFromTicks(Long.parseLong(attribute.toString()));
        }
        return new ConfigurationBuilder().ConvertToPrimitive(type, attribute.toString(), null);
    }
}
