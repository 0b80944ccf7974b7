/*
 * Generic class processor: it creates instances and arrays from stored object data, fills their
 * fields from stored records, and tests whether a live object equals another live object or its
 * stored copy. composeInstance must run before activate, because it sizes arrays from the count of
 * stored records that activate later copies in. Activation loads referenced objects through
 * TransactionUtils.launchObject with one less depth at each level. Comparisons against stored data
 * never load referenced objects: they compare primitives with raw record bytes and references with
 * handle entry offsets. Every path reads field layouts from the session's class descriptors and
 * reuses the container's single record cache.
 */
package com.zalvito.jodb.core.transaction;

import com.zalvito.jodb.core.IllegalClassTypeException;
import com.zalvito.jodb.core.JODBConstants;
import com.zalvito.jodb.core.JodbIOException;
import com.zalvito.jodb.core.io.IOBase;
import com.zalvito.jodb.core.io.JODBOperationContext;
import com.zalvito.jodb.core.io.ObjectDataContainer;
import com.zalvito.jodb.core.plugin.IClassProcessor;
import com.zalvito.jodb.util.ArrayUtils;
import com.zalvito.jodb.util.PrimitiveJavaTypesUtil;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.BitSet;

/**
 * Base implementation of class processor.
 */
public class BaseProcessor implements IClassProcessor
{
    /**
     * Never reports an ordering: the result is EQUAL when equals holds and UNKNOWN otherwise.
     */
    public JODBConstants.COMPARE_RESULT compare(Object value1, Object value2, JODBOperationContext context, Field[] fieldsToIgnore)
    {
            if(equals(value1, value2, context, fieldsToIgnore))
                return JODBConstants.COMPARE_RESULT.EQUAL;
            return JODBConstants.COMPARE_RESULT.UNKNOWN;        
    }

    /**
     * Same EQUAL/UNKNOWN mapping against stored data, and read errors from the container propagate
     * as IOException; originalClass is not consulted.
     */
    public JODBConstants.COMPARE_RESULT compare(Object value1, ObjectDataContainer value2, JODBOperationContext context, Field[] fieldsToIgnore, Class originalClass) throws IOException
    {
        if(equals(value1, value2, context, fieldsToIgnore))
            return JODBConstants.COMPARE_RESULT.EQUAL;
        return JODBConstants.COMPARE_RESULT.UNKNOWN;
    }


    /**
     * Returns null when the session rejects the type. For an array container, Array.newInstance
     * makes an array with type as its component type, sized to the records left in the current
     * category; for example, three stored elements give a length-3 array whose slots activate
     * fills later.
     */
    public Object composeInstance(Class type, ObjectDataContainer persistentDataContainer, JODBSession session) throws IOException
    {
        JODBSession.ClassDescriptor classDescriptor;
        try
        {
            classDescriptor = session.getDescriptorForClass(type);
        }
        catch (IllegalClassTypeException e)
        {
            return null;
        }
        if(persistentDataContainer.isArray())
            return Array.newInstance(type, persistentDataContainer.getActiveFieldsIterator().getRemainingInCurrentCategory());
        return classDescriptor.newInstance();
    }

    /**
     * Requires the exact same runtime class, so a subclass instance never equals a superclass
     * instance, and only arrays take the element-wise path.
     */
    public boolean equals(Object value1, Object value2, JODBOperationContext context, Field[] fieldsToIgnore)
    {
        if(value1 == value2)
            return true;
        if(value1 == null || value2 == null)
            return false;
        if(value1.getClass() != value2.getClass())
            return false;
        if(value1.getClass().isArray())
            return arraysAreEqual(value1, value2, context, fieldsToIgnore);
        return objectsAreEqual(value1, value2, context, fieldsToIgnore);
    }

    /**
     * A field counts as equal only when both values are the same reference, equal primitives, or
     * equal Strings. Any other reference type is compared by identity, so two distinct but equal
     * Date values make the objects unequal. Fields listed in fieldsToIgnore are skipped.
     */
    private boolean objectsAreEqual(Object value1, Object value2, JODBOperationContext context, Field[] fieldsToIgnore) 
    {
        JODBSession.ClassDescriptor classDescriptor;
        try
        {
            classDescriptor = context.getSession().getDescriptorForClass(value1.getClass());
        }
        catch (IllegalClassTypeException e)
        {
            e.printStackTrace();
            return false;
        }
        JODBSession.FieldAndIDRecord[] fields = classDescriptor.getFields();      
        for(int i = 0; i < fields.length; ++i)
        {
            Field field = fields[i]._field;
            if(ArrayUtils.indexOf(fieldsToIgnore, field) == -1)
            {
                try
                {
                    Object val1 = field.get(value1);
                    Object val2 = field.get(value2);
                    if(val1 == val2)
                    {
                        continue;
                    }
                    ///It seems that reflection does return copy of primitive field not primitive wrapper, so I need to use equals.
                    if(field.getType().isPrimitive() && val1.equals(val2))
                    {
                        continue;                        
                    }
                    // Strings are the only reference type compared by content.
                    if(val1 != null && val1.getClass() == String.class && val1.equals(val2))
                    {
                        continue;
                    }
                }
                catch (Exception e)
                {
                    // A reflection failure is printed and falls through to return false, the same
                    // as a mismatch.
                    e.printStackTrace();
                }
                return false;
            }
        }        
        return true;
    }

