package com.zalvito.jodb.util;

import com.zalvito.jodb.core.JODBConstants;
import com.zalvito.jodb.core.JodbIOException;
import com.zalvito.jodb.core.io.JODBIOBase;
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
		_boolean,_byte,_short,_char,_int,_long,_float,_double
	}
	
	//be aware, there is an implementation assumption with each row in string mathcing type with the method name called for
	//the primitive type in the first field - types hierarchy is somehow important to keep
	private static final Object [][] PRIMITIVE_MATRIX = {
		{boolean.class,new Boolean(false),"readBoolean","writeBoolean", boolean.class,PRIMITIVES_ENUMERATION._boolean},
		{byte.class,new Byte((byte)0),"readByte","writeByte", int.class,PRIMITIVES_ENUMERATION._byte},
		{short.class,new Short((short)0),"readShort","writeShort", int.class,PRIMITIVES_ENUMERATION._short},
		{char.class,new Character('\u0000'),"readChar","writeChar", int.class,PRIMITIVES_ENUMERATION._char},
		{int.class,new Integer(0),"readInt","writeInt", int.class,PRIMITIVES_ENUMERATION._int},
		{long.class,new Long(0),"readLong","writeLong", long.class,PRIMITIVES_ENUMERATION._long},
		{float.class,new Float(0),"readFloat","writeFloat", float.class,PRIMITIVES_ENUMERATION._float},
		{double.class,new Double(0),"readDouble","writeDouble", double.class,PRIMITIVES_ENUMERATION._double}
	};	
	
	private static class PrimitiveTypeDataContainer {
		private Method _dataOutputWriteMethod;
		private Class _primitiveClass;
		private int _size;
		private PRIMITIVES_ENUMERATION _primitivesEnumeration;
		private Object _defaultWrapperInstance;
		private ByteBuffer _defaultValueAsByteBuffer;
	}
	
	private static HashMap<Object,PrimitiveTypeDataContainer> _primitiveAccessoriesPool = new HashMap<Object,PrimitiveTypeDataContainer>();
	
	static {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutput dos = new DataOutputStream(bos);
		try {
			for(int i=0;i<PRIMITIVE_MATRIX.length;i++) {
				Object[] values = PRIMITIVE_MATRIX[i];
				
				PrimitiveTypeDataContainer container =
					new PrimitiveTypeDataContainer();
				
				//the value used for probing shall be mapped to java default value for the class
				container._primitiveClass = (Class)values[0];
				container._defaultWrapperInstance = values[1];
				
				container._dataOutputWriteMethod = 
					dos.getClass().getMethod(values[3].toString(),(Class)values[4]);
				int startOffset = bos.size();
				container._dataOutputWriteMethod.invoke(dos,container._defaultWrapperInstance);
				container._size = bos.size() - startOffset;
				
				//default value as a zero-filled read-only buffer of the written size
				container._defaultValueAsByteBuffer = ByteBuffer.allocate(container._size);
				container._defaultValueAsByteBuffer.limit(container._size);
				container._defaultValueAsByteBuffer = container._defaultValueAsByteBuffer.asReadOnlyBuffer();											
				
				container._primitivesEnumeration = (PRIMITIVES_ENUMERATION)values[5];
				
				_primitiveAccessoriesPool.put(container._primitiveClass.getName(), container);
				_primitiveAccessoriesPool.put(container._defaultWrapperInstance.getClass().getName(), container);
				_primitiveAccessoriesPool.put(container._primitivesEnumeration, container);
			}
		
		} catch(Exception err) {
			throw new Error(err);
		}
	}
	
	public static Object getDefaultWrapperInstance(String type) throws JodbIOException {
		PrimitiveTypeDataContainer container = _primitiveAccessoriesPool.get(type);
		if(container == null) throw new JodbIOException("unknown primitive " + type);
		return container._defaultWrapperInstance;
	}	
	
	public static Object getDefaultWrapperInstance(PRIMITIVES_ENUMERATION type) throws JodbIOException {
		PrimitiveTypeDataContainer container = _primitiveAccessoriesPool.get(type);
		if(container == null) throw new JodbIOException("unknown primitive " + type);
		return container._defaultWrapperInstance;
	}
	
	public static ByteBuffer getDefaultValueAsByteBuffer(Class clazz) throws JodbIOException {
		PrimitiveTypeDataContainer container = _primitiveAccessoriesPool.get(clazz);
		if(container == null) throw new JodbIOException("unknown primitive " + clazz);
		return container._defaultValueAsByteBuffer;
	}
	
	public static ByteBuffer getDefaultValueAsByteBuffer(String type) throws JodbIOException {
		PrimitiveTypeDataContainer container = _primitiveAccessoriesPool.get(type);
		if(container == null) throw new JodbIOException("unknown primitive " + type);
		return container._defaultValueAsByteBuffer;
	}	
	
	public static boolean isPrimitiveWrapper(String className) {
		PrimitiveTypeDataContainer container = _primitiveAccessoriesPool.get(className);
		return container != null;
	}

	
	public static int getDataOutputWriteLen(Class primitiveClass) throws JodbIOException {
		return getDataOutputWriteLen(primitiveClass.getName());
	}
	
	public static int getDataOutputWriteLen(String primitiveClass) throws JodbIOException {
		PrimitiveTypeDataContainer data = _primitiveAccessoriesPool.get(primitiveClass);
		if(data == null) throw new JodbIOException("can't find description for primitive " + primitiveClass);
		return data._size;
	}	
	
	public static PRIMITIVES_ENUMERATION getEnumeratedType(String primitiveClass) throws JodbIOException {
		PrimitiveTypeDataContainer data = _primitiveAccessoriesPool.get(primitiveClass);
		if(data == null) throw new JodbIOException("can't find description for primitive " + primitiveClass);
		return data._primitivesEnumeration;
	}
	
	public static PRIMITIVES_ENUMERATION getEnumeratedType(int primitiveTypeID,JODBIOBase base) throws JodbIOException {
		String type = base.getClassTypeForID(primitiveTypeID);
		if(type == null) {
			throw new JodbIOException("no type definition for ID " + primitiveTypeID);
		}
		return getEnumeratedType(type);
	}	
	
	public static PRIMITIVES_ENUMERATION findMutuallyAcceptibleEnumeratedType(Class class1,Class class2) throws JodbIOException {
		PrimitiveTypeDataContainer data1 = _primitiveAccessoriesPool.get(class1.getName());
		PrimitiveTypeDataContainer data2 = _primitiveAccessoriesPool.get(class2.getName());
		
		if(data1 == null || data2 == null)  throw new JodbIOException("can't find description for primitive " + class1 + " " + class2);
		
		return data1._primitivesEnumeration.ordinal() > data2._primitivesEnumeration.ordinal()?
				data1._primitivesEnumeration : data2._primitivesEnumeration;
	}	
	
	
	public static Class primitiveClassForName(String name) {
		PrimitiveTypeDataContainer data = _primitiveAccessoriesPool.get(name);
		
		if(data == null) return null;
		
		return data._primitiveClass;
	}
	
	public static void primitiveToByteBuffer(Object obj,Field field,ByteBuffer byteBuffer) throws IllegalArgumentException, IOException {
		try {String type = field.getType().getName();

			if(type.equals("byte")){
				byteBuffer.put(field.getByte(obj));        				                     
			} else if(type.equals("int")){
				byteBuffer.putInt(field.getInt(obj));      				                   
			} else if(type.equals("short")){
				byteBuffer.putShort(field.getShort(obj));  				                     
			} else if(type.equals("boolean")){
				byteBuffer.put((byte)(field.getBoolean(obj)?1:0));
			} else if(type.equals("long")){
				byteBuffer.putLong(field.getLong(obj));
			} else if(type.equals("char")){
				byteBuffer.putChar(field.getChar(obj));    				                   
			} else if(type.equals("float")){
				byteBuffer.putFloat(field.getFloat(obj));  				                   
			} else if(type.equals("double")){
				byteBuffer.putDouble(field.getDouble(obj));				   
			} else {
				throw new JodbIOException("Unknown primitive type");
			}				
		} catch (IllegalAccessException err) {
			throw new JodbIOException();
		}
	}
	
	
	public static Object getAsWrappedPrimitive(PRIMITIVES_ENUMERATION enumeratedPrimitiveType,ByteBuffer rawPrimitiveData) throws IOException {
    	switch(enumeratedPrimitiveType) {
		case _boolean:
            return rawPrimitiveData.get(0)!=0;
		case _byte:
            return rawPrimitiveData.get(0);
		case _char:
            return rawPrimitiveData.getChar(0);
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
		}
        
		throw new IOException("Unknown primitive type" + enumeratedPrimitiveType);
	}

	public static int comparePrimitives(Object value,ByteBuffer rawPrimitiveData) throws IOException {
		PRIMITIVES_ENUMERATION enumeratedPrimitiveType = PrimitiveJavaTypesUtil.getEnumeratedType(
				value.getClass().getName());
		return comparePrimitives(value,enumeratedPrimitiveType, rawPrimitiveData);
	}

	public static int comparePrimitives(Object value,PRIMITIVES_ENUMERATION enumeratedPrimitiveType,ByteBuffer rawPrimitiveData) throws IOException {
    	switch(enumeratedPrimitiveType) {
		case _boolean:	{
            boolean bool1 = ((Boolean)value).booleanValue();
            boolean bool2 = rawPrimitiveData.get(0)!=0;
            return  bool1==bool2?0:bool1?1:-1;
    		}
    	
		case _byte:
            return ((Byte)value).byteValue()- rawPrimitiveData.get(0);
    		
		case _char:
            return ((Character)value).charValue()-rawPrimitiveData.getChar(0);
		
		case _short:
            return ((Short)value).shortValue()-rawPrimitiveData.getShort(0);
		
		case _int:
            return ((Integer)value).intValue()-rawPrimitiveData.getInt(0);
		
		case _long:	{
            long lval1 = ((Long)value).longValue();
            long lval2 = rawPrimitiveData.getLong(0);
            return lval1<lval2?-1:lval1==lval2?0:1;
    		}		
		
		case _double: {
            double dval1 = ((Double)value).doubleValue();
            double dval2 = rawPrimitiveData.getDouble(0);
            return Double.compare(dval1,dval2);
        	}
		
		
		case _float: {
			float fval1 = ((Float)value).floatValue();
			float fval2 = rawPrimitiveData.getFloat(0);
            return Float.compare(fval1,fval2);
		    }
		}  
        
		throw new IOException(
				"Unknown primitive type" + value.getClass());
	}
	
	
	
	public static int comparePrimitives(ByteBuffer byteArrayWrapper,
			int byteArrayIndex,PRIMITIVES_ENUMERATION enumeratedPrimitiveType, ByteBuffer singleValuePrimitive) throws IOException {

		switch(enumeratedPrimitiveType){
			
	    	case _boolean:{
	            boolean bool1 = byteArrayWrapper.get(byteArrayIndex)!=0;
	            boolean bool2 = singleValuePrimitive.get(0)!=0;
	            return  (bool1==bool2?0:bool1?1:-1);
	    	}	
	    		
			case _byte:
	            return byteArrayWrapper.get(byteArrayIndex)-singleValuePrimitive.get(0);

			case _char:
	            return (int)byteArrayWrapper.getChar(byteArrayIndex)-singleValuePrimitive.getChar(0);		
			
			case _short:
	            return byteArrayWrapper.getShort(byteArrayIndex)-singleValuePrimitive.getShort(0);
			
			case _int:
	            return byteArrayWrapper.getInt(byteArrayIndex)-singleValuePrimitive.getInt(0);
			
			case _long:	{
	            long lval1 = byteArrayWrapper.getLong(byteArrayIndex);
	            long lval2 = singleValuePrimitive.getLong(0);
	            return lval1<lval2?-1:lval1==lval2?0:1;
			}
			
			case _double: {
	            double dval1 = byteArrayWrapper.getDouble(byteArrayIndex);
	            double dval2 = singleValuePrimitive.getDouble(0);
	            return Double.compare(dval1,dval2);
	        	}
			
			case _float: {
				float fval1 = byteArrayWrapper.getFloat(byteArrayIndex);
				float fval2 = singleValuePrimitive.getFloat(0);
	            return Float.compare(fval1,fval2);
			    }		
		}  
        
		throw new IOException(
				"Unknown primitive type" + byteArrayWrapper.getClass());		
	}

	public static int comparePrimitives(ByteBuffer byteArrayWrapper,
			PRIMITIVES_ENUMERATION enumeratedPrimitiveType, ByteBuffer singleValuePrimitive) throws IOException {
		
		switch(enumeratedPrimitiveType){
		
	    	case _boolean:{
	            boolean bool1 = byteArrayWrapper.get()!=0;
	            boolean bool2 = singleValuePrimitive.get()!=0;
	            return  (bool1==bool2?0:bool1?1:-1);
	    	}	
	    		
			case _byte:
	            return byteArrayWrapper.get()-singleValuePrimitive.get();

			case _char:
	            return (int)byteArrayWrapper.getChar()-singleValuePrimitive.getChar();		
			
			case _short:
	            return byteArrayWrapper.getShort()-singleValuePrimitive.getShort();
			
			case _int:
	            return byteArrayWrapper.getInt()-singleValuePrimitive.getInt();
			
			case _long:	{
	            long lval1 = byteArrayWrapper.getLong();
	            long lval2 = singleValuePrimitive.getLong();
	            return lval1<lval2?-1:lval1==lval2?0:1;
			}
			
			case _double: {
	            double dval1 = byteArrayWrapper.getDouble();
	            double dval2 = singleValuePrimitive.getDouble();
	            return Double.compare(dval1,dval2);
	        	}
			
			case _float: {
				float fval1 = byteArrayWrapper.getFloat();
				float fval2 = singleValuePrimitive.getFloat();
	            return Float.compare(fval1,fval2);
			    }		
		}  
        
		throw new IOException(
				"Unknown primitive type" + byteArrayWrapper.getClass());				
	}	

	
	
	
	public static JODBConstants.COMPARE_RESULT compare(Object primitiveWrapper,ObjectDataContainer.FieldRecord persistentFieldRecord,PRIMITIVES_ENUMERATION fieldTypeEnum) throws JodbIOException {
		PRIMITIVES_ENUMERATION primitiveTypeEnum = getEnumeratedType(primitiveWrapper.getClass().getName());

		int result;
		
		switch(primitiveTypeEnum) {
			case _boolean:
				result = compare(
						((Boolean)primitiveWrapper).booleanValue(),
						persistentFieldRecord._primitiveRawDataBuffer,fieldTypeEnum);
				break;

			case _byte:
				result = compare(
						((Byte)primitiveWrapper).byteValue(),
						persistentFieldRecord._primitiveRawDataBuffer,fieldTypeEnum);
				break;

			case _char:
				result = compare(
						((Character)primitiveWrapper).charValue(),
						persistentFieldRecord._primitiveRawDataBuffer,fieldTypeEnum);
				break;
				
			case _short:
				result = compare(
						((Short)primitiveWrapper).shortValue(),
						persistentFieldRecord._primitiveRawDataBuffer,fieldTypeEnum);
				break;
				
			case _int:
				result = compare(
						((Integer)primitiveWrapper).intValue(),
						persistentFieldRecord._primitiveRawDataBuffer,fieldTypeEnum);
				break;
				
			case _long:
				result = compare(
						((Long)primitiveWrapper).longValue(),
						persistentFieldRecord._primitiveRawDataBuffer,fieldTypeEnum);
				break;

			case _double:
				result = compare(
						((Double)primitiveWrapper).doubleValue(),
						persistentFieldRecord._primitiveRawDataBuffer,fieldTypeEnum);
				break;
				
			case _float:
				result = compare(
						((Float)primitiveWrapper).floatValue(),
						persistentFieldRecord._primitiveRawDataBuffer,fieldTypeEnum);
				break;
				
			default:
				throw new JodbIOException();
		}
        
		if(result < 0) return JODBConstants.COMPARE_RESULT.SMALLER;

		if(result > 0) return JODBConstants.COMPARE_RESULT.GREATER;
		
		return JODBConstants.COMPARE_RESULT.EQUAL;
	}	
	
	
	
	
	
	
	public static int compare(boolean val,ByteBuffer rawPrimitiveData,PRIMITIVES_ENUMERATION rawPrimitiveDataType) throws JodbIOException {
		int val1 = val?1:0;

    	switch(rawPrimitiveDataType) {
    	
		case _boolean:	{
            boolean bool1 = val1>0;
            boolean bool2 = rawPrimitiveData.get(0)>0;
            return  bool1==bool2?0:bool1?1:-1;
    		}
    	
		case _byte:
            return val1-rawPrimitiveData.get(0);
    		
		case _char:
            return val1-rawPrimitiveData.getChar(0);
		
		case _short:
            return val1-rawPrimitiveData.getShort(0);
		
		case _int:
            return val1-rawPrimitiveData.getInt(0);
		
		case _long:	{
            long lval1 = (long)val1;
            long lval2 = rawPrimitiveData.getLong(0);
            return lval1<lval2?-1:lval1==lval2?0:1;
    		}		
		
		case _double: {
            double dval1 = (double)val1;
            double dval2 = rawPrimitiveData.getDouble(0);
            return Double.compare(dval1,dval2);
        	}
		
		
		case _float: {
			float fval1 = (float)val1;
			float fval2 = rawPrimitiveData.getFloat(0);
            return Float.compare(fval1,fval2);
		    }
		}  
        
		throw new JodbIOException(
				"Unknown primitive type" + rawPrimitiveDataType);
	}
	
	public static int compare(byte val1,ByteBuffer rawPrimitiveData,PRIMITIVES_ENUMERATION rawPrimitiveDataType) throws JodbIOException {
    	switch(rawPrimitiveDataType) {
    	
		case _boolean:	{
            boolean bool1 = val1>0;
            boolean bool2 = rawPrimitiveData.get(0)>0;
            return  bool1==bool2?0:bool1?1:-1;
    		}
    	
		case _byte:
            return val1-rawPrimitiveData.get(0);
    		
		case _char:
            return val1-rawPrimitiveData.getChar(0);
		
		case _short:
            return val1-rawPrimitiveData.getShort(0);
		
		case _int:
            return val1-rawPrimitiveData.getInt(0);
		
		case _long:	{
            long lval1 = (long)val1;
            long lval2 = rawPrimitiveData.getLong(0);
            return lval1<lval2?-1:lval1==lval2?0:1;
    		}
		
		case _double: {
            double dval1 = (double)val1;
            double dval2 = rawPrimitiveData.getDouble(0);
            return Double.compare(dval1,dval2);
        	}
		
		
		case _float: {
			float fval1 = (float)val1;
			float fval2 = rawPrimitiveData.getFloat(0);
            return Float.compare(fval1,fval2);
		    }
		}  
        
		throw new JodbIOException(
				"Unknown primitive type" + rawPrimitiveDataType);
	}
	
	public static int compare(short val1,ByteBuffer rawPrimitiveData,PRIMITIVES_ENUMERATION rawPrimitiveDataType) throws JodbIOException {
    	switch(rawPrimitiveDataType) {
    	
		case _boolean:	{
            boolean bool1 = val1>0;
            boolean bool2 = rawPrimitiveData.get(0)>0;
            return  bool1==bool2?0:bool1?1:-1;
    		}
    	
		case _byte:
            return val1-rawPrimitiveData.get(0);
    		
		case _char:
            return val1-rawPrimitiveData.getChar(0);
		
		case _short:
            return val1-rawPrimitiveData.getShort(0);
		
		case _int:
            return val1-rawPrimitiveData.getInt(0);
		
		case _long:	{
            long lval1 = (long)val1;
            long lval2 = rawPrimitiveData.getLong(0);
            return lval1<lval2?-1:lval1==lval2?0:1;
    		}		
		
		case _double: {
            double dval1 = (double)val1;
            double dval2 = rawPrimitiveData.getDouble(0);
            return Double.compare(dval1,dval2);
        	}
		
		
		case _float: {
			float fval1 = (float)val1;
			float fval2 = rawPrimitiveData.getFloat(0);
            return Float.compare(fval1,fval2);
		    }
		}  
        
		throw new JodbIOException(
				"Unknown primitive type" + rawPrimitiveDataType);
	}
	
	public static int compare(char val1,ByteBuffer rawPrimitiveData,PRIMITIVES_ENUMERATION rawPrimitiveDataType) throws JodbIOException {
    	switch(rawPrimitiveDataType) {
    	
		case _boolean:	{
            boolean bool1 = val1>(char)0;
            boolean bool2 = rawPrimitiveData.get(0)>0;
            return  bool1==bool2?0:bool1?1:-1;
    		}
    	
		case _byte:
            return val1-rawPrimitiveData.get(0);
    		
		case _char:
            return val1-rawPrimitiveData.getChar(0);
		
		case _short:
            return val1-rawPrimitiveData.getShort(0);
		
		case _int:
            return val1-rawPrimitiveData.getInt(0);
		
		case _long:	{
            long lval1 = (long)val1;
            long lval2 = rawPrimitiveData.getLong(0);
            return lval1<lval2?-1:lval1==lval2?0:1;
    		}		
		
		case _double: {
            double dval1 = (double)val1;
            double dval2 = rawPrimitiveData.getDouble(0);
            return Double.compare(dval1,dval2);
        	}
		
		
		case _float: {
			float fval1 = (float)val1;
			float fval2 = rawPrimitiveData.getFloat(0);
            return Float.compare(fval1,fval2);
		    }
		}  
        
		throw new JodbIOException(
				"Unknown primitive type" + rawPrimitiveDataType);
	}
	
	public static int compare(int val1,ByteBuffer rawPrimitiveData,PRIMITIVES_ENUMERATION rawPrimitiveDataType) throws JodbIOException {
    	switch(rawPrimitiveDataType) {
    	
		case _boolean:	{
            boolean bool1 = val1>0;
            boolean bool2 = rawPrimitiveData.get(0)>0;
            return  bool1==bool2?0:bool1?1:-1;
    		}
    	
		case _byte:
            return val1-rawPrimitiveData.get(0);
    		
		case _char:
            return val1-rawPrimitiveData.getChar(0);
		
		case _short:
            return val1-rawPrimitiveData.getShort(0);
		
		case _int:
            return val1-rawPrimitiveData.getInt(0);
		
		case _long:	{
            long lval1 = (long)val1;
            long lval2 = rawPrimitiveData.getLong(0);
            return lval1<lval2?-1:lval1==lval2?0:1;
    		}
		
		case _double: {
            double dval1 = (double)val1;
            double dval2 = rawPrimitiveData.getDouble(0);
            return Double.compare(dval1,dval2);
        	}
		
		
		case _float: {
			float fval1 = (float)val1;
			float fval2 = rawPrimitiveData.getFloat(0);
            return Float.compare(fval1,fval2);
		    }
		}  
        
		throw new JodbIOException(
				"Unknown primitive type" + rawPrimitiveDataType);
	}
	
	public static int compare(long val1,ByteBuffer rawPrimitiveData,PRIMITIVES_ENUMERATION rawPrimitiveDataType) throws JodbIOException {
    	switch(rawPrimitiveDataType) {
    	
		case _boolean:	{
            boolean bool1 = val1>0;
            boolean bool2 = rawPrimitiveData.get(0)>0;
            return  bool1==bool2?0:bool1?1:-1;
    		}
    	
		case _byte:	{
			byte val2 = rawPrimitiveData.get(0);
			return val1<val2?-1:val1==val2?0:1;
			}
    		
		case _char:	{
			char val2 = rawPrimitiveData.getChar(0);
			return val1<val2?-1:val1==val2?0:1;
			}
		
		case _short: {
			short val2 = rawPrimitiveData.getShort(0);
			return val1<val2?-1:val1==val2?0:1;
			}
		
		case _int: {
			int val2 = rawPrimitiveData.getInt(0);
			return val1<val2?-1:val1==val2?0:1;
			}
		
		case _long:	{
			long val2 = rawPrimitiveData.getLong(0);
			return val1<val2?-1:val1==val2?0:1;
    		}		
		
		case _double: {
            double val2 = rawPrimitiveData.getDouble(0);
			return val1<val2?-1:val1==val2?0:1;
        	}
		
		
		case _float: {
			float val2 = rawPrimitiveData.getFloat(0);
			return val1<val2?-1:val1==val2?0:1;
		    }
		}  
        
		throw new JodbIOException(
				"Unknown primitive type" + rawPrimitiveDataType);
	}
	
	
	
	
	public static int compare(double val1,ByteBuffer rawPrimitiveData,PRIMITIVES_ENUMERATION rawPrimitiveDataType) throws JodbIOException {
    	switch(rawPrimitiveDataType) {
    	
		case _boolean:	{
            boolean bool1 = val1>0;
            boolean bool2 = rawPrimitiveData.get(0)>0;
            return  bool1==bool2?0:bool1?1:-1;
    		}
    	
		case _byte:	{
			byte val2 = rawPrimitiveData.get(0);
			return val1<val2?-1:val1==val2?0:1;
			}
    		
		case _char:	{
			char val2 = rawPrimitiveData.getChar(0);
			return val1<val2?-1:val1==val2?0:1;
			}
		
		case _short: {
			short val2 = rawPrimitiveData.getShort(0);
			return val1<val2?-1:val1==val2?0:1;
			}
		
		case _int: {
			int val2 = rawPrimitiveData.getInt(0);
			return val1<val2?-1:val1==val2?0:1;
			}
		
		case _long:	{
			long val2 = rawPrimitiveData.getLong(0);
			return val1<val2?-1:val1==val2?0:1;
    		}		
		
		case _double: {
            double val2 = rawPrimitiveData.getDouble(0);
			return val1<val2?-1:val1==val2?0:1;
        	}
		
		
		case _float: {
			float val2 = rawPrimitiveData.getFloat(0);
			return val1<val2?-1:val1==val2?0:1;
		    }
		}  
        
		throw new JodbIOException(
				"Unknown primitive type" + rawPrimitiveDataType);
	}
	
	
	public static int compare(float val1,ByteBuffer rawPrimitiveData,PRIMITIVES_ENUMERATION rawPrimitiveDataType) throws JodbIOException {
    	switch(rawPrimitiveDataType) {
    	
		case _boolean:{
            boolean bool1 = val1>0;
            boolean bool2 = rawPrimitiveData.get(0)>0;
            return  bool1==bool2?0:bool1?1:-1;
    		}
    	
		case _byte:	{
			byte val2 = rawPrimitiveData.get(0);
			return val1<val2?-1:val1==val2?0:1;
			}
    		
		case _char:	{
			char val2 = rawPrimitiveData.getChar(0);
			return val1<val2?-1:val1==val2?0:1;
			}
		
		case _short: {
			short val2 = rawPrimitiveData.getShort(0);
			return val1<val2?-1:val1==val2?0:1;
			}
		
		case _int: {
			int val2 = rawPrimitiveData.getInt(0);
			return val1<val2?-1:val1==val2?0:1;
			}
		
		case _long:	{
			long val2 = rawPrimitiveData.getLong(0);
			return val1<val2?-1:val1==val2?0:1;
    		}		
		
		case _double: {
            double val2 = rawPrimitiveData.getDouble(0);
			return val1<val2?-1:val1==val2?0:1;
        	}
		
		
		case _float: {
			float val2 = rawPrimitiveData.getFloat(0);
			return val1<val2?-1:val1==val2?0:1;
		    }
		}  
        
		throw new JodbIOException(
				"Unknown primitive type" + rawPrimitiveDataType);
	}

	
	
	public static JODBConstants.COMPARE_RESULT compare(Object primitiveWrapper,Field field,Object obj) throws JodbIOException {
		PRIMITIVES_ENUMERATION primitiveTypeEnum = getEnumeratedType(primitiveWrapper.getClass().getName());
		PRIMITIVES_ENUMERATION fieldTypeEnum = getEnumeratedType(field.getType().getName());

		int result;
		
		switch(primitiveTypeEnum) {
			case _boolean:
				result = compare(
						((Boolean)primitiveWrapper).booleanValue(),field,obj,fieldTypeEnum);
				break;

			case _byte:
				result = compare(
						((Byte)primitiveWrapper).byteValue(),field,obj,fieldTypeEnum);
				break;

			case _char:
				result = compare(
						((Character)primitiveWrapper).charValue(),field,obj,fieldTypeEnum);
				break;
				
			case _short:
				result = compare(
						((Short)primitiveWrapper).shortValue(),field,obj,fieldTypeEnum);
				break;
				
			case _int:
				result = compare(
						((Integer)primitiveWrapper).intValue(),field,obj,fieldTypeEnum);
				break;
				
			case _long:
				result = compare(
						((Long)primitiveWrapper).longValue(),field,obj,fieldTypeEnum);
				break;

			case _double:
				result = compare(
						((Double)primitiveWrapper).doubleValue(),field,obj,fieldTypeEnum);
				break;
				
			case _float:
				result = compare(
						((Float)primitiveWrapper).floatValue(),field,obj,fieldTypeEnum);
				break;
				
			default:
				throw new JodbIOException();
		}
        
		if(result < 0) return JODBConstants.COMPARE_RESULT.SMALLER;

		if(result > 0) return JODBConstants.COMPARE_RESULT.GREATER;
		
		return JODBConstants.COMPARE_RESULT.EQUAL;
	}		
	
	
	public static int compare(boolean val,Field field,Object obj,PRIMITIVES_ENUMERATION fieldDataType) throws JodbIOException {
		try {
			int val1 = val?1:0;
			
	    	switch(fieldDataType) {
	    	
			case _boolean:	{
	            boolean bool1 = val;
	            boolean bool2 = field.getBoolean(obj);
	            return  bool1==bool2?0:bool1?1:-1;
	    		}
	    	
			case _byte:	{
				byte val2 = field.getByte(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
	    		
			case _char:	{
				char val2 = field.getChar(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
			
			case _short: {
				short val2 = field.getShort(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
			
			case _int: {
				int val2 = field.getInt(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
			
			case _long:	{
				long val2 = field.getLong(obj);
				return val1<val2?-1:val1==val2?0:1;
	    		}		
			
			case _double: {
	            double val2 = field.getDouble(obj);
				return val1<val2?-1:val1==val2?0:1;
	        	}
			
			
			case _float: {
				float val2 = field.getFloat(obj);
				return val1<val2?-1:val1==val2?0:1;
			    }
			}
	        
			throw new IOException(
					"Unknown primitive type" + fieldDataType);
		} catch(Exception err) {
			throw new JodbIOException(err);
		}
	}	
	
	public static int compare(byte val1,Field field,Object obj,PRIMITIVES_ENUMERATION fieldDataType) throws JodbIOException {
		try {
	    	switch(fieldDataType) {
	    	
			case _boolean:	{
	            boolean bool1 = val1>0;
	            boolean bool2 = field.getBoolean(obj);
	            return  bool1==bool2?0:bool1?1:-1;
	    		}
	    	
			case _byte:	{
				byte val2 = field.getByte(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
	    		
			case _char:	{
				char val2 = field.getChar(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
			
			case _short: {
				short val2 = field.getShort(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
			
			case _int: {
				int val2 = field.getInt(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
			
			case _long:	{
				long val2 = field.getLong(obj);
				return val1<val2?-1:val1==val2?0:1;
	    		}		
			
			case _double: {
	            double val2 = field.getDouble(obj);
				return val1<val2?-1:val1==val2?0:1;
	        	}
			
			
			case _float: {
				float val2 = field.getFloat(obj);
				return val1<val2?-1:val1==val2?0:1;
			    }
			}
	        
			throw new IOException(
					"Unknown primitive type" + fieldDataType);
		} catch(Exception err) {
			throw new JodbIOException(err);
		}
	}
	
	public static int compare(char val1,Field field,Object obj,PRIMITIVES_ENUMERATION fieldDataType) throws JodbIOException {
		try {
	    	switch(fieldDataType) {
	    	
			case _boolean:	{
	            boolean bool1 = val1>(char)0;
	            boolean bool2 = field.getBoolean(obj);
	            return  bool1==bool2?0:bool1?1:-1;
	    		}
	    	
			case _byte:	{
				byte val2 = field.getByte(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
	    		
			case _char:	{
				char val2 = field.getChar(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
			
			case _short: {
				short val2 = field.getShort(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
			
			case _int: {
				int val2 = field.getInt(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
			
			case _long:	{
				long val2 = field.getLong(obj);
				return val1<val2?-1:val1==val2?0:1;
	    		}		
			
			case _double: {
	            double val2 = field.getDouble(obj);
				return val1<val2?-1:val1==val2?0:1;
	        	}
			
			
			case _float: {
				float val2 = field.getFloat(obj);
				return val1<val2?-1:val1==val2?0:1;
			    }
			}
	        
			throw new IOException(
					"Unknown primitive type" + fieldDataType);
		} catch(Exception err) {
			throw new JodbIOException(err);
		}
	}
	
	public static int compare(short val1,Field field,Object obj,PRIMITIVES_ENUMERATION fieldDataType) throws JodbIOException {
		try {
	    	switch(fieldDataType) {
	    	
			case _boolean:	{
	            boolean bool1 = val1>0;
	            boolean bool2 = field.getBoolean(obj);
	            return  bool1==bool2?0:bool1?1:-1;
	    		}
	    	
			case _byte:	{
				byte val2 = field.getByte(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
	    		
			case _char:	{
				char val2 = field.getChar(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
			
			case _short: {
				short val2 = field.getShort(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
			
			case _int: {
				int val2 = field.getInt(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
			
			case _long:	{
				long val2 = field.getLong(obj);
				return val1<val2?-1:val1==val2?0:1;
	    		}		
			
			case _double: {
	            double val2 = field.getDouble(obj);
				return val1<val2?-1:val1==val2?0:1;
	        	}
			
			
			case _float: {
				float val2 = field.getFloat(obj);
				return val1<val2?-1:val1==val2?0:1;
			    }
			}
	        
			throw new IOException(
					"Unknown primitive type" + fieldDataType);
		} catch(Exception err) {
			throw new JodbIOException(err);
		}
	}
	
	public static int compare(int val1,Field field,Object obj,PRIMITIVES_ENUMERATION fieldDataType) throws JodbIOException {
		try {
	    	switch(fieldDataType) {
	    	
			case _boolean:	{
	            boolean bool1 = val1>0;
	            boolean bool2 = field.getBoolean(obj);
	            return  bool1==bool2?0:bool1?1:-1;
	    		}
	    	
			case _byte:	{
				byte val2 = field.getByte(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
	    		
			case _char:	{
				char val2 = field.getChar(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
			
			case _short: {
				short val2 = field.getShort(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
			
			case _int: {
				int val2 = field.getInt(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
			
			case _long:	{
				long val2 = field.getLong(obj);
				return val1<val2?-1:val1==val2?0:1;
	    		}		
			
			case _double: {
	            double val2 = field.getDouble(obj);
				return val1<val2?-1:val1==val2?0:1;
	        	}
			
			
			case _float: {
				float val2 = field.getFloat(obj);
				return val1<val2?-1:val1==val2?0:1;
			    }
			}
	        
			throw new IOException(
					"Unknown primitive type" + fieldDataType);
		} catch(Exception err) {
			throw new JodbIOException(err);
		}
	}
	
	public static int compare(long val1,Field field,Object obj,PRIMITIVES_ENUMERATION fieldDataType) throws JodbIOException {
		try {
	    	switch(fieldDataType) {
	    	
			case _boolean:	{
	            boolean bool1 = val1>0;
	            boolean bool2 = field.getBoolean(obj);
	            return  bool1==bool2?0:bool1?1:-1;
	    		}
	    	
			case _byte:	{
				byte val2 = field.getByte(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
	    		
			case _char:	{
				char val2 = field.getChar(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
			
			case _short: {
				short val2 = field.getShort(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
			
			case _int: {
				int val2 = field.getInt(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
			
			case _long:	{
				long val2 = field.getLong(obj);
				return val1<val2?-1:val1==val2?0:1;
	    		}		
			
			case _double: {
	            double val2 = field.getDouble(obj);
				return val1<val2?-1:val1==val2?0:1;
	        	}
			
			
			case _float: {
				float val2 = field.getFloat(obj);
				return val1<val2?-1:val1==val2?0:1;
			    }
			}
	        
			throw new IOException(
					"Unknown primitive type" + fieldDataType);
		} catch(Exception err) {
			throw new JodbIOException(err);
		}
	}	
	
	
	public static int compare(float val1,Field field,Object obj,PRIMITIVES_ENUMERATION fieldDataType) throws JodbIOException {
		try {
	    	switch(fieldDataType) {
	    	
			case _boolean:{
	            boolean bool1 = val1>0;
	            boolean bool2 = field.getBoolean(obj);
	            return  bool1==bool2?0:bool1?1:-1;
	    		}
	    	
			case _byte:	{
				byte val2 = field.getByte(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
	    		
			case _char:	{
				char val2 = field.getChar(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
			
			case _short: {
				short val2 = field.getShort(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
			
			case _int: {
				int val2 = field.getInt(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
			
			case _long:	{
				long val2 = field.getLong(obj);
				return val1<val2?-1:val1==val2?0:1;
	    		}		
			
			case _double: {
	            double val2 = field.getDouble(obj);
				return val1<val2?-1:val1==val2?0:1;
	        	}
			
			
			case _float: {
				float val2 = field.getFloat(obj);
				return val1<val2?-1:val1==val2?0:1;
			    }
			}
	        
			throw new IOException(
					"Unknown primitive type" + fieldDataType);
		} catch(Exception err) {
			throw new JodbIOException(err);
		}
	}
	
	
	public static int compare(double val1,Field field,Object obj,PRIMITIVES_ENUMERATION fieldDataType) throws JodbIOException {
		try {
	    	switch(fieldDataType) {
	    	
			case _boolean:	{
	            boolean bool1 = val1>0;
	            boolean bool2 = field.getBoolean(obj);
	            return  bool1==bool2?0:bool1?1:-1;
	    		}
	    	
			case _byte:	{
				byte val2 = field.getByte(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
	    		
			case _char:	{
				char val2 = field.getChar(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
			
			case _short: {
				short val2 = field.getShort(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
			
			case _int: {
				int val2 = field.getInt(obj);
				return val1<val2?-1:val1==val2?0:1;
				}
			
			case _long:	{
				long val2 = field.getLong(obj);
				return val1<val2?-1:val1==val2?0:1;
	    		}		
			
			case _double: {
	            double val2 = field.getDouble(obj);
				return val1<val2?-1:val1==val2?0:1;
	        	}
			
			
			case _float: {
				float val2 = field.getFloat(obj);
				return val1<val2?-1:val1==val2?0:1;
			    }
			}
	        
			throw new IOException(
					"Unknown primitive type" + fieldDataType);
		} catch(Exception err) {
			throw new JodbIOException(err);
		}
	}	
	
}
