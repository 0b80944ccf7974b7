/*
 * Gathers, under one reentrant lock, what a session sets, deletes and registers as agents; during
 * a commit it turns these into TransactionObject entries and owns the three buffers
 * TransactionAssembler fills. runResolve builds the main list from the set and deleted objects.
 * processTranslatedObjectsIndex reads the states and NEW_DATA positions the assembler wrote, so it
 * runs after an assembler pass, and it adds changed agents to a second list that agent mode
 * exposes. resetTranslatedObjects then creates handles for new objects, and reset clears
 * everything and releases the lock taken by lockTransaction.
 */
package com.zalvito.jodb.core.transaction;

import com.zalvito.jodb.core.JODBConfig;
import com.zalvito.jodb.core.JODBSessionContainer;
import com.zalvito.jodb.core.index.JODBIndexingAgent;
import com.zalvito.jodb.core.index.JODBIndexingRootAgent;
import com.zalvito.jodb.core.io.IRandomAccessBufferFactory;
import com.zalvito.jodb.core.io.IRandomAccessDataBuffer;
import com.zalvito.jodb.core.io.JODBOperationContext;
import com.zalvito.jodb.core.plugin.JODBPluginRegistry;
import com.zalvito.jodb.util.PrimitiveJavaTypesUtil;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

/**
 * What a session has set and deleted since its last commit, and, during a commit, the objects
 * resolved from it ("translated objects") with the three transaction buffers the assembler
 * fills. In agent mode the same work is done for the indexing agents.
 */
public class TransactionContainer implements ITranslatedDataSorce
{
    /**
     * NEW and DELETE come from the constructor, UNCHANGED is the starting state of a stored
     * object, and readStoredState sets IN_PLACE or MOVED.
     */
    enum STATE {NEW, UNCHANGED, IN_PLACE, MOVED, DELETE}

    /**
     * One object of the transaction. For a stored object: the offset of its record (its id, or
     * where a redirection points), that record's body length and length modifier, and the body
     * length of the entry at its id.
     */
    static class TransactionObject
    {
        final Object _object;
        final PersistentObjectHandle _handle;
        final boolean _agent;
        STATE _state;
        /**
         * Stays -1 until the assembler places a NEW or MOVED record; getObjectOffset reads -1 as
         * not yet placed.
         */
        long _newDataOffset = -1;
        long _location;
        long _bodyLength;
        int _lengthModifier;
        long _idEntryBodyLength;
        /**
         * -1 means no stored creation time is known.
         */
        long _creationTimeStamp = -1;

        TransactionObject(Object object, PersistentObjectHandle handle, boolean agent, boolean delete)
        {
            _object = object;
            _handle = handle;
            _agent = agent;
            // Delete takes precedence; an object without a handle is NEW.
            _state = delete ? STATE.DELETE : handle == null ? STATE.NEW : STATE.UNCHANGED;
        }
    }

    /**
     * Each mutator holds it only briefly, but lockTransaction holds it until reset, so other
     * threads block in set, delete and setAgent during a commit, while the committing thread can
     * still enter.
     */
    private final ReentrantLock _lock = new ReentrantLock();
    private final ArrayList<Object> _setObjects = new ArrayList<Object>();
    /**
     * Depth for the object at the same index of _setObjects.
     */
    private final ArrayList<Integer> _setDepths = new ArrayList<Integer>();
    private final ArrayList<Object> _deletedObjects = new ArrayList<Object>();
    private final ArrayList<Object> _agentObjects = new ArrayList<Object>();
    private final Vector<ITransactionListener> _listeners = new Vector<ITransactionListener>();
    private final ArrayList<TransactionObject> _translatedObjects = new ArrayList<TransactionObject>();
    private final ArrayList<TransactionObject> _translatedAgents = new ArrayList<TransactionObject>();
    /**
     * Keyed by identity, so each object instance gets at most one entry across both translated
     * lists, whatever its equals says.
     */
    private final IdentityHashMap<Object, TransactionObject> _translatedMap = new IdentityHashMap<Object, TransactionObject>();
    private boolean _agentMode;
    private JODBSession _session;
    private IRandomAccessDataBuffer _newData;
    private IRandomAccessDataBuffer _replacements;
    private IRandomAccessDataBuffer _rollback;