    /**
     * Lengths must match first; primitive elements are compared through their wrappers' equals,
     * reference elements by identity only. For example, int[]{1,2} equals int[]{1,2}, but two
     * String arrays holding distinct equal strings do not.
     */
    public boolean arraysAreEqual(Object value1, Object value2, JODBOperationContext context, Field[] fieldsToIgnore)
    {        
        int size1 = Array.getLength(value1);
        int size2 = Array.getLength(value2);
        if(size1 != size2)
            return false;
        // The component type is read once from value1; the equals path has already checked that
        // both arrays share a class.
        boolean isPrimitive = value1.getClass().getComponentType().isPrimitive();
        for(int i = 0; i < size1; ++i)
        {
            Object val1 = Array.get(value1, i);
            Object val2 = Array.get(value2, i);
            if(isPrimitive)
            {
                if(!val1.equals(val2))
                    return false;
            }
            else
            {
                if(val1 != val2)
                    return false;
            }
        }
        return true;
    }


    /**
     * Stored arrays go to the element check and other objects to the field check; a failed
     * descriptor lookup is rethrown as JodbIOException.
     */
    public boolean equals(Object value1, ObjectDataContainer value2, JODBOperationContext context, Field[] fieldsToIgnore) throws IOException
    {
        JODBSession.ClassDescriptor desc;
        try
        {
            desc = context.getSession().getDescriptorForClass(value1.getClass());
            if(desc.isArray())
                return checkActiveArrayObjectUnchanged(context, value1, value2, desc);
        }
        catch (IllegalClassTypeException e)
        {
            e.printStackTrace();
            throw new JodbIOException(e);
        }
        return equalToPersistentCopy(context, value1, value2, desc, fieldsToIgnore);
    }


	/**
	 * Returns the same object, with no conversion.
	 */
	public Object translate(Object objectToTranslate)
	{
		return objectToTranslate;
	}


    /**
     * Object.class marks this as the processor for any type.
     */
    public Class getType()
    {
        return Object.class;
    }

    public boolean acceptType(Class typeOfObjectToProcess)
    {
        // The registry falls back to this processor for every type no other processor accepts.
        return true;
    }


    /**
     * The container's array flag, not the instance's class, selects the fill routine.
     */
    public void activate(Object incompleteInstance, ObjectDataContainer persistentDataContainer, JODBSession session, int activationDepth, boolean delayedActivation) throws IOException
    {
        if(persistentDataContainer.isArray())
            fillArray(session, delayedActivation, persistentDataContainer, incompleteInstance, activationDepth);
        else
            fillObject(session, delayedActivation, persistentDataContainer, incompleteInstance, activationDepth);
    }

