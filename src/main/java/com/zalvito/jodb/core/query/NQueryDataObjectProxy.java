/*
 * Lets a rewritten subject read one stored object's fields without activating it. The first
 * getValue_<type> call reads the whole record at the object id into a map from field id to value,
 * and later calls answer from that map. A primitive field missing from the record reads as its
 * type's default wrapper; a String field is held as an offset and loaded through the session.
 */
package com.zalvito.jodb.core.query;

import com.zalvito.jodb.core.JODBConfig;
import com.zalvito.jodb.core.io.IOBase;
import com.zalvito.jodb.core.io.IOTicket;
import com.zalvito.jodb.core.io.ObjectDataContainer;
import com.zalvito.jodb.core.transaction.JODBSession;
import com.zalvito.jodb.util.PrimitiveJavaTypesUtil;

import java.io.IOException;
import java.util.BitSet;
import java.util.HashMap;

/**
 * Serves the fields of one stored object to an instance of a rewritten subject class, read from
 * the object's record on the first request, so the object itself is not activated. The rewritten
 * class asks isFieldRequested(id) before it calls getValue_<type>(id) for a field.
 */
public class NQueryDataObjectProxy
{
    private final JODBSession _session;
    private final long _objectId;
    /**
     * Marks every field id passed to getValue, whether or not the record holds that field.
     */
    private final BitSet _requestedFields = new BitSet();
    /**
     * Null until the first value is asked for; then the record's values by field id.
     */
    private HashMap<Integer, Object> _values;

    public NQueryDataObjectProxy(JODBSession session, long objectId)
    {
        _session = session;
        _objectId = objectId;
    }

    public boolean isFieldRequested(int fieldId)
    {
        return _requestedFields.get(fieldId);
    }

    /**
     * A primitive field's value, or a reference field's object offset (a Long); null when the
     * record has no such field.
     */
    private Object getValue(int fieldId)
    {
        _requestedFields.set(fieldId);
        try
        {
            if(_values == null)
                readRecord();
        }
        catch(IOException e)
        {
            // The getValue_<type> signatures declare no checked exception, so I/O failures leave
            // as RuntimeException.
            throw new RuntimeException(e);
        }
        return _values.get(fieldId);
    }

    private void readRecord() throws IOException
    {
        _values = new HashMap<Integer, Object>();
        IOBase base = _session.getBase();
        // The ticket supplies the buffer the record is read from and is closed in finally even
        // when reading fails.
        IOTicket ticket = base.getIOTicket(true, false);
        try
        {
            ObjectDataContainer container = new ObjectDataContainer();
            ObjectDataContainer.FieldsIterator fieldsIterator = container.readObject(ticket.getRandomAccessBuffer(), base, _session, _objectId, true);
            ObjectDataContainer.FieldRecord record = container.getRecordCache();
            // readObject can give a null iterator, which leaves the map empty so every field reads
            // as missing.
            while(fieldsIterator != null && fieldsIterator.hasNext())
            {
                // The same cached FieldRecord is refilled on each step, so its value is taken into
                // the map before the next step.
                fieldsIterator.next(record, base, true);
                _values.put(record._fieldID, record._category == ObjectDataContainer.FIELD_CATEGORIES.PRIMITIVE ? record._value : Long.valueOf(record._objectOffset));
            }
        }
        finally
        {
            ticket.close();
        }
    }

    private Object getPrimitive(int fieldId, String type)
    {
        Object value = getValue(fieldId);
        try
        {
            // Example: an int field absent from the record yields PrimitiveJavaTypesUtil's default
            // wrapper for "int" instead of null, which the caller's unboxing cast could not take.
            return value != null ? value : PrimitiveJavaTypesUtil.getDefaultWrapperInstance(type);
        }
        catch(IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    public boolean getValue_boolean(int fieldId)
    {
        return (Boolean) getPrimitive(fieldId, "boolean");
    }

    public byte getValue_byte(int fieldId)
    {
        return (Byte) getPrimitive(fieldId, "byte");
    }

    public short getValue_short(int fieldId)
    {
        return (Short) getPrimitive(fieldId, "short");
    }

    public char getValue_char(int fieldId)
    {
        return (Character) getPrimitive(fieldId, "char");
    }

    public int getValue_int(int fieldId)
    {
        return (Integer) getPrimitive(fieldId, "int");
    }

    public long getValue_long(int fieldId)
    {
        return (Long) getPrimitive(fieldId, "long");
    }

    public float getValue_float(int fieldId)
    {
        return (Float) getPrimitive(fieldId, "float");
    }

    public double getValue_double(int fieldId)
    {
        return (Double) getPrimitive(fieldId, "double");
    }

    public String getValue_String(int fieldId)
    {
        Object offset = getValue(fieldId);
        try
        {
            // A reference field's map value is the referenced object's offset; the String comes
            // from the session cache or is loaded at the default activation depth.
            return offset == null ? null : (String) _session.getObjectForOffset((Long) offset, JODBConfig.getDefaultActivationDepth());
        }
        catch(IOException e)
        {
            throw new RuntimeException(e);
        }
    }
}