    public void addTransactionListener(ITransactionListener listener)
    {
        _listeners.add(listener);
    }

    public void set(Object object, int depth, JODBSession session)
    {
        _lock.lock();
        try
        {
            _setObjects.add(object);
            _setDepths.add(depth);
        }
        finally
        {
            _lock.unlock();
        }
        // Listeners are called after the lock is released, from the list as it is at each step.
        for(int i = 0; i < _listeners.size(); i++)
            _listeners.elementAt(i).onSet(object, session);
    }

    public void delete(Object object)
    {
        _lock.lock();
        try
        {
            _deletedObjects.add(object);
        }
        finally
        {
            _lock.unlock();
        }
    }

    /**
     * An agent object to write with the next commit: a new database's root agent, or a new
     * indexing agent, which the commit adds to the root agent.
     */
    public void setAgent(Object agent)
    {
        _lock.lock();
        try
        {
            _agentObjects.add(agent);
        }
        finally
        {
            _lock.unlock();
        }
    }

    /**
     * Drops what was set and deleted since the last commit.
     */
    public void rollback()
    {
        // Translated entries and buffers stay as they are; reset clears those.
        _lock.lock();
        try
        {
            _setObjects.clear();
            _setDepths.clear();
            _deletedObjects.clear();
            _agentObjects.clear();
        }
        finally
        {
            _lock.unlock();
        }
    }

    public void lockTransaction()
    {
        _lock.lock();
    }

    /**
     * Resolves the set objects' graphs: every reachable object without a handle is new and is
     * stored; a stored object is checked for changes down to the depth it was set with.
     */
    public void runResolve(JODBSessionContainer sessionContainer) throws IOException
    {
        _session = sessionContainer.getSession();
        // Deletions are entered first, so an object both deleted and set keeps its DELETE entry,
        // because resolve skips objects already in the map.
        for(int i = 0; i < _deletedObjects.size(); i++)
        {
            Object object = _deletedObjects.get(i);
            PersistentObjectHandle handle = _session.getHandleForActiveObject(object);
            // Deleting an object without a handle, or deleting it twice, adds nothing.
            if(handle != null && !_translatedMap.containsKey(object))
            {
                TransactionObject entry = new TransactionObject(object, handle, false, true);
                _translatedMap.put(object, entry);
                _translatedObjects.add(entry);
            }
        }
        for(int i = 0; i < _setObjects.size(); i++)
            resolve(_setObjects.get(i), _setDepths.get(i), false);
        fireCommitEvent(true);
    }

    private void fireCommitEvent(boolean started)
    {
        // Deleted objects come before set ones and duplicates are not removed; every listener gets
        // every object.
        ArrayList<Object> objects = new ArrayList<Object>(_deletedObjects);
        objects.addAll(_setObjects);
        for(int i = 0; i < _listeners.size(); i++)
        {
            for(int j = 0; j < objects.size(); j++)
            {
                if(started)
                    _listeners.elementAt(i).onCommitStarted(objects.get(j), _session);
                else
                    _listeners.elementAt(i).onCommitFinished(objects.get(j), _session);
            }
        }
    }