    /**
     * Each stored record is matched by field ID to a current field, and processedFieldMask
     * collects the matches. Reference fields are loaded only while remainingDepth is at least 1,
     * and each child gets one less depth. For example, depth 1 loads direct children with depth 0,
     * and those children's own reference fields are left unset.
     */
    private static void fillObject(JODBSession session, boolean delayedActivation, ObjectDataContainer objectDataContainer, Object instance, final int remainingDepth) throws IOException 
    {
        JODBSession.ClassDescriptor classDescriptor;
        try
        {
            classDescriptor = session.getDescriptorForClass(instance.getClass());
        }
        catch (IllegalClassTypeException e)
        {
            e.printStackTrace();
            throw new JodbIOException(e);
        }
        IOBase base = session.getBase();
        com.zalvito.jodb.core.io.ObjectDataContainer.FieldsIterator fieldsIterator = objectDataContainer.getActiveFieldsIterator();
        // Without an iterator nothing is filled, and the default-value pass at the end is skipped
        // too.
        if(fieldsIterator == null)
            return;
        BitSet processedFieldMask = new BitSet();
        // One record object is overwritten by each next call, so its values are valid only within
        // the current iteration.
        ObjectDataContainer.FieldRecord record = objectDataContainer.getRecordCache();
        for(int i = 0; fieldsIterator.hasNext(); ++i)
        {
            fieldsIterator.next(record, base);
            // A null result means the stored ID has no field in the current class, so that stored
            // value is dropped.
            Field field = classDescriptor.getFieldForID(record._fieldID, processedFieldMask);
            if(field == null)
                continue;
            // Primitive values are written directly from the record; a failed write resets the
            // field to its default. A delayed activation keeps the primitives the instance holds.
            if(field.getType().isPrimitive() && !delayedActivation)
            {
                //try/catch final primitive field.
                try
                {
                    field.set(instance, record._value);
                }
                catch (Exception e)
                {
                    setDefaultValue(instance, field);
                }
            }
            else if(!field.getType().isPrimitive())
            {
                if(remainingDepth < 1) ///Exceeds max possible depth.
                {
                    continue;
                }
                // A failed assignment resets the field to null through setDefaultValue.
                Object child = TransactionUtils.launchObject(session, record._objectOffset, null, remainingDepth - 1);
                try
                {
                    field.set(instance, child);
                }
                catch (Exception e)
                {
                    setDefaultValue(instance, field);
                }
            }
        }
        if(!delayedActivation) ///If activation is performed to serve object for update some fields could be missing, because they have been added to classDescriptor.
        {                      ///after object has been persistently stored.
            // The mask is read by position in getFields(), so a field with no stored record gets
            // its default.
            JODBSession.FieldAndIDRecord[] fields = classDescriptor.getFields();
            for(int i = 0; i < fields.length; ++i)
                if(!processedFieldMask.get(i))
                    setDefaultValue(instance, fields[i]._field);
        }
    }    

    /**
     * Elements are written from index 0 in record order. A primitive component takes raw record
     * values; otherwise each element is loaded through launchObject with one less depth. The
     * activation flag does not change the behaviour.
     */
    private static void fillArray(JODBSession session, boolean activation, ObjectDataContainer objectDataContainer, Object instance, final int remainingDepth) throws IOException
    {
        IOBase base = session.getBase();
        com.zalvito.jodb.core.io.ObjectDataContainer.FieldsIterator fieldsIterator = objectDataContainer.getActiveFieldsIterator();
        if(fieldsIterator == null)
            return;
        ObjectDataContainer.FieldRecord record = objectDataContainer.getRecordCache();
        JODBSession.ClassDescriptor componentDescriptor;
        try
        {
            componentDescriptor = session.getDescriptorForClass(instance.getClass().getComponentType());
        }
        catch (IllegalClassTypeException e)
        {
            e.printStackTrace();
            throw new JodbIOException(e);
        }
        // Primitive-ness comes from the component type's descriptor and holds for every element.
        if(componentDescriptor.isPrimitive())
        {
            for(int i = 0; fieldsIterator.hasNext(); ++i)
            {
                fieldsIterator.next(record, base);
                Array.set(instance, i, record._value);
            }
        }
        else
        {            
            for(int i = 0; fieldsIterator.hasNext(); ++i)
            {
                fieldsIterator.next(record, base);
                Object child = TransactionUtils.launchObject(session, record._objectOffset, null, remainingDepth - 1);
                Array.set(instance, i, child);
            }
        }
    }


    /**
     * A primitive gets the default wrapper looked up by its type name (for example, "int"), and a
     * reference gets null. Exceptions are swallowed, so a field that cannot be set keeps its
     * current value.
     */
    private static void setDefaultValue(Object obj, Field field)
    {            
    	try
    	{
            Class fieldType = field.getType();
            if(fieldType.isPrimitive())
            {
                Object value = PrimitiveJavaTypesUtil.getDefaultWrapperInstance(fieldType.getName());                    
                field.set(obj, value);
            }
            else
            	field.set(obj, null);
    	}
    	catch (Exception e)
		{
    		//Suppress, because it should not happen
		}
    }


