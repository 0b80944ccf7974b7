/*
 * Static helpers for the storage transaction layer: loading a stored object record into a Java
 * instance, checking a live object against its stored record, and writing fixed-form placeholder
 * entries. launchObject turns a record offset into an instance and registers it in the session
 * cache before the class processor fills it. compareToPersistentValues and verifyLinks walk a
 * record's link and primitive sections in stored order to decide whether an object changed.
 * Reusable ObjectDataContainer, IndexingRecord and Vector objects come from a per-thread
 * DataContainersCache whose pools hold only weak references, so the garbage collector may reclaim
 * pooled objects at any time.
 */
package com.zalvito.jodb.core.transaction;

import com.zalvito.jodb.core.JodbIOException;
import com.zalvito.jodb.core.index.IndexingRecord;
import com.zalvito.jodb.core.io.IRandomAccessDataBuffer;
import com.zalvito.jodb.core.io.IOBase;
import com.zalvito.jodb.core.io.IOTicket;
import com.zalvito.jodb.core.io.ObjectDataContainer;
import com.zalvito.jodb.core.plugin.IClassProcessor;
import com.zalvito.jodb.core.plugin.JODBPluginRegistry;
import com.zalvito.jodb.util.ArrayUtils;
import com.zalvito.jodb.util.Utils;

import java.io.DataOutput;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Vector;

