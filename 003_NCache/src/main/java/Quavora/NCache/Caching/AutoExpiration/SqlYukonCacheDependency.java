package Quavora.NCache.Caching.AutoExpiration;

/**
 * A dependency on a query result that the database server notifies changes of.
 */
public abstract class SqlYukonCacheDependency extends DependencyHint {
}