    /**
     * Method compares only fields active instance is used for.
     *
     * @throws IOException
     */
    private static boolean equalToPersistentCopy(JODBOperationContext context, Object currentObject, ObjectDataContainer persistentCopyObjectDataContainer, JODBSession.ClassDescriptor desc, Field[] fieldsToIgnore) throws IOException
    {
        // Only fields present in the stored record set are checked, so a field added to the class
        // later never makes the object unequal. A missing iterator counts as unequal, which makes
        // the caller treat the object as changed.
        JODBSession session = context.getSession();
        ObjectDataContainer.FieldRecord fieldRecord = persistentCopyObjectDataContainer.getRecordCache();

        ObjectDataContainer.FieldsIterator fieldsIterator = persistentCopyObjectDataContainer.getActiveFieldsIterator();
        if(fieldsIterator == null)
        {
            return false;
        }
        while (fieldsIterator.hasNext())
        {
            // Primitive comparisons below use _primitiveRawDataBuffer, not _value.
            fieldsIterator.next(fieldRecord, context.getBase(), false);
            // A null mask means this lookup records nothing about processed fields.
            Field field = desc.getFieldForID(fieldRecord._fieldID, null);
            if(field == null) //As this field belongs to an older version of object's class ignore it.
            {
                continue;
            }
            Object value;
            try
            {
                value = field.get(currentObject);
            }
            catch (Exception e)
            {
                throw new JodbIOException(e);
            }
            if(field.getType().isPrimitive())
            {
                // A nonzero result from comparing the live value with the stored bytes means the
                // primitive changed.
                if(PrimitiveJavaTypesUtil.comparePrimitives(value, fieldRecord._primitiveRawDataBuffer) != 0)
                {
                    return false;
                }
            }
            else
            {            	
            	// A null live reference still matches when nothing was stored, or when the stored
            	// target has since been deleted.
            	if(value == null)
            	{
            		if(fieldRecord._objectOffset == 0){ //That's normal. Such field perhaps has been added. The item's class has been changed.
            			continue;
            		}
                    //Referenced object may have been deleted. Check its header.
                    TransactionUtils.DataContainersCache dataContainersCache = TransactionUtils.getObjectDataContainerCache();
                    ObjectDataContainer referencedObjectDataContainer = dataContainersCache.pullObjectDataContainer();
                    try{
                        referencedObjectDataContainer.readHeader(context.getIoTicket().getRandomAccessBuffer(), fieldRecord._objectOffset, true);                        
                        if(!referencedObjectDataContainer.isDeleted()){
                        	return false;
                        }
                    }
                    finally{
                        dataContainersCache.pushObjectDataContainer(referencedObjectDataContainer);
                    }
            	}
            	else{
                    // A non-null reference matches only when the session knows the object and its
                    // entry offset equals the stored offset; an object the session does not know
                    // means a changed reference.
                    PersistentObjectHandle objectHandle = session.getHandleForActiveObject(value);
                    if(objectHandle == null || objectHandle.getObjectEntryOffset() != fieldRecord._objectOffset)
                    {
                        return false;
                    }
            	}
            }
        }       
        return true;
    }

    
    /**
     * The array length must equal the number of remaining stored records. Unlike the field path, a
     * null element matches only a stored offset of 0, with no deleted-object check. Non-null
     * elements need a known handle at the same offset, and primitives are compared byte-wise.
     */
    private static boolean checkActiveArrayObjectUnchanged(JODBOperationContext context, Object array, ObjectDataContainer objectDataContainer, JODBSession.ClassDescriptor classDescriptor) throws IOException, IllegalClassTypeException
    {
        int arraySize = Array.getLength(array);        
        
        ObjectDataContainer.FieldsIterator fieldsIterator = objectDataContainer.getActiveFieldsIterator();
        if(fieldsIterator == null)
        {
            return false;
        }
        if(arraySize != fieldsIterator.getRemainingInCurrentCategory())
        {
            return false;
        }

        IOBase base = context.getBase();
        JODBSession session = context.getSession(); 
        ObjectDataContainer.FieldRecord fieldRecord = objectDataContainer.getRecordCache();
        if(!classDescriptor.getArrayType().isPrimitive())
        {
            for(int i = 0; i < arraySize; ++i)
            {
                fieldsIterator.next(fieldRecord, base);
                Object value = Array.get(array, i);
                if(value == null)
                {
                    if(fieldRecord._objectOffset != 0)
                    {
                        return false;
                    }
                }
                else
                {
                    PersistentObjectHandle handle = session.getHandleForActiveObject(value);
                    if(handle == null || handle.getObjectEntryOffset() != fieldRecord._objectOffset)
                    {
                        return false;
                    }
                }
            }
        }
        else
        {
            // The primitive kind is resolved once from the descriptor's array type, then reused
            // for every element.
            PrimitiveJavaTypesUtil.PRIMITIVES_ENUMERATION enumeratedPrimitiveType = PrimitiveJavaTypesUtil.getEnumeratedType(classDescriptor.getArrayType().getName());
            for(int i = 0; i < arraySize; ++i)
            {
                fieldsIterator.next(fieldRecord, base, false);
                Object value = Array.get(array, i);
                if(PrimitiveJavaTypesUtil.comparePrimitives(value, enumeratedPrimitiveType, fieldRecord._primitiveRawDataBuffer) != 0)
                {
                    return false;
                }
            }
            
        }
        return true;
    }
}
