/*
 * Stores boxed primitive values as the raw bytes produced by PrimitiveJavaTypesUtil and rebuilds
 * them from those bytes. Every conversion goes through one 16-byte ByteBuffer per thread.
 * translate writes the wrapper into it and copies out the written bytes, and composeInstance
 * gathers one byte per stored field record into it and decodes the wrapper type named by the
 * requested class. The byte-level equals matches stored bytes against translated ones directly,
 * while the byte-level compare decodes both sides and uses the wrappers' own ordering.
 */
package com.zalvito.jodb.core.plugin.basePlugins;

import com.zalvito.jodb.core.JODBConstants.COMPARE_RESULT;
import com.zalvito.jodb.core.io.JODBOperationContext;
import com.zalvito.jodb.core.io.ObjectDataContainer;
import com.zalvito.jodb.core.io.ObjectDataContainer.FieldRecord;
import com.zalvito.jodb.core.io.ObjectDataContainer.FieldsIterator;
import com.zalvito.jodb.core.plugin.IClassProcessor;
import com.zalvito.jodb.core.transaction.JODBSession;
import com.zalvito.jodb.util.PrimitiveJavaTypesUtil;
import com.zalvito.jodb.util.PrimitiveJavaTypesUtil.PRIMITIVES_ENUMERATION;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

public class PrimitiveWrappersProcessor implements IClassProcessor<Comparable,byte[]>
{
	/**
	 * Each thread gets its own buffer so concurrent callers don't overwrite each other's bytes;
	 * within a thread every method clears it before use, so its contents hold only until the next
	 * call.
	 */
	private static ThreadLocal<ByteBuffer> _threadLocalBuffer = new ThreadLocal<ByteBuffer>()
	{
		@Override
		protected ByteBuffer initialValue()
		{
			return ByteBuffer.allocate(16);
		}
	};	

	public void activate(Comparable incompleteInstance,
			ObjectDataContainer persistentDataContainer,
			JODBSession session, int activationDepth,
			boolean delayedActivation) throws IOException
	{
		//DO NOTHING
	}

	public COMPARE_RESULT compare(Comparable value1, Comparable value2,JODBOperationContext context,Field[] fieldsToIgnore) 
	{
		return convertCompareResult(value1.compareTo(value2));
	}
	
	public COMPARE_RESULT compare(byte[] value1, ObjectDataContainer value2, JODBOperationContext context, Field[] fieldsToIgnore,Class originalClass)	throws IOException
	{
		PRIMITIVES_ENUMERATION enumeratedType = PrimitiveJavaTypesUtil.getEnumeratedType(originalClass.getName());
		ByteBuffer buffer = _threadLocalBuffer.get();
		buffer.clear();
		buffer.put(value1);
		buffer.flip();		
		// val1 must be built from the buffer before composeInstance runs, because that call clears
		// and refills the same thread-local buffer.
		Comparable val1 = (Comparable) PrimitiveJavaTypesUtil.getAsWrappedPrimitive(enumeratedType, buffer);
		Comparable val2 = composeInstance(originalClass, value2, context.getSession());		
        
		return convertCompareResult(val1.compareTo(val2));		
	}

	private COMPARE_RESULT convertCompareResult(int result)
	{
		if(result<0)
		{
			return COMPARE_RESULT.SMALLER;
		}
		else if(result>0)
		{
			return COMPARE_RESULT.GREATER;
		}
		else
		{
			return COMPARE_RESULT.EQUAL;
		}
	}	
	
	public Comparable composeInstance(Class type,
			ObjectDataContainer persistentDataContainer,
			JODBSession session) throws IOException
	{
		if(!persistentDataContainer.isArray())
		{
			throw new IOException();
		}
		FieldsIterator fieldsIterator = persistentDataContainer.getActiveFieldsIterator();
		if(fieldsIterator==null)
		{
			return null;
		}
		ByteBuffer byteBuffer = _threadLocalBuffer.get();
		byteBuffer.clear();
		FieldRecord record = persistentDataContainer.getRecordCache();
		// This loop reads every remaining field without bounding it by a count, so the container's
		// remaining records decide how many bytes are decoded.
		for(int i=0; fieldsIterator.hasNext(); i++)
		{
			fieldsIterator.next(record, session.getBase(), false);
			byteBuffer.put(record._primitiveRawDataBuffer.get(0));
		}
		// Flipping sets the limit to the number of bytes gathered and rewinds to the start, so the
		// decoder reads exactly those bytes.
		byteBuffer.flip();
		
		PRIMITIVES_ENUMERATION enumeratedType = PrimitiveJavaTypesUtil.getEnumeratedType(type.getName());        
		return (Comparable) PrimitiveJavaTypesUtil.getAsWrappedPrimitive(enumeratedType, byteBuffer);
	}
	
	public boolean equals(Comparable value1, Comparable value2,JODBOperationContext context,Field[] fieldsToIgnore)	
	{
		return value1.equals(value2);
	}
	
	@Override
	public boolean equals(byte[] value1, ObjectDataContainer value2,JODBOperationContext context,Field[] fieldsToIgnore) throws IOException
	{
		if(!value2.isArray())
		{
			return false;
		}
		FieldsIterator fieldsIterator = value2.getActiveFieldsIterator();
		if(fieldsIterator==null)
		{
			return false;
		}
		if(fieldsIterator.getRemainingInCurrentCategory()!=value1.length)
		{
			return false;
		}
		FieldRecord record = value2.getRecordCache();
		for(int i=0; i<value1.length&&fieldsIterator.hasNext(); i++)
		{
			fieldsIterator.next(record, context.getBase(), false);
			if(record._primitiveRawDataBuffer.get(0)!=value1[i])
			{
				return false;
			}
		}
		return true;
	}
	
	public byte[] translate(Comparable objectToTranslate) throws IOException
	{
		ByteBuffer buffer = _threadLocalBuffer.get();
		buffer.clear();
		PrimitiveJavaTypesUtil.primitiveWrapperToByteBuffer(objectToTranslate, buffer);
		buffer.flip();
		// After flip, remaining() equals the bytes the utility wrote: if it wrote 4 for a value,
		// position 4 becomes limit 4 and the result array has length 4.
		byte[] result = new byte[buffer.remaining()];
		buffer.get(result);
		return result;
	}

	@Override
	public Class<Comparable> getType()
	{
		return Comparable.class;
	}
	
	@Override
	public boolean acceptType(Class typeOfObjectToProcess)
	{
		return PrimitiveJavaTypesUtil.isPrimitiveWrapper(typeOfObjectToProcess);
	}	
}
