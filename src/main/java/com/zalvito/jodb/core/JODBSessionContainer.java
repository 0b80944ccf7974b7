/*
 * Gives applications one object container over a database, opened from a local file or reached at
 * a server URI; both constructors fill the same two fields, and every other method works through
 * the session and the base. Stores and deletes only queue in the transaction container, and commit
 * hands that container, the session and its indexing root agent to the base's applyTransaction.
 * Queries are built as QueryNode trees over the session or, for native queries, run by the base.
 * activate and deactivate walk object graphs by depth, and addIndex reads every stored object of a
 * class to fill a new field index.
 */
package com.zalvito.jodb.core;

import com.zalvito.jodb.core.index.JODBIndexingAgent;
import com.zalvito.jodb.core.index.JODBIndexingRootAgent;
import com.zalvito.jodb.core.io.IOBase;
import com.zalvito.jodb.core.io.IOTicket;
import com.zalvito.jodb.core.io.JODBIOBase;
import com.zalvito.jodb.core.io.ObjectDataContainer;
import com.zalvito.jodb.core.io.rmi.JODBIOBaseProxy;
import com.zalvito.jodb.core.plugin.JODBPluginRegistry;
import com.zalvito.jodb.core.query.QueryNode;
import com.zalvito.jodb.core.transaction.BaseProcessor;
import com.zalvito.jodb.core.transaction.ITransactionListener;
import com.zalvito.jodb.core.transaction.JODBSession;
import com.zalvito.jodb.core.transaction.PersistentObjectHandle;
import com.zalvito.jodb.core.transaction.TransactionContainer;
import com.zalvito.jodb.core.transaction.TransactionUtils;
import com.zalvito.jodb.query.api.Predicate;
import com.zalvito.jodb.soda.api.ObjectContainer;
import com.zalvito.jodb.soda.api.ObjectSet;
import com.zalvito.jodb.soda.api.Query;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Comparator;
import java.util.IdentityHashMap;

/**
 * The object container of a database: a local file, or a server reached through
 * JODBIOBaseProxy; the same session code works on both.
 */
public class JODBSessionContainer implements ObjectContainer
{
    /**
     * Local file or server proxy; every session read and write and every commit go through it.
     */
    private final IOBase _base;
    /**
     * Holds the handles of loaded objects and the class descriptors that activate, deactivate and
     * addIndex read.
     */
    private final JODBSession _session;
    /**
     * Collects sets, deletes and index agents until commit or rollback; there is one per
     * container, so all callers of this container share one pending transaction.
     */
    private final TransactionContainer _transactionContainer = new TransactionContainer();

    /**
     * Opens the database file, creating it (with its indexing root agent as its first object)
     * when it does not exist.
     */
    public JODBSessionContainer(File file) throws IOException
    {
        _base = new JODBIOBase(file);
        _session = new JODBSession(_base);
        // A new file gets the indexing root agent committed before anything else, so it is written
        // before any object the caller stores.
        if(_base.isNewDatabase())
        {
            _transactionContainer.setAgent(_session.createIndexingRootAgent());
            commit();
        }
    }

    /**
     * Connects to a server, named by JODBIOBaseProxy.composeURI(host, serverName).
     */
    public JODBSessionContainer(URI serverURI) throws IOException
    {
        // Only the proxy and the session are set up; no indexing root agent is created from this
        // side.
        _base = new JODBIOBaseProxy(serverURI);
        _session = new JODBSession(_base);
    }

    public JODBSession getSession()
    {
        return _session;
    }

    public IOBase getIoBase()
    {
        return _base;
    }

    /**
     * Refills the object, and the stored objects it references down to the depth, from storage.
     */
    public void activate(Object obj, int depth) throws IOException
    {
        // A fresh identity map per call records the objects visited, so cycles and shared children
        // are activated at most once.
        activate(obj, depth, new IdentityHashMap<Object, Object>());
    }

    private void activate(Object obj, int depth, IdentityHashMap<Object, Object> activated) throws IOException
    {
        PersistentObjectHandle handle = _session.getHandleForActiveObject(obj);
        // Stops for a negative depth, for objects the session has no handle for, and for objects
        // already in the map (put returns the earlier value). With depth 1 the object and its
        // direct children are refilled; the grandchildren get depth -1 and return here.
        if(depth < 0 || handle == null || activated.put(obj, obj) != null)
            return;
        // The object is refilled first, so the reference fields read below hold what storage
        // holds.
        TransactionUtils.launchObject(_session, handle.getObjectEntryOffset(), obj, depth);
        // Only objects laid out field by field by BaseProcessor are walked; arrays and objects of
        // other processors stop after their own refill.
        if(obj.getClass().isArray() || !(JODBPluginRegistry.getInstance().getClassProcessor(obj.getClass()) instanceof BaseProcessor))
            return;
        JODBSession.FieldAndIDRecord[] fields = _session.getDescriptorForClass(obj.getClass()).getFields();
        for(int i = 0; i < fields.length; i++)
        {
            try
            {
                // Primitive fields never reference stored objects, so their values are not read.
                Object child = fields[i]._field.getType().isPrimitive() ? null : fields[i]._field.get(obj);
                if(child != null)
                    activate(child, depth - 1, activated);
            }
            catch(IllegalAccessException e)
            {
                // Wrapped so the failure leaves as the IOException the method declares.
                throw new JodbIOException(e);
            }
        }
    }

