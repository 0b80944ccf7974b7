/*
 * Persists strings as their UTF-8 bytes and rebuilds them from an array container holding one byte
 * per field record. translate and composeInstance are inverse steps. The byte-level equals
 * compares stored bytes to translated ones without decoding, while the byte-level compare decodes
 * both sides and orders them with String.compareTo. activate does nothing because composeInstance
 * already returns the full string.
 */
package com.zalvito.jodb.core.plugin.basePlugins;

import com.zalvito.jodb.core.JODBConstants.COMPARE_RESULT;
import com.zalvito.jodb.core.JodbIOException;
import com.zalvito.jodb.core.io.JODBOperationContext;
import com.zalvito.jodb.core.io.ObjectDataContainer;
import com.zalvito.jodb.core.io.ObjectDataContainer.FieldRecord;
import com.zalvito.jodb.core.io.ObjectDataContainer.FieldsIterator;
import com.zalvito.jodb.core.plugin.IClassProcessor;
import com.zalvito.jodb.core.transaction.JODBSession;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;

public class StringProcessor implements IClassProcessor<String,byte[]>
{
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
		// Comparing the stored byte count with the translated length first rejects strings of a
		// different encoded size, e.g. "ab" (2 bytes) against "abc" (3 bytes), without reading any
		// record.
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
	
	public void activate(String incompleteInstance,
			ObjectDataContainer persistentDataContainer,
			JODBSession session, int activationDepth,
			boolean delayedActivation)
	{
		//data already activated on string composition
	}

	public String composeInstance(Class type,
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
		// The array is sized from the records remaining in the current category, and the loop also
		// stops if the iterator runs out early, which leaves any unfilled trailing bytes as zero.
		byte result[] = new byte[fieldsIterator.getRemainingInCurrentCategory()];
		FieldRecord record = persistentDataContainer.getRecordCache();
		for(int i=0; i<result.length && fieldsIterator.hasNext(); i++)
		{
			fieldsIterator.next(record, session.getBase(), false);
			result[i] = record._primitiveRawDataBuffer.get(0);
		}
		
		return new String(result,"UTF8");
	}

	public byte[] translate(String objectToTranslate) throws IOException
	{
		try
		{
			return objectToTranslate.getBytes("UTF8");
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
			throw new JodbIOException(e);
		}
	}

	public COMPARE_RESULT compare(String value1, String value2,JODBOperationContext context,Field[] fieldsToIgnore) 
	{
		// String.compareTo orders by UTF-16 code units, and only the sign of its result picks
		// SMALLER, GREATER or EQUAL.
		return convertCompareResult(value1.compareTo(value2));
	}

	public COMPARE_RESULT compare(byte[] value1, ObjectDataContainer value2,JODBOperationContext context,Field[] fieldsToIgnore,Class originalClazz)	throws IOException
	{
		String val1 = new String(value1,"utf8");
		// composeInstance never reads its type argument, so no class is needed here.
		String val2 = composeInstance(null, value2, context.getSession());
		return convertCompareResult(val1.compareTo(val2));
	}	

	public boolean equals(String value1, String value2,JODBOperationContext context,Field[] fieldsToIgnore)	
	{
		return value1.equals(value2);
	}

	@Override
	public Class<String> getType()
	{
		return String.class;
	}
	
	@Override
	public boolean acceptType(Class typeOfObjectToProcess)
	{
		// String is final, so an exact class check covers every string value.
		return typeOfObjectToProcess==String.class;
	}	
}
