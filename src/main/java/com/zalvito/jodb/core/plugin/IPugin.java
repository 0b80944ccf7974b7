package com.zalvito.jodb.core.plugin;

/**
 * A plug-in that serves one type.
 */
public interface IPugin<T>
{
    Class<T> getType();
}
