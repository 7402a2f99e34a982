/*
 * Kinds of expiration hint; a hint's constructor stores its own kind in _hintType.
 */
package Quavora.NCache.Caching.AutoExpiration;

public enum ExpirationHintType {

    FixedExpiration,
    TTLExpiration,
    IdleExpiration,
    FileDependency,
    KeyDependency,
    OleDbCacheDependency,
    Sql7CacheDependency,
    OracleCacheDependency,
    ExtensibleDependency,
    AggregateExpirationHint
}
