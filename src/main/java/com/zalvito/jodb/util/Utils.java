package com.zalvito.jodb.util;

import com.zalvito.jodb.core.JodbIOException;
import com.zalvito.jodb.core.io.IRandomAccessDataBuffer;

import java.io.IOException;
import java.lang.reflect.Field;

public class Utils
{
    /**
     * Reports an error that the caller cannot hand on and goes on.
     */
    public static void fatalError(Throwable e)
    {
        e.printStackTrace();
    }

    /**
     * Reads one primitive of the named type as DataOutput wrote it and returns it wrapped.
     */
    public static Object readPrimitive(String type, IRandomAccessDataBuffer input) throws IOException
    {
        switch(PrimitiveJavaTypesUtil.getEnumeratedType(type))
        {
            case _boolean: return input.readBoolean();
            case _byte: return input.readByte();
            case _short: return input.readShort();
            case _char: return input.readChar();
            case _int: return input.readInt();
            case _long: return input.readLong();
            case _float: return input.readFloat();
            case _double: return input.readDouble();
        }
        throw new JodbIOException("unknown primitive " + type);
    }

    public static void skipPrimitive(String type, IRandomAccessDataBuffer input) throws IOException
    {
        input.skip(PrimitiveJavaTypesUtil.getDataOutputWriteLen(type));
    }

    /**
     * Reads the stored value of the primitive field and tells whether the object holds the same.
     */
    public static boolean readPrimitiveAndCompare(Object obj, Field field, IRandomAccessDataBuffer input) throws IOException
    {
        Object stored = readPrimitive(field.getType().getName(), input);
        try
        {
            return stored.equals(field.get(obj));
        }
        catch(IllegalAccessException e)
        {
            throw new JodbIOException(e);
        }
    }

    /**
     * Whether the primitive field of obj holds value; booleans count as 0 or 1.
     */
    public static boolean primitiveEquals(Field field, Object obj, long value) throws IOException
    {
        Object current;
        try
        {
            current = field.get(obj);
        }
        catch(IllegalAccessException e)
        {
            throw new JodbIOException(e);
        }
        if(current instanceof Boolean)
            return (((Boolean) current).booleanValue() ? 1 : 0) == value;
        if(current instanceof Character)
            return ((Character) current).charValue() == value;
        if(current instanceof Float || current instanceof Double)
            return ((Number) current).doubleValue() == value;
        return ((Number) current).longValue() == value;
    }
}
