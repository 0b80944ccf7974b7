/*
 * Keeps a container's objects in memory: an id-to-object cache and an identity map of handles,
 * filled together by putObject and emptied together by removeObject, plus one ClassDescriptor per
 * class. Reading by id tries the cache and otherwise calls TransactionUtils.launchObject.
 * Descriptors list a class's persistent fields with the ids the IOBase gives them and make
 * instances. The indexing root agent, the base's first object, is loaded once and reloaded when
 * its stored version differs.
 */
package com.zalvito.jodb.core.transaction;

import com.zalvito.jodb.core.IllegalClassTypeException;
import com.zalvito.jodb.core.index.JODBIndexingRootAgent;
import com.zalvito.jodb.core.io.IOBase;
import com.zalvito.jodb.core.plugin.JODBPluginRegistry;
import com.zalvito.jodb.util.PrimitiveJavaTypesUtil;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * The objects a container has loaded or stored: id (record offset) -> object, object -> handle,
 * and the class descriptors with the base's field ids.
 */
public class JODBSession
{
    private final IOBase _base;
    /**
     * Keyed by record offset; an object stays here until removeObject.
     */
    private final HashMap<Long, Object> _objectCache = new HashMap<Long, Object>();
    /**
     * Identity keys, so two distinct objects that are equal still keep their own handles.
     */
    private final IdentityHashMap<Object, PersistentObjectHandle> _handles = new IdentityHashMap<Object, PersistentObjectHandle>();
    private final HashMap<Class, ClassDescriptor> _descriptors = new HashMap<Class, ClassDescriptor>();
    /**
     * Handed to callers that synchronize activation; the session itself never locks it.
     */
    private final Object _activationSynchObject = new Object();
    private JODBIndexingRootAgent _indexingRootAgent;

    public JODBSession(IOBase base)
    {
        _base = base;
    }

    public IOBase getBase()
    {
        return _base;
    }

    public Class resolveClassForName(String name) throws ClassNotFoundException
    {
        Class result = PrimitiveJavaTypesUtil.primitiveClassForName(name);
        // The result is used only when its name is exactly the one asked for, as "int" for
        // int.class; otherwise the name is loaded as a class.
        if(result != null && result.getName().equals(name))
            return result;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Loads without running static initializers, through the thread's context loader or, when
        // it has none, the loader of this class.
        return Class.forName(name, false, loader != null ? loader : JODBSession.class.getClassLoader());
    }

    public Class resolveClassForID(int id) throws IOException, ClassNotFoundException
    {
        return resolveClassForName(_base.getClassTypeForID(id));
    }

    /**
     * Synchronized, so each class gets exactly one descriptor, built on first request and reused
     * after.
     */
    public synchronized ClassDescriptor getDescriptorForClass(Class clazz)
    {
        if(clazz == null)
            throw new IllegalClassTypeException("no class");
        ClassDescriptor result = _descriptors.get(clazz);
        if(result == null)
        {
            result = new ClassDescriptor(clazz);
            _descriptors.put(clazz, result);
        }
        return result;
    }

    public ClassDescriptor getDescriptorForClass(String className) throws ClassNotFoundException
    {
        return getDescriptorForClass(resolveClassForName(className));
    }

    public ClassDescriptor getDescriptorForClass(int classTypeId) throws IOException, ClassNotFoundException
    {
        return getDescriptorForClass(resolveClassForID(classTypeId));
    }

    public synchronized Object getObjectFromCache(long offset)
    {
        return _objectCache.get(offset);
    }

    /**
     * The active object of the id, or the stored one loaded to the given depth.
     */
    public Object getObjectForOffset(long offset, int activationDepth) throws IOException
    {
        Object result = getObjectFromCache(offset);
        // getObjectFromCache holds the lock only for the lookup; the load runs outside it.
        if(result == null)
            result = TransactionUtils.launchObject(this, offset, null, activationDepth);
        return result;
    }

    public synchronized PersistentObjectHandle getHandleForActiveObject(Object object)
    {
        return _handles.get(object);
    }

    /**
     * The object's handle, pointed at the offset; a new one when the object has none. The
     * record's primary mask is not kept: the stored record says it.
     */
    public synchronized PersistentObjectHandle createHandleForObject(Object object, byte primaryMask, long offset)
    {
        // A known object keeps its handle, only moved to the new offset, so holders of that handle
        // see the change.
        PersistentObjectHandle handle = _handles.get(object);
        if(handle == null)
        {
            handle = new PersistentObjectHandle(offset);
            _handles.put(object, handle);
        }
        else
        {
            handle.setObjectEntryOffset(offset);
        }
        return handle;
    }

