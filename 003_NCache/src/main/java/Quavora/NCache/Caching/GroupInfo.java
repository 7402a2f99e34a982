/*
 * An immutable pair of a group and a subgroup name; CacheEntry.setGroupInfo builds one only for a
 * non-null group.
 */
package Quavora.NCache.Caching;

import java.io.Serializable;

/**
 * The group and subgroup an item belongs to.
 */
public class GroupInfo implements Serializable {

    private final String _group;
    private final String _subGroup;

    public GroupInfo(String group, String subGroup) {
        _group = group;
        _subGroup = subGroup;
    }

    public String getGroup() {
        return _group;
    }

    public String getSubGroup() {
        return _subGroup;
    }
}
