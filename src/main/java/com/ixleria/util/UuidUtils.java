package com.ixleria.util;

import java.util.UUID;

/**
 * Unique id helpers.
 */
public class UuidUtils
{
    /**
     * Returns a new unique id on every call.
     */
    public static String createOid()
    {
        return UUID.randomUUID().toString();
    }
}
