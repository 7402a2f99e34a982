/*
 * Turns a nested property string into maps, then builds and starts a cache from the cache group
 * and the class it names. Parse, ParseGroup and ReadName form a recursive-descent parser that
 * shares one cursor. Parse reads entries until ')' or the end of the text, and ParseGroup consumes
 * the closing ')'. The result is checked, the cache is started, and a heap object limit is applied
 * last.
 */
package Quavora.NCache.Caching;

import com.quavora.jvcache.runtime.exceptions.ConfigurationException;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Creates and starts caches from their property strings, for example
 * cache(name='orders';class='orders';)cache-classes(orders=local-cache(clean-interval='15';)); the
 * cache-classes group may also stand inside the cache group.
 * name(...) nests properties, name='value' is a value, and name=type(...) is a nested group
 * whose "type" is the type.
 */
public class CacheFactory {

    public static Cache CreateFromPropertyString(String propertyString, String userId, String password) throws ConfigurationException {
        HashMap properties;
        try {
            properties = Parse(propertyString, new int[]{0});
        } catch (RuntimeException e) {
            throw new ConfigurationException("Invalid cache properties: " + e.getMessage());
        }
        HashMap cacheProperties = (HashMap) properties.get("cache");
        // A top-level cache-classes group takes precedence over one nested inside cache.
        HashMap cacheClasses = (HashMap) properties.getOrDefault("cache-classes", cacheProperties == null ? null : cacheProperties.get("cache-classes"));
        // For example, class='orders' needs cache-classes(orders=local-cache(...)); a plain
        // 'value' entry there is rejected too.
        if (cacheProperties == null || cacheClasses == null || !(cacheClasses.get(cacheProperties.get("class")) instanceof HashMap)) {
            throw new ConfigurationException("The cache properties name no cache class");
        }
        HashMap topology = (HashMap) cacheClasses.get(cacheProperties.get("class"));
        Cache cache = new Cache((String) cacheProperties.get("name"));
        cache.Start(cacheClasses, topology, userId, password);
        // Storage is looked up under internal-cache when the topology has one, else on the
        // topology itself; for example, storage(heap(max-objects='1000')) leads to
        // setMaxCount(1000).
        HashMap storage = (HashMap) ((HashMap) topology.getOrDefault("internal-cache", topology)).get("storage");
        if (storage != null && storage.get("heap") instanceof HashMap && ((HashMap) storage.get("heap")).get("max-objects") != null) {
            // Runs only after Start, on the store that the context holds at that point.
            cache.getContext().getCacheImpl().setMaxCount(Long.parseLong((String) ((HashMap) storage.get("heap")).get("max-objects")));
        }
        return cache;
    }

    /**
     * pos is a one-element array, so nested calls advance the same cursor; LinkedHashMap keeps
     * entries in text order.
     */
    private static HashMap Parse(String text, int[] pos) {
        HashMap properties = new LinkedHashMap();
        while (pos[0] < text.length() && text.charAt(pos[0]) != ')') {
            if (text.charAt(pos[0]) == ';' || Character.isWhitespace(text.charAt(pos[0]))) {
                pos[0]++;
                continue;
            }
            String name = ReadName(text, pos);
            char next = text.charAt(pos[0]++);
            if (next == '(') {
                properties.put(name, ParseGroup(text, pos));
            } else if (next != '=') {
                throw new IllegalArgumentException("'(' or '=' expected after " + name);
            } else if (text.charAt(pos[0]) == '\'') {
                // The value runs to the next quote; a quote cannot appear inside it.
                int end = text.indexOf('\'', pos[0] + 1);
                properties.put(name, text.substring(pos[0] + 1, end));
                pos[0] = end + 1;
            } else {
                String type = ReadName(text, pos);
                if (text.charAt(pos[0]++) != '(') {
                    throw new IllegalArgumentException("'(' expected after " + type);
                }
                HashMap group = ParseGroup(text, pos);
                // Added after parsing, so it overwrites any property named "type" inside the
                // group.
                group.put("type", type);
                properties.put(name, group);
            }
        }
        return properties;
    }

    private static HashMap ParseGroup(String text, int[] pos) {
        HashMap group = Parse(text, pos);
        if (text.charAt(pos[0]++) != ')') {
            throw new IllegalArgumentException("')' expected");
        }
        return group;
    }

    private static String ReadName(String text, int[] pos) {
        int start = pos[0];
        // Stops at any of ( ) = ' ; and then trims; running off the end throws.
        while ("()=';".indexOf(text.charAt(pos[0])) < 0) {
            pos[0]++;
        }
        return text.substring(start, pos[0]).trim();
    }
}