    private void resolve(Object object, int depth, boolean agent) throws IOException
    {
        // Objects already in the map stop the walk, which also ends cycles.
        if(object == null || _translatedMap.containsKey(object))
            return;
        PersistentObjectHandle handle = _session.getHandleForActiveObject(object);
        // A stored object is dropped once its depth falls below 0, but a new object is taken at
        // any depth. For example, with set(a, 1), a stored grandchild at -1 is skipped while a new
        // grandchild is still added.
        if(handle != null && depth < 0)
            return;
        TransactionObject entry = new TransactionObject(object, handle, agent, false);
        _translatedMap.put(object, entry);
        (agent ? _translatedAgents : _translatedObjects).add(entry);
        Class type = object.getClass();
        // Objects handled by another processor are entered, but their contents are not walked.
        if(!(JODBPluginRegistry.getInstance().getClassProcessor(type) instanceof BaseProcessor))
            return;
        if(type.isArray())
        {
            if(!type.getComponentType().isPrimitive())
            {
                // Elements are walked from last to first, all at depth-1; this order sets their
                // order in the list and so their NEW_DATA positions.
                for(int i = Array.getLength(object) - 1; i >= 0; i--)
                    resolve(Array.get(object, i), depth - 1, agent);
            }
            return;
        }
        JODBSession.FieldAndIDRecord[] fields = _session.getDescriptorForClass(type).getFields();
        for(int i = 0; i < fields.length; i++)
        {
            if(fields[i]._field.getType().isPrimitive())
                continue;
            try
            {
                resolve(fields[i]._field.get(object), depth - 1, agent);
            }
            catch(IllegalAccessException e)
            {
                throw new com.zalvito.jodb.core.JodbIOException(e);
            }
        }
    }

    List<TransactionObject> getTranslatedObjects()
    {
        return _agentMode ? _translatedAgents : _translatedObjects;
    }

    TransactionObject getTranslatedObject(Object object)
    {
        return _translatedMap.get(object);
    }

    /**
     * Brings every index of the root agent up to date with the objects this transaction writes
     * or deletes, and resolves the changed agents for the agent-mode pass.
     */
    public void processTranslatedObjectsIndex(JODBOperationContext context, long transactionOffset) throws IOException
    {
        JODBIndexingRootAgent rootAgent = context.getIndexingRootAgent();
        boolean changed = false;
        for(int i = 0; i < _agentObjects.size(); i++)
        {
            Object agent = _agentObjects.get(i);
            if(agent instanceof JODBIndexingAgent)
            {
                // A new index joins the root agent as it is now, after any reload.
                if(rootAgent.getIndexingAgent(((JODBIndexingAgent) agent).getFieldId(), context.getBase()) == null)
                {
                    rootAgent.setIndexingAgent((JODBIndexingAgent) agent);
                    changed = true;
                }
            }
            else
            {
                resolve(agent, Integer.MAX_VALUE, true);
            }
        }
        for(int i = 0; rootAgent != null && i < _translatedObjects.size(); i++)
        {
            TransactionObject entry = _translatedObjects.get(i);
            if(entry._state == STATE.UNCHANGED || entry._object.getClass().isArray())
                continue;
            // A NEW object's id is transactionOffset plus the position the assembler gave it;
            // other objects use the handle's id, which a move does not change.
            long id = entry._state == STATE.NEW ? transactionOffset + entry._newDataOffset : entry._handle.getObjectEntryOffset();
            JODBSession.ClassDescriptor descriptor = _session.getDescriptorForClass(entry._object.getClass());
            JODBIndexingAgent[] agents = rootAgent.getIndexingAgents();
            for(int j = 0; j < agents.length; j++)
            {
                // Agents on fields this class does not have are skipped.
                Field field = descriptor.getFieldForID(agents[j].getFieldId(), null);
                if(field == null)
                    continue;
                // The old entry for id is removed and, unless the object is deleted, the field's
                // value (up to 16 bytes) is inserted. Whenever remove or insert returns an object
                // other than the registered agent, the root agent is pointed at the new one.
                JODBIndexingAgent updated = agents[j].remove(id);
                if(entry._state != STATE.DELETE)
                {
                    ByteBuffer value = ByteBuffer.allocate(16);
                    PrimitiveJavaTypesUtil.primitiveToByteBuffer(entry._object, field, value);
                    value.flip();
                    updated = updated.insert(value, id);
                }
                if(updated != agents[j])
                {
                    rootAgent.setIndexingAgent(updated);
                    changed = true;
                }
            }
        }
        // Unlimited depth makes every reachable agent object in the root agent's graph get checked
        // in the agent-mode pass.
        if(changed)
            resolve(rootAgent, Integer.MAX_VALUE, true);
    }