public class
    TransactionUtils
{

    /**
     * Slot count of the ObjectDataContainer pool; the vector and index record pools are sized
     * separately, at 10 and 4 slots.
     */
    private static final int	MAX_DATA_CONTAINERS_CACHE = 100;


    /**
     * Pool of ObjectDataContainer objects. pull falls back to a new container when the pool is
     * empty or its references were collected, and push resets a container before storing it, so
     * the next pull gets it empty.
     */
    private static class
        WeakRefObjectDataContainerCache
    extends
        WeakRefDataContainerCache<ObjectDataContainer>
    {
        public WeakRefObjectDataContainerCache()
        {
            super(MAX_DATA_CONTAINERS_CACHE);
        }

        @Override
        public ObjectDataContainer pull()
        {
            ObjectDataContainer result;

            result = super.pull();
            if(null == result)
            {
                result = new ObjectDataContainer();
            }
            return result;
        }

        @Override
        public void push( ObjectDataContainer container )
        {
            container.reset();
            super.push(container);
        }
    }

    /**
     * Pool of Vectors that are cleared on return; a miss yields a fresh Vector with initial
     * capacity 2.
     */
    private static class
        WeakRefVectorCache
    extends
        WeakRefDataContainerCache<Vector>
    {

        public WeakRefVectorCache()
        {
            super(10);
        }

        @Override
        public Vector pull()
        {
            Vector result;

            result = super.pull();
            if(null == result)
            {
                result = new Vector(2);
            }
            return result;
        }

        @Override
        public void push( Vector container )
        {
            container.clear();
            super.push(container);
        }
    }

    /**
     * Pool of IndexingRecord objects. Unlike the other pools it resets on pull, so recycled and
     * newly created records are both reset before use.
     */
    private static class
        WeakRefIndexContainerCache
    extends
        WeakRefDataContainerCache<IndexingRecord>
    {
        public WeakRefIndexContainerCache()
        {
            super(4);
        }

        @Override
        public IndexingRecord pull()
        {
            IndexingRecord indexingRecord;

            indexingRecord = super.pull();
            if(null == indexingRecord)
            {
                indexingRecord = new IndexingRecord();
            }
            indexingRecord.reset();
            return indexingRecord;
        }
    }

    /**
     * Fixed-size stack of weak references shared by the three pools. _index marks the top slot:
     * pull scans downward from it, and push stores one slot above it.
     */
    private static class
        WeakRefDataContainerCache<ContainerType>
    {
        private WeakReference<ContainerType>[]	_pull;
        private int							_index;

        public
            WeakRefDataContainerCache(int size)
        {
            _pull = new WeakReference[size];
        }

        public ContainerType
            pull()
        {
            WeakReference<ContainerType> reference;

            // Each visited slot is cleared whether or not its referent survived, and references
            // emptied by the collector are passed over. The scan returns null once it has gone
            // below slot 0.
            while(_index>=0)
            {
                reference = _pull[_index];
                if(null != reference)
                {
                    ContainerType result;

                    result = reference.get();
                    _pull[_index] = null;
                    if(null != result)
                    {
                        return result;
                    }
                }
                --_index;
            }
            return null;
        }

        public void
            push(ContainerType container)
        {
            /**
             * means cache is full
             */
            if(_index == _pull.length-1)
                return;
            // When the top is already the last slot, the early return above drops the container
            // instead of replacing a stored one.
            _pull[++_index] = new WeakReference<>(container);
        }
    }

    /**
     * Bundle of the three per-thread pools. The private constructor keeps creation inside
     * TransactionUtils, reached through getObjectDataContainerCache. An object pulled from a pool
     * is pushed back to the same bundle when done, as launchObject does.
     */
    public static class DataContainersCache
    {
        private WeakRefObjectDataContainerCache _objectDataContainerCache;
        private WeakRefIndexContainerCache _weakRefIndexContainerCache;
        private WeakRefVectorCache _weakRefVectorCache;

        private DataContainersCache()
        {
            _objectDataContainerCache = new WeakRefObjectDataContainerCache();
            _weakRefIndexContainerCache = new WeakRefIndexContainerCache();
            _weakRefVectorCache = new WeakRefVectorCache();
        }

        public ObjectDataContainer
            pullObjectDataContainer()
        {
            return _objectDataContainerCache.pull();
        }

        public void
            pushObjectDataContainer(ObjectDataContainer container)
        {
            _objectDataContainerCache.push(container);
        }

        public IndexingRecord
            pullIndexRecord()
        {
            return _weakRefIndexContainerCache.pull();
        }

        public void
            pushIndexRecord(IndexingRecord indexingRecord)
        {
            _weakRefIndexContainerCache.push(indexingRecord);
        }

        public void
            pushVector( Vector container)
        {
            _weakRefVectorCache.push(container);
        }

        public Vector
            pullVector()
        {
            return _weakRefVectorCache.pull();
        }
    }

    /**
     * Per-thread weak reference to the pool bundle, so each thread pools on its own without
     * locking and the bundle itself can be collected when no caller holds it.
     */
    private static ThreadLocal<WeakReference<DataContainersCache>>	_objectDataContainerCacheWeakRef;

    static
    {
        // The first get on a thread creates a bundle behind a weak reference;
        // getObjectDataContainerCache replaces it if it has been collected since.
        _objectDataContainerCacheWeakRef = new ThreadLocal<WeakReference<DataContainersCache>>()
        {
            protected WeakReference<DataContainersCache> initialValue()
            {
                return new WeakReference(new DataContainersCache());
            }
        };
    }

    /***
     * Method compares currentObject instance's field values with these persisted in file.
     * @param session session associated with compared object
     * @throws IOException 
     */
    public static boolean
        compareToPersistentValues(
            JODBSession             session,
            Field[]                 fields,
            int[]                   fieldsIDs,
            Object                  currentObject,
            IOTicket     ioTicket,
            ObjectDataContainer     headerData
        )
    throws
        IOException
    {
        // processedFields[i] marks fields matched from the record; any field left unmarked is
        // checked afterwards against its default value.
        boolean[]   processedFields;
        boolean     result;

        processedFields = new boolean[fieldsIDs.length];
        IRandomAccessDataBuffer in = ioTicket.getRandomAccessBuffer();

        /**
         * skip linkage header
         */

        int classNameIDs = in.readShort();
        // The record is read sequentially from the ticket's buffer, so the class id list must be
        // consumed first, and then the sections in stored order: direct links, relative links,
        // then primitives.
        for(int i=0; i<classNameIDs;++i)
        {
            in.readShort();
        }

        // A false return from verifyLinks means a reference field is null or points at an object
        // the session holds no handle for; the comparison stops with the record only partly read.
        if(headerData.hasDirectlyAddressedFields())
        {
            result =
                verifyLinks(
                    session,
                    false,
                    fields,
                    fieldsIDs,
                    processedFields,
                    currentObject,
                    ioTicket
                );
            if(!result)
                return false;
        }
        if(headerData.hasRelativelyAddressedFields())
        {
            result = verifyLinks(
                session,
                true,
                fields,
                fieldsIDs,
                processedFields,
                currentObject,
                ioTicket
            );
            if(!result)
                return false;
        }



        if(headerData.hasPrimitiveFields())
        {

            // The count and field ids are read as unsigned 16-bit values, so a stored 0xFFFF means
            // 65535 rather than -1.
            int total = in.readShort() & 0xffff;

            for(int i =0; i<total; ++i)
            {
                int id = in.readShort() & 0xffff;
                int index = ArrayUtils.indexOf(fieldsIDs,id);
                if(index == -1)
                {
                    // A field the class no longer has: its stored type id is char 1 of its full name.
                    Utils.skipPrimitive(session.getBase().getClassTypeForID(session.getBase().getFullFieldNameForID(id).charAt(1)), ioTicket.getRandomAccessBuffer());
                }
                else
                {
                    Field field = fields[index];
                    // The first differing primitive ends the comparison with false.
                    if(!Utils.readPrimitiveAndCompare(currentObject, field,in))
                    {
                        return false;
                    }
                    processedFields[index] = true;
                }
            }
        }


        // Fields the record did not cover must still hold their defaults: zero for primitives,
        // null for references. This also rejects reference fields whose stored offset differed
        // from the live handle, since verifyLinks leaves those unmarked. Entries with id -1 are
        // excluded.
        for(int i =0; i<fieldsIDs.length;++i)
        {
            if(fieldsIDs[i]==-1)
                continue;
            if(processedFields[i])
                continue;
            Field field = fields[i];
            if (field.getType().isPrimitive())
            {
                if (!Utils.primitiveEquals(field, currentObject, 0L))// check default value all are equal to zero;
                    return false;
            } else
            {
                Object value;

                try
                {
                    value = field.get(currentObject);
                } catch (Exception e)
                {
                    e.printStackTrace();
                    throw new JodbIOException(e);
                }
                if (null != value)
                    return false;
            }
        }
        return true;
    }

    public static void
        writeEmptyObjectEntry(
            DataOutput  dataOutput,
            long        len
    )throws
        IOException
    {
        // The length field is as narrow as len allows, and each width has its own header short: up
        // to 255 takes one byte, up to 65535 two bytes, otherwise eight. For example, len 300
        // writes the second header and then 300 as a short, four bytes in all.
        if(len <= 255)
        {
            dataOutput.writeShort(0x4707);
            dataOutput.write((int)len);
        } else
        if(len <= 65535)
        {
            dataOutput.writeShort(0x0707);
            dataOutput.writeShort((int)len);
        }
        else
        {
            dataOutput.writeShort(0x8707);
            dataOutput.writeLong(len);
        }
    }

    public static void
        writeRedirectionEntry(
            DataOutput  dataOutput,
            long        len,
            long        offset,
            boolean     privateTransaction
	)throws
	    IOException
    {

        // Same width choice for len as writeEmptyObjectEntry, with different header values. The
        // 8-byte target offset follows in every case, so len 100 produces 2 + 1 + 8 = 11 bytes.
        if(len <= 255)
        {
            dataOutput.writeShort(0x4F70);
            dataOutput.write((int)len);
        } else
        if(len <= 65535)
        {
            dataOutput.writeShort(0x0F70);
            dataOutput.writeShort((int)len);
        }
        else
        {
            dataOutput.writeShort(0x8F70);
            dataOutput.writeLong(len);
        }
        dataOutput.writeLong(offset);
    }

    private static boolean
        verifyLinks(
            JODBSession             session,
            boolean                 isRelativeAddr,
            Field[]                 fields,
            int[]                   fieldsIDs,
            boolean[]               processedFields,
            Object                  currentObject,
            IOTicket     ioTicket
        )
    throws
        IOException
    {
        /**
         * compare link addresses
         */
        IRandomAccessDataBuffer in = ioTicket.getRandomAccessBuffer();
        // Each link entry is an unsigned 16-bit field id followed by the target offset, which is 8
        // bytes when absolute and 4 bytes when relative.
        int linksTotal = in.readShort() & 0xffff;
        for(int i=0;i<linksTotal;++i)
        {
            int id = in.readShort() & 0xffff;
            long offset;

            if(isRelativeAddr)
            {
                // readInt runs before getCursorOffset, so a relative offset counts from just past
                // its own 4 bytes. A stored 100 read with the cursor ending at 5000 gives 5100.
                offset = in.readInt() + in.getCursorOffset();
            }
            else
            {
                offset = in.readLong();
            }
            // Ids the class no longer has are skipped; their offset has already been consumed,
            // which keeps the buffer aligned.
            int index = ArrayUtils.indexOf(fieldsIDs, id);
            if(index!=-1)
            {
                /**
                 * it could equal to -1, then we simply skipping such field
                 */
                Field field = fields[index];
                Object value;

                try
                {
                    value = field.get(currentObject);
                    // A stored link counts as changed if the live field is null or its object has
                    // no handle in this session.
                    if(null == value)
                        return false;
                    PersistentObjectHandle handle =
                        session.getHandleForActiveObject(value);
                    if(null!=handle)
                    {
                        // A handle at a different offset does not return false here. The field
                        // stays unmarked, and compareToPersistentValues then rejects it as a
                        // non-null unprocessed reference.
                        if(handle.getObjectEntryOffset() == offset)
                        {
                            processedFields[index] = true;
                        }
                    }
                    else
                    {
                        return false;
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    throw new JodbIOException(e);
                }
            }
        }
        return true;
    }


    public static Object
        launchObject(
            JODBSession             session,
            long				    entryOffset,
            Object				    activationInstance,
            int					    activationDepth
	)throws
        IOException
	{

	    // A negative depth or an entry offset of 0 yields null without any I/O.
	    if(activationDepth<0 || entryOffset ==0)
	    {
	        return null;
	    }

	    IOBase base = session.getBase();
	    // With an activationInstance the call fills that existing object instead of creating one,
	    // and the session cache lookup is skipped.
	    boolean delayedActivation = (activationInstance != null);
	    Object instance;

	    if(!delayedActivation)
        {
            // An object already loaded for this offset is returned as is.
            instance = session.getObjectFromCache(entryOffset);
            if(null!=instance)
            {
                return instance;
            }
        }
        else
        {
            instance = activationInstance;
        }

		IOTicket                     ioTicket;
		ObjectDataContainer                     objectDataContainer;
		ObjectDataContainer.FieldsIterator      fieldsIterator;
		JODBSession.ClassDescriptor             classDescriptor;
	    IClassProcessor                         processor;
		PersistentObjectHandle                  objectHandle;

		// The ticket is closed in the finally block on every path, including the early null
		// returns.
		ioTicket = base.getIOTicket(true, false);
		try
		{
		DataContainersCache dataContainersCache = getObjectDataContainerCache();
		// The local dataContainersCache keeps the weakly held bundle alive for the whole call, so
		// the container can be pushed back to the same bundle later.
		objectDataContainer = dataContainersCache.pullObjectDataContainer();
    	fieldsIterator =
            objectDataContainer.readObject(
                ioTicket.getRandomAccessBuffer(),
                base,
                session,
                entryOffset,
                true
    		);
    	classDescriptor = objectDataContainer.getClassDescriptorForPersistedObject();

    	// A missing class descriptor or missing field data means the record cannot be turned into
    	// an object.
    	if(null == classDescriptor || null == fieldsIterator)
        {
    	    return null;
        }

    	if(!delayedActivation)
	    {
	        int   classTypeId;
	        String className;
	        Class clazz;
	        classTypeId = objectDataContainer.getOriginalClassType();
	        className = base.getClassTypeForID(classTypeId);
	        try
	        {
	            clazz = session.resolveClassForName(className);
	        } catch (ClassNotFoundException e)
	        {
	            // A stored class that cannot be resolved also yields null rather than an
	            // exception.
	            return null;
	        }
	        // An array record's class type is its element type; the array itself is composed by
	        // the processor of the array class.
	        processor =
	                JODBPluginRegistry
	                        .getInstance()
	                        .getClassProcessor(objectDataContainer.isArray() && !objectDataContainer.isTranslated() ? java.lang.reflect.Array.newInstance(clazz, 0).getClass() : clazz);
	        instance =
                processor
                    .composeInstance(
                        clazz,
                        objectDataContainer,
                        session
                    );

	    }
	    else
        {
            // For delayed activation the processor is chosen from the runtime class of the given
            // instance, not from the stored class type.
            processor =
                JODBPluginRegistry
                    .getInstance()
                    .getClassProcessor(instance.getClass());
        }
    	// The handle records the entry offset and the container's primary data mask.
    	objectHandle =
            session
                .createHandleForObject(
                    instance,
                    objectDataContainer.getPrimaryDataMask(),
                    entryOffset
	);

        synchronized(objectHandle)
        {
            if(!delayedActivation)
            {
                // The cache is checked again under the session's activation lock. If another
                // thread stored an object for this offset since the first lookup, that object is
                // returned and the one composed here is discarded, so the cache keeps a single
                // instance per offset.
                synchronized (session.getActivationSynchObject())
                {
                    Object instanceTemporary =
                        session
                            .getObjectFromCache(entryOffset);
                    if (null == instanceTemporary)
                    {
                        // The object is cached before activate runs, so a launchObject for the
                        // same offset made while activate is still running finds this instance
                        // rather than composing a second one.
                        session
                            .putObject(
                                instance,
                                objectHandle
                            );
                    } else
                    {
                        dataContainersCache.pushObjectDataContainer(objectDataContainer);
                        return instanceTemporary;
                    }
                }
            }

            processor.activate(instance, objectDataContainer, session, activationDepth, delayedActivation);

            dataContainersCache.pushObjectDataContainer(objectDataContainer);
            objectDataContainer = null;



            return instance;

        }
		}
		finally
		{
		    ioTicket.close();
		}
	}

    public void
        deactivate(
            JODBSession.ClassDescriptor classDescriptor,
            Object                      obj,
            int                         depth
     )throws
        IOException
        {
            // Starts at level 0. Depth 0 changes nothing, depth 1 clears only obj's own reference
            // fields, and depth 2 also clears those of the objects they pointed to.
            deactivate0(classDescriptor, obj, depth, 0);
        }

    private void
        deactivate0(
            JODBSession.ClassDescriptor classDescriptor,
            Object                      obj,
            int                         depth,
            int                         level
        )throws
            IOException
    {
        // Only references are cleared: activating an object again refills its references and
        // keeps its primitive values. Each level below the object takes one of the depth.
        if(null == obj || level >= depth || classDescriptor.isArray() || !(JODBPluginRegistry.getInstance().getClassProcessor(obj.getClass()) instanceof BaseProcessor))
            return;
        JODBSession.FieldAndIDRecord[] fields = classDescriptor.getFields();
        for(int i = 0; i < fields.length; i++)
        {
            Field field = fields[i]._field;
            if(field.getType().isPrimitive())
                continue;
            try
            {
                // Each reference is read before being set to null. The old value is then
                // deactivated with its own class descriptor one level deeper.
                Object value = field.get(obj);
                field.set(obj, null);
                if(null != value)
                    deactivate0(classDescriptor.getSession().getDescriptorForClass(value.getClass()), value, depth, level + 1);
            }
            catch (IllegalAccessException e)
            {
                throw new JodbIOException(e);
            }
        }
    }

    public static DataContainersCache getObjectDataContainerCache()
    {
        // If the weak reference was cleared, a new bundle replaces it for this thread and any
        // containers pooled in the collected one are lost. The returned strong reference keeps the
        // bundle alive only while the caller holds it.
        WeakReference<DataContainersCache> reference = _objectDataContainerCacheWeakRef.get();
        DataContainersCache cache = reference.get();
        if(null==cache)
        {
            cache = new DataContainersCache();
            _objectDataContainerCacheWeakRef.set(new WeakReference<DataContainersCache>(cache));
        }

        return cache;
    }
}
