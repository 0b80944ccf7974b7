package com.zalvito.jodb.util;

import com.zalvito.jodb.core.JODBConstants;
import com.zalvito.jodb.core.JodbIOException;
import com.zalvito.jodb.core.io.IOBase;
import com.zalvito.jodb.core.io.ObjectDataContainer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class PrimitiveJavaTypesUtil {

    public static enum PRIMITIVES_ENUMERATION {

        _boolean,
        _byte,
        _short,
        _char,
        _int,
        _long,
        _float,
        _double
    };
    private static final Object[][] PRIMITIVE_MATRIX = {
        {boolean.class, new Boolean(false), "readBoolean",      "writeBoolean", boolean.class, PRIMITIVES_ENUMERATION._boolean},
        {byte.class,    new Byte((byte)0),  "readByte",         "writeByte",    int.class,     PRIMITIVES_ENUMERATION._byte   },
        {short.class,   new Short((short)0),"readShort",        "writeShort",   int.class,     PRIMITIVES_ENUMERATION._short  },
        {char.class,    new Character('\u0000'), "readChar",    "writeChar",    int.class,     PRIMITIVES_ENUMERATION._char   },
        {int.class,     new Integer(0),     "readInt",          "writeInt",     int.class,     PRIMITIVES_ENUMERATION._int    },
        {long.class,    new Long(0),        "readLong",         "writeLong",    long.class,    PRIMITIVES_ENUMERATION._long   },
        {float.class,   new Float(0),       "readFloat",        "writeFloat",   float.class,   PRIMITIVES_ENUMERATION._float  },
        {double.class,  new Double(0),      "readDouble",       "writeDouble",  double.class,  PRIMITIVES_ENUMERATION._double },
        };

    private static class PrimitiveTypeDataContainer {
        
        private Method _dataOutputWriteMethod;
        private Class  _primitiveClass;
        private Object _defaultWrapperInstance;
        private int    _size;
        private PRIMITIVES_ENUMERATION _primitivesEnumeration;
        private ByteBuffer _defaultValueAsByteBuffer;
    }
    private static HashMap<Object, PrimitiveTypeDataContainer> _primitiveAccessoriesPool = new HashMap<Object, PrimitiveTypeDataContainer>();
    
    static {
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutput            dos = new DataOutputStream(bos);
        
        try{
            for( int i = 0; i < PRIMITIVE_MATRIX.length; i++ ) {
                
                Object[] values = PRIMITIVE_MATRIX[i];
                PrimitiveTypeDataContainer container = new PrimitiveTypeDataContainer();
                
                container._primitiveClass = (Class) values[0];
                container._defaultWrapperInstance = values[1];
                container._dataOutputWriteMethod = dos.getClass().getMethod( values[3].toString(), (Class) values[4] );

                int startOffset = bos.size();
                
                container._dataOutputWriteMethod.invoke( dos, container._defaultWrapperInstance );

                container._size = bos.size() - startOffset;
                
                container._defaultValueAsByteBuffer = ByteBuffer.allocate( container._size  );
                                                          container._defaultValueAsByteBuffer.limit( container._size );
                container._defaultValueAsByteBuffer = container._defaultValueAsByteBuffer.asReadOnlyBuffer();
                
                container._primitivesEnumeration = (PRIMITIVES_ENUMERATION) values[5];

                _primitiveAccessoriesPool.put( container._primitiveClass.getName(), container );
                _primitiveAccessoriesPool.put( container._defaultWrapperInstance.getClass().getName(), container );
                _primitiveAccessoriesPool.put( container._primitivesEnumeration, container );
            }
        }
        catch( Exception e ) {
            
            throw new Error(e);
        }
    }
    
    public static Object getDefaultWrapperInstance(String type) throws JodbIOException {

        PrimitiveTypeDataContainer container = _primitiveAccessoriesPool.get(type);

        if (container == null) {

            throw new JodbIOException("unknown primitive " + type);
        }
        return container._defaultWrapperInstance;
    }

    public static Object getDefaultWrapperInstance( PRIMITIVES_ENUMERATION type) throws JodbIOException {
        
        PrimitiveTypeDataContainer container = _primitiveAccessoriesPool.get(type);

        if (container == null) {

            throw new JodbIOException("unknown primitive " + type);
        }
        return container._defaultWrapperInstance;
    }
   
    public static ByteBuffer getDefaultValueAsByteBuffer( Class  clazz ) throws JodbIOException {
        
        PrimitiveTypeDataContainer container = _primitiveAccessoriesPool.get(clazz.getName());

        if (container == null) {

            throw new JodbIOException("unknown primitive " + clazz);
        }
        return container._defaultValueAsByteBuffer;
    }

    public static ByteBuffer getDefaultValueAsByteBuffer( String type ) throws JodbIOException {
        
        PrimitiveTypeDataContainer container = _primitiveAccessoriesPool.get(type);

        if (container == null) {

            throw new JodbIOException("unknown primitive " + type);
        }
        return container._defaultValueAsByteBuffer;
    }

    public static boolean isPrimitiveWrapper( Class type ) {
        
        return type.isPrimitive() ? false : _primitiveAccessoriesPool.get(type.getName()) != null;
    }
    
    public static int getDataOutputWriteLen(Class primitiveClass) throws JodbIOException {

        return getDataOutputWriteLen(primitiveClass.getName());
    }

    public static int getDataOutputWriteLen( String primitiveClass) throws JodbIOException {

        PrimitiveTypeDataContainer data = _primitiveAccessoriesPool.get(primitiveClass);

        if (data == null) {
            throw new JodbIOException("can't find description for primitive " + primitiveClass);
        }

        
        return data._size;
    }

    public static PRIMITIVES_ENUMERATION getEnumeratedType(String primitiveClass)  throws JodbIOException {
        
        PrimitiveTypeDataContainer data = _primitiveAccessoriesPool.get( primitiveClass );

        if (data == null) {
            throw new JodbIOException("can't find description for primitive " + primitiveClass);
        }

        
        return data._primitivesEnumeration;
    }
    
    public static PRIMITIVES_ENUMERATION getEnumeratedType( int primitiveTypeID, IOBase base ) throws JodbIOException {
        
        String type = base.getClassTypeForID(primitiveTypeID);
        
        if( type == null ) {
            
            throw new JodbIOException("no type definition for ID " + primitiveTypeID );
        }

        return getEnumeratedType(type);
    }

    public static PRIMITIVES_ENUMERATION findMutuallyAcceptibleEnumeratedType( Class class1, Class class2 ) throws JodbIOException {
        
        PrimitiveTypeDataContainer data1 = _primitiveAccessoriesPool.get(class1.getName());
        PrimitiveTypeDataContainer data2 = _primitiveAccessoriesPool.get(class2.getName());

        if (data1 == null || data2 == null) {
            throw new JodbIOException("can't find description for primitive " + class1 + " " + class2);
        }

        return data1._primitivesEnumeration.ordinal() > data2._primitivesEnumeration.ordinal() ?
               data1._primitivesEnumeration : data2._primitivesEnumeration;
    }
    

    public static Class primitiveClassForName( String name ) {
        
        PrimitiveTypeDataContainer data = _primitiveAccessoriesPool.get(name);
 
        if( data == null ) {
            
            return null;
        }
        return data._primitiveClass;
    }
    
    
    public static void primitiveToByteBuffer( Object obj, Field field, ByteBuffer byteBuffer ) throws IllegalArgumentException, IOException {

        try {
            
            String type = field.getType().getName();
            
            if( type.equals("byte") ) {
    
                byteBuffer.put( field.getByte(obj) );
            }
            else if( type.equals("int") )  {
    
                byteBuffer.putInt( field.getInt(obj) );
    
            } else if( type.equals("short") ) {
    
                byteBuffer.putShort( field.getShort(obj) );
    
            } else if( type.equals( "boolean")) {
    
                byteBuffer.put( (byte) (field.getBoolean( obj ) ? 1:0) );
    
            } else if( type.equals( "long") ) {
    
                byteBuffer.putLong( field.getLong( obj ) );
    
            } else if( type.equals( "char") ) {
    
                byteBuffer.putChar( field.getChar( obj ) );
    
            } else if( type.equals( "float") ) {
    
                byteBuffer.putFloat( field.getFloat( obj ) );
    
            } else if( type.equals( "double") ) {
    
                byteBuffer.putDouble( field.getDouble( obj ) );
            }
            else {
                throw new JodbIOException("Unknown primitive type" );
            }
        }
        catch( IllegalAccessException ile ) {
    
            throw new JodbIOException();
        }
    }

    public static void primitiveWrapperToByteBuffer( Object wrapper, ByteBuffer byteBuffer ) throws IOException {
        
        PrimitiveTypeDataContainer data = _primitiveAccessoriesPool.get(wrapper.getClass().getName());
        
        if( data == null ) {
            
            throw new JodbIOException("Unknown primitive type" );
        }
        
        PRIMITIVES_ENUMERATION type = data._primitivesEnumeration;
        
        switch( type ) {
            
            case _boolean:
                
                    byteBuffer.put((byte)(((Boolean)wrapper).booleanValue() ? 1:0));
                    break;

            case _char:
            
                    byteBuffer.putChar( ((Character) wrapper).charValue() );
                    break;
                    
            default:
                    Number number = (Number) wrapper;
                    
                    switch( type ) {
                    
                        case _byte:
                    
                            byteBuffer.put( number.byteValue() );
                            break;
        
                        case _short:
                    
                            byteBuffer.putShort( number.shortValue() );
                            break;
                        
                        case _int:
                        
                            byteBuffer.putInt( number.intValue() );
                            break;
    
                        case _long:
    
                            byteBuffer.putLong( number.longValue() );
                            break;
                    
                        case _double:
                    
                            byteBuffer.putDouble( number.doubleValue() );
                            break;
        
                        case _float:
                    
                            byteBuffer.putFloat( number.floatValue() );
                            break;

                        default:
                            throw new IOException("Unknown primitive type" + type );
                    }
        }
    }
    
    public static Object getAsWrappedPrimitive( PRIMITIVES_ENUMERATION enumeratedPrimitiveType,
                                                ByteBuffer rawPrimitiveData ) throws IOException {
    
       switch( enumeratedPrimitiveType ) {
           
           case _boolean:
               
               return rawPrimitiveData.get(0) != 0;

           case _char:
               
               return rawPrimitiveData.getChar(0);

           case _byte:
               
               return rawPrimitiveData.get(0);

           case _short:
               
               return rawPrimitiveData.getShort(0);

           case _int:
               
               return rawPrimitiveData.getInt(0);

           case _long:
               
               return rawPrimitiveData.getLong(0);

           case _double:
               
               return rawPrimitiveData.getDouble(0);

           case _float:
               
               return rawPrimitiveData.getFloat(0);
               
           default:
               
               throw new IOException("Unknown primitive type" + enumeratedPrimitiveType );
       }
    }

    
    public static int comparePrimitives( Object value, ByteBuffer rawPrimitiveData ) throws IOException {
        
        PRIMITIVES_ENUMERATION enumeratedPrimitiveType = getEnumeratedType(value.getClass().getName());
    
        return comparePrimitives( value, enumeratedPrimitiveType, rawPrimitiveData );
    }

    public static int comparePrimitives( Object value, 
                                         PRIMITIVES_ENUMERATION  enumeratedPrimitiveType, 
                                         ByteBuffer rawPrimitiveData ) throws IOException {
    
       switch(enumeratedPrimitiveType) {
           
           case _boolean:
               
               boolean bool1 = ((Boolean)value).booleanValue();
               boolean bool2 = rawPrimitiveData.get(0) != 0;
               
               return bool1 == bool2 ? 0 : bool1 ? 1 :-1;
               
           case _char:
               
               return ((Character)value).charValue() - rawPrimitiveData.getChar(0);
               
           case _byte:
               
               return ((Byte)value).byteValue() - rawPrimitiveData.get(0);
               
           case _short:
               
               return ((Short)value).shortValue() - rawPrimitiveData.getShort(0);
               
           case _int:
               
               return Integer.compare(((Integer)value).intValue(), rawPrimitiveData.getInt(0));
               
           case _long:
               
               long long1 = ((Long)value).longValue();
               long long2 = rawPrimitiveData.getLong(0);
               
               return long1 < long2 ? -1 : long1 == long2 ? 0 : 1;
               
           case _double:
               
               double d1 = ((Double)value).doubleValue();
               double d2 = rawPrimitiveData.getDouble(0);
               
               return Double.compare(d1, d2);
               
           case _float:
               
               float f1 = ((Float)value).floatValue();
               float f2 = rawPrimitiveData.getFloat(0);
               
               return Float.compare(f1, f2);
               
           default:
               
               throw new IOException("Unknown primitive type" + value.getClass() );
       }
    }
    
    public static int comparePrimitives( ByteBuffer byteArrayWrapper,
                                         int byteArrayIndex,
                                         PRIMITIVES_ENUMERATION enumeratedPrimitiveType, 
                                         ByteBuffer singleValuePrimitive ) throws IOException {
    
       switch(enumeratedPrimitiveType) {
           
           case _boolean:
               
               boolean bool1 = byteArrayWrapper.get(byteArrayIndex) != 0;
               boolean bool2 = singleValuePrimitive.get(0) != 0;
               
               return bool1 == bool2 ? 0 : bool1 ? 1 :-1;
               
           case _char:
               
               return byteArrayWrapper.getChar(byteArrayIndex) - singleValuePrimitive.getChar(0);
               
           case _byte:

               return byteArrayWrapper.get(byteArrayIndex) - singleValuePrimitive.get(0);
               
           case _short:
               
               return byteArrayWrapper.getShort(byteArrayIndex) - singleValuePrimitive.getShort(0);
               
           case _int:
               
               return Integer.compare(byteArrayWrapper.getInt(byteArrayIndex), singleValuePrimitive.getInt(0));
               
           case _long:
               
               long long1 = byteArrayWrapper.getLong(byteArrayIndex);
               long long2 = singleValuePrimitive.getLong(0);
               
               return long1 < long2 ? -1 : long1 == long2 ? 0 : 1;
               
           case _double:
               
               double d1 = byteArrayWrapper.getDouble(byteArrayIndex);
               double d2 = singleValuePrimitive.getDouble(0);
               
               return Double.compare(d1, d2);
               
           case _float:

               float f1 = byteArrayWrapper.getFloat(byteArrayIndex);
               float f2 = singleValuePrimitive.getFloat(0);
               
               return Float.compare(f1, f2);

           default:
               
               throw new IOException("Unknown primitive type" + byteArrayWrapper.getClass() );
       }
    }

    public static int comparePrimitives( ByteBuffer byteArrayWrapper, 
                                         PRIMITIVES_ENUMERATION enumeratedPrimitiveType, 
                                         ByteBuffer singleValuePrimitive ) throws IOException {
    
       switch(enumeratedPrimitiveType) {
           
           case _boolean:
               
               boolean bool1 = byteArrayWrapper.get() != 0;
               boolean bool2 = singleValuePrimitive.get() != 0;
               
               return bool1 == bool2 ? 0 : bool1 ? 1 :-1;
               
           case _char:
               
               return byteArrayWrapper.getChar() - singleValuePrimitive.getChar();
               
           case _byte:

               return byteArrayWrapper.get() - singleValuePrimitive.get();
               
           case _short:
               
               return byteArrayWrapper.getShort() - singleValuePrimitive.getShort();
               
           case _int:
               
               return Integer.compare(byteArrayWrapper.getInt(), singleValuePrimitive.getInt());
               
           case _long:
               
               long long1 = byteArrayWrapper.getLong();
               long long2 = singleValuePrimitive.getLong();
               
               return long1 < long2 ? -1 : long1 == long2 ? 0 : 1;
               
           case _double:
               
               double d1 = byteArrayWrapper.getDouble();
               double d2 = singleValuePrimitive.getDouble();
               
               return Double.compare(d1, d2);
               
           case _float:

               float f1 = byteArrayWrapper.getFloat();
               float f2 = singleValuePrimitive.getFloat();
               
               return Float.compare(f1, f2);

           default:
               
               throw new IOException("Unknown primitive type" + byteArrayWrapper.getClass() );
       }
    }

    public static JODBConstants.COMPARE_RESULT compare( Object primitiveWrapper, 
                                                          ObjectDataContainer.FieldRecord persistentFieldRecord, 
                                                          PRIMITIVES_ENUMERATION fieldTypeEnum) throws JodbIOException {

        PRIMITIVES_ENUMERATION primitiveTypeEnum = getEnumeratedType(primitiveWrapper.getClass().getName());
        
        int result;
        
        switch(primitiveTypeEnum) {
        
            case _boolean:
            
                result = compare( ((Boolean) primitiveWrapper).booleanValue(), persistentFieldRecord._primitiveRawDataBuffer, fieldTypeEnum );
                break;

            case _char:

                result = compare( ((Character) primitiveWrapper).charValue(), persistentFieldRecord._primitiveRawDataBuffer, fieldTypeEnum );
                break;
            
            case _byte:

                result = compare( ((Byte) primitiveWrapper).byteValue(), persistentFieldRecord._primitiveRawDataBuffer, fieldTypeEnum );
                break;

            case _short:

                result = compare( ((Short) primitiveWrapper).shortValue(), persistentFieldRecord._primitiveRawDataBuffer, fieldTypeEnum );
                break;

            case _int:

                result = compare( ((Integer) primitiveWrapper).intValue(), persistentFieldRecord._primitiveRawDataBuffer, fieldTypeEnum );
                break;

            case _long:

                result = compare( ((Long) primitiveWrapper).longValue(), persistentFieldRecord._primitiveRawDataBuffer, fieldTypeEnum );
                break;

            case _double:

                result = compare( ((Double) primitiveWrapper).doubleValue(), persistentFieldRecord._primitiveRawDataBuffer, fieldTypeEnum );
                break;

            case _float:

                result = compare( ((Float) primitiveWrapper).floatValue(), persistentFieldRecord._primitiveRawDataBuffer, fieldTypeEnum );
                break;

            default:
                
               throw new JodbIOException();
        }
        
        if( result < 0 ) {
            return JODBConstants.COMPARE_RESULT.SMALLER;
        } 
        else if( result > 0 ) {
            return JODBConstants.COMPARE_RESULT.GREATER;
        } else {
            return JODBConstants.COMPARE_RESULT.EQUAL;
        }
    }
    
    public static int compare( boolean val, 
                               ByteBuffer rawPrimitiveData, 
                               PRIMITIVES_ENUMERATION rawPrimitiveDataType ) throws JodbIOException {
        
        int val1 = val ? 1 : 0;

        switch(rawPrimitiveDataType) {

            case _boolean:
            
                boolean boolVal2 = val1 > 0;
                boolean boolVal1 = rawPrimitiveData.get(0) > 0;
                
                return boolVal2 == boolVal1 ? 0 : boolVal2 ? 1:-1;

            case _char:

                return val1 - rawPrimitiveData.getChar(0);

            case _byte:

                return val1 - rawPrimitiveData.get(0);

            case _short:

                return val1 - rawPrimitiveData.getShort(0);

            case _int:

                int intVal2  = rawPrimitiveData.getInt(0);

                return val1 < intVal2 ? -1 : val1 == intVal2 ? 0 :1;

            case _long:

                long val22 = val1;
                long longVal2 = rawPrimitiveData.getLong(0);

                return val22 < longVal2 ? -1 : val22 == longVal2 ? 0 : 1;

            case _double:

                double dval2 = val1;
                double dval1 = rawPrimitiveData.getDouble(0);

                return Double.compare(dval2, dval1);

            case _float:
                
                float fval2 = val1;
                float fval1 = rawPrimitiveData.getFloat(0);
                
                return Float.compare(fval2, fval1);

            default:
                
                throw new JodbIOException("Unknown primitive type" + rawPrimitiveDataType );
        }
    }

    
    public static int compare( byte val, 
                               ByteBuffer rawPrimitiveData, 
                               PRIMITIVES_ENUMERATION rawPrimitiveDataType ) throws JodbIOException {
        
        switch(rawPrimitiveDataType) {

            case _boolean:
            
                boolean booleanVal2 = val > 0;
                boolean booleanVal1 = rawPrimitiveData.get(0) > 0;
                
                return booleanVal2 == booleanVal1 ? 0 : booleanVal2 ? 1:-1;

            case _char:

                return val - rawPrimitiveData.getChar(0);

            case _byte:

                return val - rawPrimitiveData.get(0);

            case _short:

                return val - rawPrimitiveData.getShort(0);

            case _int:

                int val12 =  val;
                int intVal2  = rawPrimitiveData.getInt(0);

                return val12 < intVal2 ? -1 : val12 == intVal2 ? 0 :1;

            case _long:

                long val22 =  val;
                long longVal2  = rawPrimitiveData.getLong(0);

                return val22 < longVal2 ? -1 : val22 == longVal2 ? 0 :1;

            case _double:

                double val32 =  val;
                double double2  = rawPrimitiveData.getDouble(0);

                return Double.compare(val32, double2);

            case _float:
                
                float val42 =  val;
                float float2  = rawPrimitiveData.getFloat(0);

                return Float.compare(val42, float2);

            default:
                
                throw new JodbIOException("Unknown primitive type" + rawPrimitiveDataType );
        }
    }
    
    public static int compare( short val, 
                               ByteBuffer rawPrimitiveData, 
                               PRIMITIVES_ENUMERATION rawPrimitiveDataType ) throws JodbIOException {
        
        switch(rawPrimitiveDataType) {

            case _boolean:
            
                boolean booleanVal2 = val > 0;
                boolean booleanVal1 = rawPrimitiveData.get(0) > 0;
                
                return booleanVal2 == booleanVal1 ? 0 : booleanVal2 ? 1:-1;

            case _char:

                return val - rawPrimitiveData.getChar(0);

            case _byte:

                return val - rawPrimitiveData.get(0);

            case _short:

                return val - rawPrimitiveData.getShort(0);

            case _int:

                int val12 =  val;
                int intVal2  = rawPrimitiveData.getInt(0);

                return val12 < intVal2 ? -1 : val12 == intVal2 ? 0 :1;

            case _long:

                long val22 =  val;
                long longVal2  = rawPrimitiveData.getLong(0);

                return val22 < longVal2 ? -1 : val22 == longVal2 ? 0 :1;

            case _double:

                double val32 =  val;
                double double2  = rawPrimitiveData.getDouble(0);

                return Double.compare(val32, double2);

            case _float:
                
                float val42 =  val;
                float float2  = rawPrimitiveData.getFloat(0);

                return Float.compare(val42, float2);

            default:
                
                throw new JodbIOException("Unknown primitive type" + rawPrimitiveDataType );
        }
    }
    
    public static int compare( char val, 
                               ByteBuffer rawPrimitiveData, 
                               PRIMITIVES_ENUMERATION rawPrimitiveDataType ) throws JodbIOException {
        
        switch(rawPrimitiveDataType) {

            case _boolean:
            
                boolean booleanVal2 = val > '\u0000';
                boolean booleanVal1 = rawPrimitiveData.get(0) > 0;
                
                return booleanVal2 == booleanVal1 ? 0 : booleanVal2 ? 1:-1;

            case _char:

                return val - rawPrimitiveData.getChar(0);

            case _byte:

                return val - rawPrimitiveData.get(0);

            case _short:

                return val - rawPrimitiveData.getShort(0);

            case _int:

                int val12 =  val;
                int intVal2  = rawPrimitiveData.getInt(0);

                return val12 < intVal2 ? -1 : val12 == intVal2 ? 0 :1;

            case _long:

                long val22 =  val;
                long longVal2  = rawPrimitiveData.getLong(0);

                return val22 < longVal2 ? -1 : val22 == longVal2 ? 0 :1;

            case _double:

                double val32 =  val;
                double double2  = rawPrimitiveData.getDouble(0);

                return Double.compare(val32, double2);

            case _float:
                
                float val42 =  val;
                float float2  = rawPrimitiveData.getFloat(0);

                return Float.compare(val42, float2);

            default:
                
                throw new JodbIOException("Unknown primitive type" + rawPrimitiveDataType );
        }
    }
    
    public static int compare( int val, 
                               ByteBuffer rawPrimitiveData, 
                               PRIMITIVES_ENUMERATION rawPrimitiveDataType ) throws JodbIOException {
        
        switch(rawPrimitiveDataType) {

            case _boolean:
            
                boolean booleanVal2 = val > 0;
                boolean booleanVal1 = rawPrimitiveData.get(0) > 0;
                
                return booleanVal2 == booleanVal1 ? 0 : booleanVal2 ? 1:-1;

            case _char:

                char valC2 = rawPrimitiveData.getChar(0);

                return val < valC2 ? -1 : val == valC2 ? 0 :1;

            case _byte:

                byte valB2 = rawPrimitiveData.get(0);

                return val < valB2 ? -1 : val == valB2 ? 0 :1;

            case _short:

                short valS2 = rawPrimitiveData.getShort(0);

                return val < valS2 ? -1 : val == valS2 ? 0 :1;

            case _int:

                int intVal2  = rawPrimitiveData.getInt(0);

                return val < intVal2 ? -1 : val == intVal2 ? 0 :1;

            case _long:

                long val22 =  val;
                long longVal2  = rawPrimitiveData.getLong(0);

                return val22 < longVal2 ? -1 : val22 == longVal2 ? 0 :1;

            case _double:

                double val32 =  val;
                double double2  = rawPrimitiveData.getDouble(0);

                return Double.compare(val32, double2);

            case _float:
                
                float val42 =  val;
                float float2  = rawPrimitiveData.getFloat(0);

                return Float.compare(val42, float2);

            default:
                
                throw new JodbIOException("Unknown primitive type" + rawPrimitiveDataType );
        }
    }
    
    public static int compare( long val, 
                               ByteBuffer rawPrimitiveData, 
                               PRIMITIVES_ENUMERATION rawPrimitiveDataType ) throws JodbIOException {
        
        switch(rawPrimitiveDataType) {

            case _boolean:
            
                boolean booleanVal2 = val > 0;
                boolean booleanVal1 = rawPrimitiveData.get(0) > 0;
                
                return booleanVal2 == booleanVal1 ? 0 : booleanVal2 ? 1:-1;

            case _char:

                char charVal2 = rawPrimitiveData.getChar(0);

                return val < charVal2 ? -1 : val == charVal2 ? 0 :1;

            case _byte:

                byte byteVal = rawPrimitiveData.get(0);

                return val < byteVal ? -1 : val == byteVal ? 0 :1;

            case _short:

                short shortVal2 = rawPrimitiveData.getShort(0);

                return val < shortVal2 ? -1 : val == shortVal2 ? 0 :1;

            case _int:

                int intVal2  = rawPrimitiveData.getInt(0);

                return val < intVal2 ? -1 : val == intVal2 ? 0 :1;

            case _long:

                long longVal2  = rawPrimitiveData.getLong(0);

                return val < longVal2 ? -1 : val == longVal2 ? 0 :1;

            case _double:

                double val32 =  val;
                double double2  = rawPrimitiveData.getDouble(0);

                return val < double2 ? -1 : val32 == double2 ? 0 :1;

            case _float:
                
                float float2  = rawPrimitiveData.getFloat(0);

                return val < float2 ? -1 : val == float2 ? 0 :1;

            default:
                
                throw new JodbIOException("Unknown primitive type" + rawPrimitiveDataType );
        }
    }
    
    public static int compare( double val, 
                               ByteBuffer rawPrimitiveData, 
                               PRIMITIVES_ENUMERATION rawPrimitiveDataType ) throws JodbIOException {
        
        switch(rawPrimitiveDataType) {

            case _boolean:
            
                boolean booleanVal2 = val > 0;
                boolean booleanVal1 = rawPrimitiveData.get(0) > 0;
                
                return booleanVal2 == booleanVal1 ? 0 : booleanVal2 ? 1:-1;

            case _char:

                char charVal2 = rawPrimitiveData.getChar(0);

                return val < charVal2 ? -1 : val == charVal2 ? 0 :1;

            case _byte:

                byte byteVal = rawPrimitiveData.get(0);

                return val < byteVal ? -1 : val == byteVal ? 0 :1;

            case _short:

                short shortVal2 = rawPrimitiveData.getShort(0);

                return val < shortVal2 ? -1 : val == shortVal2 ? 0 :1;

            case _int:

                int intVal2  = rawPrimitiveData.getInt(0);

                return val < intVal2 ? -1 : val == intVal2 ? 0 :1;

            case _long:

                long longVal2  = rawPrimitiveData.getLong(0);

                return val < longVal2 ? -1 : val == longVal2 ? 0 :1;

            case _double:

                double double2  = rawPrimitiveData.getDouble(0);

                return val < double2 ? -1 : val == double2 ? 0 :1;

            case _float:
                
                float float2  = rawPrimitiveData.getFloat(0);

                return val < float2 ? -1 : val == float2 ? 0 :1;

            default:
                
                throw new JodbIOException("Unknown primitive type" + rawPrimitiveDataType );
        }
    }
    
    
    public static int compare( float val, 
                               ByteBuffer rawPrimitiveData, 
                               PRIMITIVES_ENUMERATION rawPrimitiveDataType ) throws JodbIOException {
        
        switch(rawPrimitiveDataType) {

            case _boolean:
            
                boolean booleanVal2 = val > 0;
                boolean booleanVal1 = rawPrimitiveData.get(0) > 0;
                
                return booleanVal2 == booleanVal1 ? 0 : booleanVal2 ? 1:-1;

            case _char:

                char charVal2 = rawPrimitiveData.getChar(0);

                return val < charVal2 ? -1 : val == charVal2 ? 0 :1;

            case _byte:

                byte byteVal = rawPrimitiveData.get(0);

                return val < byteVal ? -1 : val == byteVal ? 0 :1;

            case _short:

                short shortVal2 = rawPrimitiveData.getShort(0);

                return val < shortVal2 ? -1 : val == shortVal2 ? 0 :1;

            case _int:

                int intVal2  = rawPrimitiveData.getInt(0);

                return val < intVal2 ? -1 : val == intVal2 ? 0 :1;

            case _long:

                long longVal2  = rawPrimitiveData.getLong(0);

                return val < longVal2 ? -1 : val == longVal2 ? 0 :1;

            case _double:

                double val32 =  val;
                double double2  = rawPrimitiveData.getDouble(0);

                return val < double2 ? -1 : val32 == double2 ? 0 :1;

            case _float:
                
                float float2  = rawPrimitiveData.getFloat(0);

                return val < float2 ? -1 : val == float2 ? 0 :1;

            default:
                
                throw new JodbIOException("Unknown primitive type" + rawPrimitiveDataType );
        }
    }
    
    public static JODBConstants.COMPARE_RESULT compare( Object primitiveWrapper, Field field, Object obj ) throws JodbIOException {

        PRIMITIVES_ENUMERATION primitiveTypeEnum = getEnumeratedType(primitiveWrapper.getClass().getName());
        PRIMITIVES_ENUMERATION fieldTypeEnum = getEnumeratedType(field.getType().getName());
        
        int result;
        
        switch(primitiveTypeEnum) {
        
            case _boolean:
            
                result = compare( ((Boolean) primitiveWrapper).booleanValue(), field, obj, fieldTypeEnum );
                break;

            case _char:

                result = compare( ((Character) primitiveWrapper).charValue(), field, obj, fieldTypeEnum );
                break;
            
            case _byte:

                result = compare( ((Byte) primitiveWrapper).byteValue(), field, obj, fieldTypeEnum );
                break;

            case _short:

                result = compare( ((Short) primitiveWrapper).shortValue(), field, obj, fieldTypeEnum );
                break;

            case _int:

                result = compare( ((Integer) primitiveWrapper).intValue(), field, obj, fieldTypeEnum );
                break;

            case _long:

                result = compare( ((Long) primitiveWrapper).longValue(), field, obj, fieldTypeEnum );
                break;

            case _double:

                result = compare( ((Double) primitiveWrapper).doubleValue(), field, obj, fieldTypeEnum );
                break;

            case _float:

                result = compare( ((Float) primitiveWrapper).floatValue(), field, obj, fieldTypeEnum );
                break;

            default:
                
               throw new JodbIOException();
        }
        
        if( result < 0 ) {
            return JODBConstants.COMPARE_RESULT.SMALLER;
        } 
        else if( result > 0 ) {
            return JODBConstants.COMPARE_RESULT.GREATER;
        } else {
            return JODBConstants.COMPARE_RESULT.EQUAL;
        }
    }

    public static int compare( boolean val, 
                               Field field, 
                               Object obj, 
                               PRIMITIVES_ENUMERATION fieldDataType ) throws JodbIOException {

        try {
        
            int val1 = val ? 1:0;

            switch(fieldDataType) {
    
                case _boolean:
                
                    boolean valB1 = val;
                    boolean valB2 = field.getBoolean(obj);
                    
                    return valB1 == valB2 ? 0 : valB1 ? 1:-1;
    
                case _char:
    
                    char valC2 = field.getChar(obj);
                    return val1 < valC2 ? -1 : val1 == valC2 ? 0 :1;
    
                case _byte:
    
                    byte byteVal2 = field.getByte(obj);

                    return val1 < byteVal2 ? -1 : val1 == byteVal2 ? 0 :1;
    
                case _short:
    
                    short valS2 = field.getShort(obj);

                    return val1 < valS2 ? -1 : val1 == valS2 ? 0 :1;
    
                case _int:
    
                    int intVal2  = field.getInt(obj);

                    return val1 < intVal2 ? -1 : val1 == intVal2 ? 0 :1;
    
                case _long:
    
                    long val22  = val1;
                    long longVal2  = field.getLong(obj);

                    return val22 < longVal2 ? -1 : val22 == longVal2 ? 0 :1;
    
                case _double:
    
                    double val32  = val1;
                    double double2  = field.getDouble(obj);

                    return val32 < double2 ? -1 : val32 == double2 ? 0 :1;
    
                case _float:
                    
                    float val42  = val1;
                    float float2  = field.getFloat(obj);

                    return val42 < float2 ? -1 : val42 == float2 ? 0 :1;
    
                default:
                    
                    throw new IOException("Unknown primitive type" + fieldDataType );
            }
        }
        catch( Exception e ) {
            
            throw new JodbIOException( e );
        }
    }
    
    public static int compare( byte val,
                               Field field, 
                               Object obj, 
                               PRIMITIVES_ENUMERATION fieldDataType ) throws JodbIOException {

        try {
        
            switch(fieldDataType) {
    
                case _boolean:
                
                    boolean valB1 = val > 0;
                    boolean valB2 = field.getBoolean(obj);
                    
                    return valB1 == valB2 ? 0 : valB1 ? 1:-1;
    
                case _char:
    
                    char valC2 = field.getChar(obj);
                    return val < valC2 ? -1 : val == valC2 ? 0 :1;
    
                case _byte:
    
                    byte byteVal2 = field.getByte(obj);

                    return val < byteVal2 ? -1 : val == byteVal2 ? 0 :1;
    
                case _short:
    
                    short valS2 = field.getShort(obj);

                    return val < valS2 ? -1 : val == valS2 ? 0 :1;
    
                case _int:
    
                    int  intVal2  = field.getInt(obj);

                    return val < intVal2 ? -1 : val == intVal2 ? 0 :1;
    
                case _long:
    
                    long  longVal2 = field.getLong(obj);

                    return val < longVal2 ? -1 : val == longVal2 ? 0 :1;
    
                case _double:
    
                    double doubleVal2  = field.getDouble(obj);

                    return val < doubleVal2 ? -1 : val == doubleVal2 ? 0 :1;
    
                case _float:
                    
                    float floatVal2  = field.getFloat(obj);

                    return val < floatVal2 ? -1 : val == floatVal2 ? 0 :1;
    
                default:
                    
                    throw new IOException("Unknown primitive type" + fieldDataType );
            }
        }
        catch( Exception e ) {
            
            throw new JodbIOException( e );
        }
    }
    
    public static int compare( char val,
                               Field field, 
                               Object obj, 
                               PRIMITIVES_ENUMERATION fieldDataType ) throws JodbIOException {

        try {
        
            switch(fieldDataType) {
    
                case _boolean:
                
                    boolean valB1 = val > '\u0000';
                    boolean valB2 = field.getBoolean(obj);
                    
                    return valB1 == valB2 ? 0 : valB1 ? 1:-1;
    
                case _char:
    
                    char valC2 = field.getChar(obj);
                    return val < valC2 ? -1 : val == valC2 ? 0 :1;
    
                case _byte:
    
                    byte byteVal2 = field.getByte(obj);

                    return val < byteVal2 ? -1 : val == byteVal2 ? 0 :1;
    
                case _short:
    
                    short valS2 = field.getShort(obj);

                    return val < valS2 ? -1 : val == valS2 ? 0 :1;
    
                case _int:
    
                    int intVal2  = field.getInt(obj);

                    return val < intVal2 ? -1 : val == intVal2 ? 0 :1;
    
                case _long:
    
                    long longVal2  = field.getLong(obj);

                    return val < longVal2 ? -1 : val == longVal2 ? 0 :1;
    
                case _double:
    
                    double doubleVal2  = field.getDouble(obj);

                    return val < doubleVal2 ? -1 : val == doubleVal2 ? 0 :1;
    
                case _float:
                    
                    float floatVal2  = field.getFloat(obj);

                    return val < floatVal2 ? -1 : val == floatVal2 ? 0 :1;
    
                default:
                    
                    throw new IOException("Unknown primitive type" + fieldDataType );
            }
        }
        catch( Exception e ) {
            
            throw new JodbIOException( e );
        }
    }
    
    public static int compare( short val,
                               Field field, 
                               Object obj, 
                               PRIMITIVES_ENUMERATION fieldDataType ) throws JodbIOException {

        try {
        
            switch(fieldDataType) {
    
                case _boolean:
                
                    boolean valB1 = val > 0;
                    boolean valB2 = field.getBoolean(obj);
                    
                    return valB1 == valB2 ? 0 : valB1 ? 1:-1;
    
                case _char:
    
                    char valC2 = field.getChar(obj);
                    return val < valC2 ? -1 : val == valC2 ? 0 :1;
    
                case _byte:
    
                    byte byteVal2 = field.getByte(obj);

                    return val < byteVal2 ? -1 : val == byteVal2 ? 0 :1;
    
                case _short:
    
                    short valS2 = field.getShort(obj);

                    return val < valS2 ? -1 : val == valS2 ? 0 :1;
    
                case _int:
    
                    int intVal2  = field.getInt(obj);

                    return val < intVal2 ? -1 : val == intVal2 ? 0 :1;
    
                case _long:
    
                    long longVal2  = field.getLong(obj);

                    return val < longVal2 ? -1 : val == longVal2 ? 0 :1;
    
                case _double:
    
                    double doubleVal2  = field.getDouble(obj);

                    return val < doubleVal2 ? -1 : val == doubleVal2 ? 0 :1;
    
                case _float:
                    
                    float floatVal2  = field.getFloat(obj);

                    return val < floatVal2 ? -1 : val == floatVal2 ? 0 :1;
    
                default:
                    
                    throw new IOException("Unknown primitive type" + fieldDataType );
            }
        }
        catch( Exception e ) {
            
            throw new JodbIOException( e );
        }
    }
    
    public static int compare( int val,
                               Field field, 
                               Object obj, 
                               PRIMITIVES_ENUMERATION fieldDataType ) throws JodbIOException {

        try {
        
            switch(fieldDataType) {
    
                case _boolean:
                
                    boolean valB1 = val > 0;
                    boolean valB2 = field.getBoolean(obj);
                    
                    return valB1 == valB2 ? 0 : valB1 ? 1:-1;
    
                case _char:
    
                    char valC2 = field.getChar(obj);
                    return val < valC2 ? -1 : val == valC2 ? 0 :1;
    
                case _byte:
    
                    byte byteVal2 = field.getByte(obj);

                    return val < byteVal2 ? -1 : val == byteVal2 ? 0 :1;
    
                case _short:
    
                    short valS2 = field.getShort(obj);

                    return val < valS2 ? -1 : val == valS2 ? 0 :1;
    
                case _int:
    
                    int intVal2  = field.getInt(obj);

                    return val < intVal2 ? -1 : val == intVal2 ? 0 :1;
    
                case _long:
    
                    long longVal2  = field.getLong(obj);

                    return val < longVal2 ? -1 : val == longVal2 ? 0 :1;
    
                case _double:
    
                    double doubleVal2  = field.getDouble(obj);

                    return val < doubleVal2 ? -1 : val == doubleVal2 ? 0 :1;
    
                case _float:
                    
                    float floatVal2  = field.getFloat(obj);

                    return val < floatVal2 ? -1 : val == floatVal2 ? 0 :1;
    
                default:
                    
                    throw new IOException("Unknown primitive type" + fieldDataType );
            }
        }
        catch( Exception e ) {
            
            throw new JodbIOException( e );
        }
    }
    
    public static int compare( long val,
                               Field field, 
                               Object obj, 
                               PRIMITIVES_ENUMERATION fieldDataType ) throws JodbIOException {

        try {
        
            switch(fieldDataType) {
    
                case _boolean:
                
                    boolean valB1 = val > 0;
                    boolean valB2 = field.getBoolean(obj);
                    
                    return valB1 == valB2 ? 0 : valB1 ? 1:-1;
    
                case _char:
    
                    char valC2 = field.getChar(obj);
                    return val < valC2 ? -1 : val == valC2 ? 0 :1;
    
                case _byte:
    
                    byte byteVal2 = field.getByte(obj);

                    return val < byteVal2 ? -1 : val == byteVal2 ? 0 :1;
    
                case _short:
    
                    short valS2 = field.getShort(obj);

                    return val < valS2 ? -1 : val == valS2 ? 0 :1;
    
                case _int:
    
                    int intVal2  = field.getInt(obj);

                    return val < intVal2 ? -1 : val == intVal2 ? 0 :1;
    
                case _long:
    
                    long longVal2  = field.getLong(obj);

                    return val < longVal2 ? -1 : val == longVal2 ? 0 :1;
    
                case _double:
    
                    double doubleVal2  = field.getDouble(obj);

                    return val < doubleVal2 ? -1 : val == doubleVal2 ? 0 :1;
    
                case _float:
                    
                    float floatVal2  = field.getFloat(obj);

                    return val < floatVal2 ? -1 : val == floatVal2 ? 0 :1;
    
                default:
                    
                    throw new IOException("Unknown primitive type" + fieldDataType );
            }
        }
        catch( Exception e ) {
            
            throw new JodbIOException( e );
        }
    }
    
    public static int compare( float val,
                               Field field, 
                               Object obj, 
                               PRIMITIVES_ENUMERATION fieldDataType ) throws JodbIOException {

        try {
        
            switch(fieldDataType) {
    
                case _boolean:
                
                    boolean valB1 = val > 0;
                    boolean valB2 = field.getBoolean(obj);
                    
                    return valB1 == valB2 ? 0 : valB1 ? 1:-1;
    
                case _char:
    
                    char valC2 = field.getChar(obj);
                    return val < valC2 ? -1 : val == valC2 ? 0 :1;
    
                case _byte:
    
                    byte byteVal2 = field.getByte(obj);

                    return val < byteVal2 ? -1 : val == byteVal2 ? 0 :1;
    
                case _short:
    
                    short valS2 = field.getShort(obj);

                    return val < valS2 ? -1 : val == valS2 ? 0 :1;
    
                case _int:
    
                    int intVal2  = field.getInt(obj);

                    return val < intVal2 ? -1 : val == intVal2 ? 0 :1;
    
                case _long:
    
                    long longVal2  = field.getLong(obj);

                    return val < longVal2 ? -1 : val == longVal2 ? 0 :1;
    
                case _double:
    
                    double doubleVal2  = field.getDouble(obj);

                    return val < doubleVal2 ? -1 : val == doubleVal2 ? 0 :1;
    
                case _float:
                    
                    float floatVal2  = field.getFloat(obj);

                    return val < floatVal2 ? -1 : val == floatVal2 ? 0 :1;
    
                default:
                    
                    throw new IOException("Unknown primitive type" + fieldDataType );
            }
        }
        catch( Exception e ) {
            
            throw new JodbIOException( e );
        }
    }
    
    public static int compare( double val,
                               Field field, 
                               Object obj, 
                               PRIMITIVES_ENUMERATION fieldDataType ) throws JodbIOException {

        try {
        
            switch(fieldDataType) {
    
                case _boolean:
                
                    boolean valB1 = val > 0;
                    boolean valB2 = field.getBoolean(obj);
                    
                    return valB1 == valB2 ? 0 : valB1 ? 1:-1;
    
                case _char:
    
                    char valC2 = field.getChar(obj);
                    return val < valC2 ? -1 : val == valC2 ? 0 :1;
    
                case _byte:
    
                    byte byteVal2 = field.getByte(obj);

                    return val < byteVal2 ? -1 : val == byteVal2 ? 0 :1;
    
                case _short:
    
                    short valS2 = field.getShort(obj);

                    return val < valS2 ? -1 : val == valS2 ? 0 :1;
    
                case _int:
    
                    int intVal2  = field.getInt(obj);

                    return val < intVal2 ? -1 : val == intVal2 ? 0 :1;
    
                case _long:
    
                    long longVal2  = field.getLong(obj);

                    return val < longVal2 ? -1 : val == longVal2 ? 0 :1;
    
                case _double:
    
                    double doubleVal2  = field.getDouble(obj);

                    return val < doubleVal2 ? -1 : val == doubleVal2 ? 0 :1;
    
                case _float:
                    
                    float floatVal2  = field.getFloat(obj);

                    return val < floatVal2 ? -1 : val == floatVal2 ? 0 :1;
    
                default:
                    
                    throw new IOException("Unknown primitive type" + fieldDataType );
            }
        }
        catch( Exception e ) {
            
            throw new JodbIOException( e );
        }
    }
}
