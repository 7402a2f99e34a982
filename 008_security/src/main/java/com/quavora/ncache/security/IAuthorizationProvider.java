package com.quavora.ncache.security;

/**
 * A provider that tells who may manage the node or use a cache.
 */
public interface IAuthorizationProvider
{
}
