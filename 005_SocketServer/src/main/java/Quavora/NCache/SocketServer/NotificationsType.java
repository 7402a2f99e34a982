/*
 * Lists registration and unregistration constants in matching order, so each Reg constant has its
 * Unreg counterpart nine places later.
 */
package Quavora.NCache.SocketServer;

/**
 * The events a client registers for, and unregisters from.
 */
public enum NotificationsType {

    RegAddNotif,
    RegUpdateNotif,
    RegRemoveNotif,
    RegClearNotif,
    RegCustomNotif,
    RegNodeJoinedNotif,
    RegNodeLeftNotif,
    RegCacheStoppedNotif,
    RegHashmapChangedNotif,
    UnregAddNotif,
    UnregUpdateNotif,
    UnregRemoveNotif,
    UnregClearNotif,
    UnregCustomNotif,
    UnregNodeJoinedNotif,
    UnregNodeLeftNotif,
    UnregCacheStoppedNotif,
    UnregHashmapChangedNotif;

    /**
     * Maps an ordinal to its constant: 0 gives RegAddNotif and 9 gives UnregAddNotif. Reordering
     * the constants changes this mapping, and a value outside 0 to 17 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static NotificationsType forValue(int value) {
        return values()[value];
    }
}
