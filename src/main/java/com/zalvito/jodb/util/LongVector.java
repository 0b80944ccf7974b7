package com.zalvito.jodb.util;

import java.util.Arrays;

/**
 * A growable array of longs.
 */
public class LongVector
{
    private long[] _data;
    private int _size;

    public LongVector()
    {
        _data = new long[16];
    }

    public LongVector(long[] data)
    {
        _data = data.clone();
        _size = data.length;
    }

    public void addElement(long value)
    {
        if(_size == _data.length)
        {
            _data = Arrays.copyOf(_data, _size * 2 + 1);
        }
        _data[_size++] = value;
    }

    /**
     * The data must be sorted; as Arrays.binarySearch, a negative result means not found.
     */
    public int binarySearch(long value)
    {
        return Arrays.binarySearch(_data, 0, _size, value);
    }

    public int size()
    {
        return _size;
    }

    public long[] getDataAsArray()
    {
        return Arrays.copyOf(_data, _size);
    }
}
