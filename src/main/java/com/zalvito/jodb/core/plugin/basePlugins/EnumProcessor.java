/*
 * Stores an enum constant as the UTF-8 bytes of its name and turns those bytes back into the
 * constant. translate produces the bytes, and composeInstance reads them from an array container
 * one field record per byte, then resolves the name with Enum.valueOf on the requested type. The
 * byte-level equals checks stored bytes against translated ones without decoding, while the
 * byte-level compare decodes both sides and orders them as constants. activate has nothing to do
 * because composing already yields a complete constant.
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

public class EnumProcessor implements IClassProcessor<Enum,byte[]>
{
	public void activate(Enum incompleteInstance,
			ObjectDataContainer persistentDataContainer,
			JODBSession session, int activationDepth,
			boolean delayedActivation) throws IOException
	{
		//DO NOTHING
	}

	public COMPARE_RESULT compare(Enum value1, Enum value2,JODBOperationContext context,Field[] fieldsToIgnore) 
	{
		return convertCompareResult(value1.compareTo(value2));
	}

	public COMPARE_RESULT compare(byte[] value1, ObjectDataContainer value2, JODBOperationContext context, Field[] fieldsToIgnore,Class originalClass)	throws IOException
	{
		String name = new String(value1,"utf8");
		// The stored name is resolved against originalClass, so a name with no constant in that
		// enum makes Enum.valueOf throw; the result then orders by declaration position, as
		// Enum.compareTo does.
		Enum val1 = Enum.valueOf(originalClass,name);
		
		Enum val2 = composeInstance(originalClass, value2, context.getSession());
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
	
	public Enum composeInstance(Class type,
			ObjectDataContainer persistentDataContainer,
			JODBSession session) throws IOException
	{
		if(!persistentDataContainer.isArray())
		{
			// Only array-shaped containers carry the name bytes; any other shape is reported as
			// unreadable data.
			throw new IOException();
		}
		FieldsIterator fieldsIterator = persistentDataContainer.getActiveFieldsIterator();
		if(fieldsIterator==null)
		{
			return null;
		}
		// Each remaining field in the current category holds one byte of the name, taken from
		// position 0 of its raw buffer; for a constant named RED the container yields three
		// records 'R', 'E', 'D'.
		byte result[] = new byte[fieldsIterator.getRemainingInCurrentCategory()];
		FieldRecord record = persistentDataContainer.getRecordCache();
		for(int i=0; i<result.length && fieldsIterator.hasNext(); i++)
		{
			fieldsIterator.next(record, session.getBase(), false);
			result[i] = record._primitiveRawDataBuffer.get(0);
		}
		
		return Enum.valueOf(type, new String(result,"UTF8"));		
	}
	
	public boolean equals(Enum value1, Enum value2,JODBOperationContext context,Field[] fieldsToIgnore)	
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
		// A length mismatch settles inequality before any record is read.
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
	
	public byte[] translate(Enum objectToTranslate) throws IOException
	{
		String name = objectToTranslate.name();
		try
		{
			return name.getBytes("UTF8");
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
			throw new JodbIOException(e);
		}
	}

	@Override
	public Class<Enum> getType()
	{
		return Enum.class;
	}
	
	@Override
	public boolean acceptType(Class typeOfObjectToProcess)
	{
		// Accepts every enum class, since each one extends Enum.
		return Enum.class.isAssignableFrom(typeOfObjectToProcess);
	}	
}