    public boolean close() throws IOException
    {
        // The pending transaction is closed before the base it would write to.
        _transactionContainer.close();
        _base.close();
        return true;
    }

    public void commit() throws IOException
    {
        // No write ticket is passed; JODBIOBase opens its own. The session's current indexing root
        // agent goes along so index changes are committed in the same transaction.
        _base.applyTransaction(_transactionContainer, _session, null, _session.getIndexingRootAgent(), this);
    }

    /**
     * Clears the reference fields of the object, and of the objects they reference down to the
     * depth; activate fills them again.
     */
    public void deactivate(Object obj, int depth)
    {
        try
        {
            // Any IOException from building the descriptor or clearing the fields is rethrown
            // unchecked, since this method declares none.
            new TransactionUtils().deactivate(_session.getDescriptorForClass(obj.getClass()), obj, depth);
        }
        catch(IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    public void delete(Object object) throws IOException
    {
        // Only queued; nothing changes in storage until commit.
        _transactionContainer.delete(object);
    }

    public <T> ObjectSet<T> get(Object sample) throws IOException, IllegalClassTypeException
    {
        // Query by example, built from the sample with QueryNode's default ignore setting and run
        // at once.
        return new QueryNode(sample, QueryNode._defaultByExampleIgnore, _session, null).execute();
    }

    public Query query()
    {
        return new QueryNode("", _session, null);
    }

    public <Type> ObjectSet<Type> query(Class<Type> clazz) throws IOException, IllegalClassTypeException
    {
        // Constrains a new root query to the class and runs it.
        Query query = query();
        query.constrain(clazz);
        return query.execute();
    }

    /**
     * A native query: the stored objects of the predicate's subject type that it matches, in the
     * comparator's order when one is given.
     */
    public <T> ObjectSet<T> query(Predicate<T> predicate) throws IOException
    {
        return query(predicate, null);
    }

    public <T> ObjectSet<T> query(Predicate<T> predicate, Comparator<T> comparator) throws IOException
    {
        // The base runs it: NQExecutor in JODBIOBase, or the proxy for a server.
        return _base.query(_session, predicate, comparator);
    }

    public void rollback()
    {
        _transactionContainer.rollback();
    }

    public void set(Object object) throws IllegalClassTypeException, IOException
    {
        set(object, JODBConfig.getDefaultActivationDepth());
    }

    public void set(Object object, int activationDepth) throws IllegalClassTypeException, IOException
    {
        // Only queued, with the session the container needs to describe the object; nothing is
        // written before commit.
        _transactionContainer.set(object, activationDepth, _session);
    }

    public void addTransactionListener(ITransactionListener listener)
    {
        _transactionContainer.addTransactionListener(listener);
    }

    /**
     * Adds an index on a primitive field of the class, filled from the stored objects, and
     * commits it.
     */
    public void addIndex(Class clazz, String fieldName) throws IOException
    {
        Field field = _session.getDescriptorForClass(clazz).getFieldForName(fieldName);
        // Only primitive fields are indexed, because the agent keeps fixed-length values in
        // DataOutput's primitive encodings; a missing field gives the same error.
        if(field == null || !field.getType().isPrimitive())
            throw new IllegalClassTypeException("no primitive field " + fieldName + " in " + clazz.getName());
        JODBIndexingRootAgent rootAgent = _session.getIndexingRootAgent();
        // Registers the declaring class, the field type and the field name in the header when new,
        // so the id stays valid for the stored agent.
        int fieldId = _base.getOrSetFieldSubstitutionID(field);
        // An existing index makes the call a no-op, with no commit.
        if(rootAgent.getIndexingAgent(fieldId, _base) != null)
            return;
        JODBIndexingAgent agent = new JODBIndexingAgent(fieldId, field.getType().getName());
        // The ids of every stored object of the declaring class; the cast relies on query(Class)
        // returning a JODBQueryList.
        long[] ids = ((com.zalvito.jodb.core.query.JODBQueryList) query(field.getDeclaringClass())).getAllObjectIds();
        IOTicket ticket = _base.getIOTicket(true, false);
        try
        {
            ObjectDataContainer container = new ObjectDataContainer();
            for(int i = 0; i < ids.length; i++)
            {
                // One container is reused for every record, so it is reset first.
                container.reset();
                ObjectDataContainer.FieldsIterator fieldsIterator = container.readObject(ticket.getRandomAccessBuffer(), _base, _session, ids[i], true);
                while(fieldsIterator != null && fieldsIterator.hasNext())
                {
                    fieldsIterator.next(container.getRecordCache(), _base, false);
                    // Fields are scanned until the indexed one is found; records without it add no
                    // entry.
                    if(container.getRecordCache()._fieldID == fieldId)
                    {
                        ByteBuffer value = container.getRecordCache()._primitiveRawDataBuffer;
                        // insert gives a new agent and leaves the old one unchanged, so its result
                        // must replace agent.
                        agent = agent.insert(value, ids[i]);
                        break;
                    }
                }
            }
        }
        finally
        {
            // Closed even when a read fails, before commit opens a ticket of its own.
            ticket.close();
        }
        // Handed to the pending transaction and committed at once, so the index is stored even
        // when nothing else is pending.
        _transactionContainer.setAgent(agent);
        commit();
    }

    /**
     * Serves this open database to remote clients until the server is stopped.
     */
    public JODBServer startServer(String serverId) throws Exception
    {
        return new JODBServer(this, serverId);
    }
}
