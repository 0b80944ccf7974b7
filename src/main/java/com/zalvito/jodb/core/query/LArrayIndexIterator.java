package com.zalvito.jodb.core.query;

import com.zalvito.jodb.core.index.IndexDataIterator;

import java.nio.ByteBuffer;

/**
 * Walks an array of ids; there are no index values, so next(ByteBuffer) leaves the buffer alone.
 */
public class LArrayIndexIterator implements IndexDataIterator
{
    private final long[] _ids;
    private int _index;

    public LArrayIndexIterator(long[] ids)
    {
        _ids = ids;
    }

    public boolean hasNext()
    {
        return _index < _ids.length;
    }

    public long next()
    {
        return _ids[_index++];
    }

    public long next(ByteBuffer result)
    {
        return next();
    }

    public int length()
    {
        return _ids.length;
    }
}
