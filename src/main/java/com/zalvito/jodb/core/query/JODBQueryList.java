package com.zalvito.jodb.core.query;

import com.zalvito.jodb.soda.api.ObjectSet;

/**
 * A query result over object ids; the objects are loaded as they are read.
 */
public interface JODBQueryList<Clazz> extends ObjectSet<Clazz>
{
    long[] getAllObjectIds();
}
