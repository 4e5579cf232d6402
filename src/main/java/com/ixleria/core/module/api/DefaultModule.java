package com.ixleria.core.module.api;

/**
 * A module with a name.
 */
public class DefaultModule
{
    protected String name;

    public DefaultModule(String name)
    {
        this.name = name;
    }

    /**
     * getName
     */
    public String getName()
    {
        return name;
    }
}