    public synchronized void putObject(Object object, PersistentObjectHandle handle)
    {
        _handles.put(object, handle);
        // The cache key is the handle's offset at this moment; both maps are set together so
        // lookups by object and by id agree.
        _objectCache.put(handle.getObjectEntryOffset(), object);
    }

    /**
     * Forgets a deleted object.
     */
    public synchronized void removeObject(Object object)
    {
        PersistentObjectHandle handle = _handles.remove(object);
        if(handle != null)
            _objectCache.remove(handle.getObjectEntryOffset());
    }

    public Object getActivationSynchObject()
    {
        return _activationSynchObject;
    }

    /**
     * The root agent is the first object of every database file.
     */
    public long getIndexingRootAgentOffset() throws IOException
    {
        return _base.getFirstObjectOffset();
    }

    public synchronized JODBIndexingRootAgent getIndexingRootAgent() throws IOException
    {
        if(_indexingRootAgent == null)
            _indexingRootAgent = (JODBIndexingRootAgent) getObjectForOffset(getIndexingRootAgentOffset(), Integer.MAX_VALUE);
        return _indexingRootAgent;
    }

    /**
     * The root agent of a new database, before it is first stored.
     */
    public synchronized JODBIndexingRootAgent createIndexingRootAgent()
    {
        _indexingRootAgent = new JODBIndexingRootAgent();
        return _indexingRootAgent;
    }

    /**
     * Reloads the root agent from its stored record when the stored version is another one.
     */
    public synchronized void ensureIndexVersion(long version) throws IOException
    {
        JODBIndexingRootAgent rootAgent = getIndexingRootAgent();
        if(rootAgent.getVersion() != version)
            TransactionUtils.launchObject(this, getIndexingRootAgentOffset(), rootAgent, Integer.MAX_VALUE);
    }

    public static class FieldAndIDRecord
    {
        public Field _field;
        public int _id;

        FieldAndIDRecord(Field field, int id)
        {
            _field = field;
            _id = id;
        }
    }

    /**
     * A class as the session stores it: its persistent (not static, not transient) fields, its
     * own and inherited, with their field ids, and its type hierarchy from the class itself up
     * to java.lang.Object.
     */
    public class ClassDescriptor
    {
        private final Class _type;
        private final String[] _types;
        private final FieldAndIDRecord[] _fields;
        private Constructor _constructor;

        ClassDescriptor(Class type)
        {
            _type = type;
            ArrayList<String> types = new ArrayList<String>();
            ArrayList<FieldAndIDRecord> fields = new ArrayList<FieldAndIDRecord>();
            // Types with their own processor are stored in translated form, without fields.
            boolean storedByFields = JODBPluginRegistry.getInstance().getClassProcessor(type) instanceof BaseProcessor;
            // The condition tests type, not next, so arrays and primitives skip the walk and get
            // only their own name below and no fields; otherwise types runs from the class itself
            // at index 0 up to java.lang.Object.
            for(Class next = type; next != null && !type.isArray() && !type.isPrimitive(); next = next.getSuperclass())
            {
                types.add(next.getName());
                Field[] declared = next.getDeclaredFields();
                for(int i = 0; i < declared.length; i++)
                {
                    int modifiers = declared[i].getModifiers();
                    // A field that cannot be made accessible is left out instead of failing the
                    // whole descriptor.
                    if(!storedByFields || Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || !trySetAccessible(declared[i]))
                        continue;
                    // Fields go subclass first, then each superclass in turn.
                    fields.add(new FieldAndIDRecord(declared[i], _base.getOrSetFieldSubstitutionID(declared[i])));
                }
            }
            if(types.isEmpty())
                types.add(type.getName());
            _types = types.toArray(new String[types.size()]);
            _fields = fields.toArray(new FieldAndIDRecord[fields.size()]);
        }

        public Class getType()
        {
            return _type;
        }

        JODBSession getSession()
        {
            return JODBSession.this;
        }

        public String[] getTypes()
        {
            return _types;
        }

        public int getHierarchyTypeIndex(String className)
        {
            for(int i = 0; i < _types.length; i++)
            {
                if(_types[i].equals(className))
                    return i;
            }
            return -1;
        }

