package com.zalvito.jodb.core.index;

import com.zalvito.jodb.core.JodbIOException;
import com.zalvito.jodb.util.PrimitiveJavaTypesUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The index of one primitive field: (value, object id) pairs in value order, the values as
 * DataOutput writes them. It is stored as an agent object and never changed in place: insert and
 * remove give a new agent, so a stored agent record always holds one whole version.
 */
public class JODBIndexingAgent
{
    private int _fieldId;
    private String _fieldType;
    private int _valueLength;
    private byte[] _values;
    private long[] _ids;

    public JODBIndexingAgent(int fieldId, String fieldType) throws JodbIOException
    {
        _fieldId = fieldId;
        _fieldType = fieldType;
        _valueLength = PrimitiveJavaTypesUtil.getDataOutputWriteLen(fieldType);
        _values = new byte[0];
        _ids = new long[0];
    }

    private JODBIndexingAgent(JODBIndexingAgent source, byte[] values, long[] ids)
    {
        _fieldId = source._fieldId;
        _fieldType = source._fieldType;
        _valueLength = source._valueLength;
        _values = values;
        _ids = ids;
    }

    public int getFieldId()
    {
        return _fieldId;
    }

    public IndexDataIterator getIndexIterator(final boolean ascending)
    {
        return new IndexDataIterator()
        {
            int _position = 0;

            public boolean hasNext()
            {
                return _position < _ids.length;
            }

            public long next()
            {
                return _ids[index(_position++)];
            }

            public long next(ByteBuffer result)
            {
                int index = index(_position++);
                result.put(_values, index * _valueLength, _valueLength);
                return _ids[index];
            }

            public int length()
            {
                return _ids.length;
            }

            private int index(int position)
            {
                return ascending ? position : _ids.length - 1 - position;
            }
        };
    }

    /**
     * A copy without the entry of the object, or this agent when it has none.
     */
    public JODBIndexingAgent remove(long id)
    {
        for(int i = 0; i < _ids.length; i++)
        {
            if(_ids[i] == id)
            {
                long[] ids = new long[_ids.length - 1];
                System.arraycopy(_ids, 0, ids, 0, i);
                System.arraycopy(_ids, i + 1, ids, i, ids.length - i);
                byte[] values = new byte[ids.length * _valueLength];
                System.arraycopy(_values, 0, values, 0, i * _valueLength);
                System.arraycopy(_values, (i + 1) * _valueLength, values, i * _valueLength, values.length - i * _valueLength);
                return new JODBIndexingAgent(this, values, ids);
            }
        }
        return this;
    }

    /**
     * A copy with the entry added after every entry of a smaller or equal value.
     */
    public JODBIndexingAgent insert(ByteBuffer value, long id) throws IOException
    {
        PrimitiveJavaTypesUtil.PRIMITIVES_ENUMERATION type = PrimitiveJavaTypesUtil.getEnumeratedType(_fieldType);
        ByteBuffer stored = ByteBuffer.wrap(_values);
        int low = 0;
        int high = _ids.length;
        while(low < high)
        {
            int middle = (low + high) >>> 1;
            if(PrimitiveJavaTypesUtil.comparePrimitives(stored, middle * _valueLength, type, value) <= 0)
                low = middle + 1;
            else
                high = middle;
        }
        long[] ids = new long[_ids.length + 1];
        System.arraycopy(_ids, 0, ids, 0, low);
        ids[low] = id;
        System.arraycopy(_ids, low, ids, low + 1, _ids.length - low);
        byte[] values = Arrays.copyOf(_values, ids.length * _valueLength);
        System.arraycopy(_values, low * _valueLength, values, (low + 1) * _valueLength, _values.length - low * _valueLength);
        value.duplicate().get(values, low * _valueLength, _valueLength);
        return new JODBIndexingAgent(this, values, ids);
    }
}
