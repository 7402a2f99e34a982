package com.quavora.ncache.security;

/**
 * A provider that lets users in to the node or to a cache.
 */
public interface ICacheSecurityProvider
{
}