        public boolean isHierarchyType(String className)
        {
            return getHierarchyTypeIndex(className) != -1;
        }

        public FieldAndIDRecord[] getFields()
        {
            return _fields;
        }

        public FieldAndIDRecord[] getAllFields()
        {
            // Same array as getFields: _fields already holds inherited fields.
            return _fields;
        }

        /**
         * Marks the field's index in processedFields, when one is given.
         */
        public Field getFieldForID(int fieldId, BitSet processedFields)
        {
            // processedFields is marked by the field's position in _fields, not by its id.
            // Example: ids 7 and 3 at positions 0 and 1; asking for id 3 sets bit 1.
            int index = getFieldIndexForID(fieldId);
            if(index == -1)
                return null;
            if(processedFields != null)
                processedFields.set(index);
            return _fields[index]._field;
        }

        public int getFieldIndexForID(int fieldId)
        {
            for(int i = 0; i < _fields.length; i++)
            {
                if(_fields[i]._id == fieldId)
                    return i;
            }
            return -1;
        }

        public Field getFieldForName(String name)
        {
            int id = getFieldIDForName(name);
            // When a class and its superclass both declare a field of this name, the subclass's
            // field is listed first and is the one returned.
            return id == -1 ? null : getFieldForID(id, null);
        }

        public int getFieldIDForName(String name)
        {
            for(int i = 0; i < _fields.length; i++)
            {
                if(_fields[i]._field.getName().equals(name))
                    return _fields[i]._id;
            }
            return -1;
        }

        public Method getMethodForName(String name)
        {
            // Matches by name only, searching the class and then each superclass; the first
            // declared method of that name is returned whatever its parameters.
            for(Class next = _type; next != null; next = next.getSuperclass())
            {
                Method[] methods = next.getDeclaredMethods();
                for(int i = 0; i < methods.length; i++)
                {
                    if(methods[i].getName().equals(name))
                        return methods[i];
                }
            }
            return null;
        }

        /**
         * The reference an inner class holds to its enclosing instance, or null.
         */
        public Field getOuterRefField()
        {
            for(int i = 0; i < _fields.length; i++)
            {
                Field field = _fields[i]._field;
                // Found only when the reference passed the field filters above, so only for a
                // class stored by fields.
                if(field.isSynthetic() && field.getName().startsWith("this$"))
                    return field;
            }
            return null;
        }

        /**
         * Runs the no-argument constructor where the class has one; otherwise the instance is
         * made without running a constructor of the class, as deserialization does.
         */
        public Object newInstance() throws IOException
        {
            try
            {
                // The constructor is looked up once per descriptor and reused; any failure, a
                // throwing constructor included, becomes a JodbIOException.
                if(_constructor == null)
                    _constructor = findConstructor(_type);
                return _constructor.newInstance();
            }
            catch(Exception e)
            {
                throw new com.zalvito.jodb.core.JodbIOException(e);
            }
        }

        public boolean isArray()
        {
            return _type.isArray();
        }

        public Class getArrayType()
        {
            return _type.getComponentType();
        }

        public boolean isPrimitive()
        {
            return _type.isPrimitive();
        }
    }

    private static boolean trySetAccessible(Field field)
    {
        try
        {
            field.setAccessible(true);
            return true;
        }
        catch(RuntimeException e)
        {
            return false;
        }
    }

    /**
     * The no-argument constructor, or one that makes the instance without running a
     * constructor of the class, as deserialization does.
     */
    public static Constructor findConstructor(Class type) throws Exception
    {
        try
        {
            // getDeclaredConstructor also finds a private no-argument constructor, which
            // setAccessible then opens.
            Constructor constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor;
        }
        catch(NoSuchMethodException e)
        {
            // Without one, a serialization constructor is built from Object's constructor, so none
            // of the class's constructors or field initializers run and fields keep Java's default
            // values; reflection failures here reach the caller as exceptions.
            Class factoryClass = Class.forName("sun.reflect.ReflectionFactory");
            Object factory = factoryClass.getMethod("getReflectionFactory").invoke(null);
            Constructor constructor = (Constructor) factoryClass.getMethod("newConstructorForSerialization", Class.class, Constructor.class)
                    .invoke(factory, type, Object.class.getDeclaredConstructor());
            constructor.setAccessible(true);
            return constructor;
        }
    }
}
