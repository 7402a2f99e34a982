/*
 * Declares an empty public class that has no declared members.
 */
package com.quavora.ncache.ncactivate.appdata;

public class ApplicationData
{
}
