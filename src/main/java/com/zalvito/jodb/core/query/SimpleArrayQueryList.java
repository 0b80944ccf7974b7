/*
 * A result list over fixed ids, read at random through get or in order through a cursor; no object
 * is loaded until its element is read.
 */
package com.zalvito.jodb.core.query;

import com.zalvito.jodb.core.JODBConfig;
import com.zalvito.jodb.core.transaction.JODBSession;

import java.io.IOException;
import java.util.AbstractList;
import java.util.NoSuchElementException;

/**
 * Ids in a fixed order; each object is activated to the default activation depth when read.
 */
public class SimpleArrayQueryList<Clazz> extends AbstractList<Clazz> implements JODBQueryList<Clazz>
{
    /**
     * Kept as given; getAllObjectIds hands out a copy, so callers cannot change the order.
     */
    private final long[] _ids;
    private final JODBSession _session;
    /**
     * Used only by hasNext, next and reset; iterators from AbstractList keep their own position.
     */
    private int _cursor;

    public SimpleArrayQueryList(long[] ids, JODBSession session)
    {
        _ids = ids;
        _session = session;
    }

    public long[] getAllObjectIds()
    {
        return _ids.clone();
    }

    public Clazz get(int index)
    {
        try
        {
            return (Clazz) _session.getObjectForOffset(_ids[index], JODBConfig.getDefaultActivationDepth());
        }
        catch(IOException e)
        {
            // The List contract lets get declare no IOException, so it is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    public int size()
    {
        return _ids.length;
    }

    public boolean hasNext()
    {
        return _cursor < _ids.length;
    }

    public Clazz next()
    {
        if(!hasNext())
            throw new NoSuchElementException();
        return get(_cursor++);
    }

    public void reset()
    {
        _cursor = 0;
    }
}