    public void enableAgentMode()
    {
        _agentMode = true;
    }

    public void disableAgentMode()
    {
        _agentMode = false;
    }

    /**
     * Gives the new objects their ids (their offsets in the new data plus the shift) and forgets
     * the deleted ones.
     */
    public void resetTranslatedObjects(JODBSession session, long transactionShift) throws IOException
    {
        // New entries of both lists get handles at transactionShift plus their NEW_DATA position,
        // for example 1000 + 40 = 1040; MOVED objects keep their old id, which now holds a
        // redirection.
        ArrayList<TransactionObject> all = new ArrayList<TransactionObject>(_translatedObjects);
        all.addAll(_translatedAgents);
        for(int i = 0; i < all.size(); i++)
        {
            TransactionObject entry = all.get(i);
            if(entry._state == STATE.NEW)
                session.putObject(entry._object, session.createHandleForObject(entry._object, (byte) 0, transactionShift + entry._newDataOffset));
            else if(entry._state == STATE.DELETE)
                session.removeObject(entry._object);
        }
        // Finish events are sent after the new handles exist.
        fireCommitEvent(false);
    }

    /**
     * Clears the transaction, empties the buffers and releases the transaction lock.
     */
    public void reset() throws IOException
    {
        try
        {
            _setObjects.clear();
            _setDepths.clear();
            _deletedObjects.clear();
            _agentObjects.clear();
            _translatedObjects.clear();
            _translatedAgents.clear();
            _translatedMap.clear();
            _agentMode = false;
            // The buffers are emptied but kept, so the next commit reuses them without creating
            // new ones.
            IRandomAccessDataBuffer[] buffers = {_newData, _replacements, _rollback};
            for(int i = 0; i < buffers.length; i++)
            {
                if(buffers[i] != null)
                    buffers[i].setLength(0);
            }
        }
        finally
        {
            // Releases every hold the current thread has, including the one from lockTransaction;
            // a thread holding none skips the loop.
            while(_lock.isHeldByCurrentThread())
                _lock.unlock();
        }
    }

    /**
     * The three buffers are created together and kept until close; _newData alone marks whether
     * they exist.
     */
    private void ensureBuffers() throws IOException
    {
        if(_newData == null)
        {
            IRandomAccessBufferFactory factory = JODBConfig.getRandomAccessBufferFactory();
            _newData = factory.createBuffer("", IRandomAccessBufferFactory.BUFFER_TYPE.NEW_DATA, true);
            _replacements = factory.createBuffer("", IRandomAccessBufferFactory.BUFFER_TYPE.REPLACEMENTS, true);
            _rollback = factory.createBuffer("", IRandomAccessBufferFactory.BUFFER_TYPE.ROLLBACK, true);
        }
    }

    public IRandomAccessDataBuffer getTransactionNewDataFile()
    {
        return _newData;
    }

    public IRandomAccessDataBuffer getTransactionReplacementsDataFile()
    {
        return _replacements;
    }

    public IRandomAccessDataBuffer getRollbackDataFile()
    {
        return _rollback;
    }

    public void resetTransactionBufferToEnd() throws IOException
    {
        ensureBuffers();
        // Positions each buffer at its end, so writes append to what the buffers already hold.
        _newData.resetToEnd();
        _replacements.resetToEnd();
        _rollback.resetToEnd();
    }

    public void resetTransactionBufferToStart() throws IOException
    {
        ensureBuffers();
        // Positions each buffer at its start, so the entries can be read from the first one.
        _newData.resetToStart();
        _replacements.resetToStart();
        _rollback.resetToStart();
    }

    /**
     * Deletes the transaction buffers' files.
     */
    public void close() throws IOException
    {
        if(_newData != null)
        {
            _newData.delete();
            _replacements.delete();
            _rollback.delete();
            // Clearing _newData makes ensureBuffers create all three buffers again on next use.
            _newData = null;
        }
    }
}
