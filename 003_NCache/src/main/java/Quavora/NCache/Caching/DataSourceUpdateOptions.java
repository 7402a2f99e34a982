/*
 * An enum of data source update options; only None exists.
 */
package Quavora.NCache.Caching;

public enum DataSourceUpdateOptions {

    None
}
