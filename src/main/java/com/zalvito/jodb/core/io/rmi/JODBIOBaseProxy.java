/*
 * Forwards database operations to a remote server found through an RMI lookup, so that a session
 * can work against a remote database through the same IOBase contract as a local one. Most methods
 * are one call on the remote server stub, and some of them wrap IOException as JodbIOException or
 * RuntimeException. Committing a transaction is the involved path. The local TransactionContainer
 * is resolved and assembled into its new-data, replacements and rollback buffers, those buffers
 * are streamed over separate socket connections to the data-stream port on the server host, and
 * then the remote container is asked to confirm completion. IO tickets are wrapped in a proxy and
 * remembered so that close() can close them all, and no new ticket is issued once the proxy is
 * closed.
 */
package com.zalvito.jodb.core.io.rmi;

import com.zalvito.jodb.core.IDatabaseStatistics;
import com.zalvito.jodb.core.IPersistentObjectStatistics;
import com.zalvito.jodb.core.IllegalClassTypeException;
import com.zalvito.jodb.core.JODBServer;
import com.zalvito.jodb.core.JODBSessionContainer;
import com.zalvito.jodb.core.JodbIOException;
import com.zalvito.jodb.core.JodbNetConstants;
import com.zalvito.jodb.core.index.IndexDataIterator;
import com.zalvito.jodb.core.index.JODBIndexingRootAgent;
import com.zalvito.jodb.core.io.IOBase;
import com.zalvito.jodb.core.io.IOTicket;
import com.zalvito.jodb.core.io.IRandomAccessDataBuffer;
import com.zalvito.jodb.core.io.JODBOperationContext;
import com.zalvito.jodb.core.query.JODBQueryList;
import com.zalvito.jodb.core.query.NQExecutor;
import com.zalvito.jodb.core.query.QueryNode;
import com.zalvito.jodb.core.query.SimpleArrayQueryList;
import com.zalvito.jodb.core.transaction.JODBSession;
import com.zalvito.jodb.core.transaction.TransactionAssembler;
import com.zalvito.jodb.core.transaction.TransactionContainer;
import com.zalvito.jodb.soda.api.ObjectSet;
import com.zalvito.jodb.query.api.Predicate;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.rmi.Naming;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class JODBIOBaseProxy implements IOBase{
    /**
     * Remote stub set by connect, through which every server call in this class passes.
     */
    private IRemoteServer _server;
    /**
     * Serves both as the RMI lookup name and, through its host part, as the target of the
     * data-stream sockets.
     */
    private URI _serverId;
    private boolean _closed;
    /**
     * Only handed out by getTransactionLock; no method here takes it, so callers do the locking
     * themselves.
     */
    private ReentrantReadWriteLock _transactionLock = new ReentrantReadWriteLock();
    /**
     * A single instance that is reused: each getDatabaseStatistics call rebinds its remote target,
     * so references returned earlier also see the latest remote statistics object.
     */
    private DatabaseStatisticsProxy _databaseStatisticsProxy = new DatabaseStatisticsProxy();
    /**
     * Used as a set of issued tickets, with every value null; each access synchronizes on the map
     * itself.
     */
    private HashMap<IOTicket, Object> _remoteTicketsCollector = new HashMap<IOTicket, Object>();

    /**
     * Connects at once, so a proxy exists only if the lookup succeeded; otherwise the constructor
     * throws JodbIOException.
     */
    public JODBIOBaseProxy(URI serverURI) throws JodbIOException {
        connect(serverURI);
    }
    private void connect(URI serverURI) throws JodbIOException {
        _serverId = serverURI;
        try {
            // Any lookup failure, such as a malformed name, a name that is not bound, or a remote
            // error, is wrapped into JodbIOException.
            _server = (IRemoteServer) Naming.lookup(_serverId.toString());
        } catch (Exception e) {
            throw new JodbIOException(e);
        }
    }

    /**
     * The host is prefixed verbatim to the object name with no separator inserted, and "_" plus
     * serverName is added only when serverName is non-null and non-empty; normalize() then
     * collapses "." and ".." path segments.
     */
    public static URI composeURI(String host, String serverName) throws JodbIOException{
        String id = host+ JODBServer.REMOTE_OBJECT_NAME;
        if(serverName!=null&&serverName.length()>0){
            id+="_"+serverName;
        }
        try {
            return (new URI(id)).normalize();
        } catch (URISyntaxException e) {
            throw new JodbIOException(e);
        }
    }

    /**
     * The remote container is opened, and its transaction offset and index version are taken,
     * before assembly, because the written data depends on both. Exceptions inside the inner try
     * become JodbIOException; a failure in the steps before it propagates unwrapped. Whatever the
     * outcome, the finally resets the local container, closes the ticket and disposes the remote
     * container, each of them once it has been taken.
     */
    @Override
    public void applyTransaction(TransactionContainer transactionContainer, JODBSession session,
            IOTicket writeTicket, JODBIndexingRootAgent indexingRootAgent, JODBSessionContainer sessionContainer) throws IOException {
        transactionContainer.lockTransaction();
        IRemoteTransactionContainer remoteTransactionContainer = null;
        IOTicket ticket = null;
        try{
            // Resolves pending objects against the session container before any remote work
            // starts.
            transactionContainer.runResolve(sessionContainer);
            remoteTransactionContainer = _server.getRemoteTransactionContainer();
            // The returned offset feeds both local assembly and resetTranslatedObjects, so
            // translated objects are placed relative to where the remote side starts this
            // transaction.
            long transactionOffset = remoteTransactionContainer.initTransaction();
            long indexVersion = remoteTransactionContainer.getIndexingAgentVersion();
            // Brings the session index up to the remote indexing version before assembly writes
            // index data.
            session.ensureIndexVersion(indexVersion);
            // A read-only ticket, registered in _remoteTicketsCollector like any other, and closed
            // in the finally below.
            ticket = getIOTicket(true, false);
            try{
                applyTransaction(transactionContainer, ticket, session, transactionOffset, indexingRootAgent);
                // All three buffers must reach the server before checkTransactionComplete runs,
                // because that check works on the data already sent.
                dispatchTranslatedData(transactionContainer, remoteTransactionContainer);
                remoteTransactionContainer.checkTransactionComplete();
                // Local objects are updated with their new offsets only after the remote side has
                // confirmed the transaction.
                transactionContainer.resetTranslatedObjects(session, transactionOffset);
            }catch (Exception e) {
                throw new JodbIOException(e);
            }
        }finally{
            transactionContainer.reset();
            if(ticket != null){
                ticket.close();
            }
            if(remoteTransactionContainer != null){
                remoteTransactionContainer.disposeRemoteContainer();
            }
        }
    }

    /**
     * Assembly runs in two passes on one context. The first writes the ordinary data, and after
     * the translated-objects index is processed the buffer is moved to its end. The second pass
     * runs in agent mode and appends after that data. The finally turns agent mode off even when
     * assembly throws, so a later transaction does not start in agent mode.
     */
    private void applyTransaction(TransactionContainer transactionContainer, IOTicket ticket, JODBSession session, long transactionOffset, JODBIndexingRootAgent indexingRootAgent) throws Exception{
        JODBOperationContext context = new JODBOperationContext(session, ticket, null, transactionContainer, indexingRootAgent);
        context.setTransactionOffset(transactionOffset);
        TransactionAssembler.assembleTransactionData(context, transactionContainer);
        transactionContainer.processTranslatedObjectsIndex(context, transactionOffset);
        transactionContainer.resetTransactionBufferToEnd();
        try {
            transactionContainer.enableAgentMode();
            TransactionAssembler.assembleTransactionData(context, transactionContainer);
        }finally{
            transactionContainer.disableAgentMode();
        }
    }

    /**
     * Sizes are sent first so the remote container knows how many bytes to expect on each stream.
     * The buffers then go in a fixed order (new data, replacements, rollback), each over its own
     * connection and tagged with the buffer id the remote container returned for it.
     */
    private void dispatchTranslatedData(TransactionContainer transactionContainer, IRemoteTransactionContainer remoteTransactionContainer) throws IOException {
        // Rewinds the transaction buffers before they are read for sending; the transfers
        // themselves read from explicit position 0.
        transactionContainer.resetTransactionBufferToStart();
        remoteTransactionContainer.setTransactionDataSizes(transactionContainer.getTransactionNewDataFile().length(), transactionContainer.getTransactionReplacementsDataFile().length(), transactionContainer.getRollbackDataFile().length());
        dispatchTranslatedData(transactionContainer.getTransactionNewDataFile(), remoteTransactionContainer.getNewDataBufferId());
        dispatchTranslatedData(transactionContainer.getTransactionReplacementsDataFile(), remoteTransactionContainer.getReplacementsBufferId());
        dispatchTranslatedData(transactionContainer.getRollbackDataFile(), remoteTransactionContainer.getRollbackBufferId());
    }

    /**
     * Connects to the host of _serverId on the fixed data-stream port, not on the RMI port.
     */
    private SocketChannel openDataTransferChane() throws IOException {
        SocketChannel socketChannel =  SocketChannel.open(new InetSocketAddress(_serverId.getHost(), JodbNetConstants.DEFAULT_DATA_STREAM_PORT));
        // Blocking mode makes channel writes wait for socket space, so they do not return early
        // having written fewer bytes.
        socketChannel.configureBlocking(true);
        return socketChannel;
    }

    /**
     * Wire format per connection: a 4-byte big-endian id from DataOutputStream.writeInt, then the
     * buffer's bytes from position 0 to its length, then close. The DataOutputStream adds no
     * buffering, so the id reaches the socket before transferTo writes the payload.
     */
    private void dispatchTranslatedData(IRandomAccessDataBuffer randomAccessDataBuffer, int dataId) throws IOException{
        SocketChannel socketChannel =  openDataTransferChane();
        Socket socket = socketChannel.socket();
        try{
            DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
            dos.writeInt(dataId);
            long len = randomAccessDataBuffer.length();
            // A short transfer is reported as an IOException rather than retried.
            if(randomAccessDataBuffer.transferTo(0, len, socketChannel) != len){
                throw new IOException("unable to transfer all data");
            }
        }finally{
            // Both are closed even after a failed write; closing the channel already closes its
            // socket.
            socketChannel.close();
            socket.close();
        }
    }

    @Override
    public synchronized void close() throws IOException {
        // Set first, under the same monitor as isClosed, so getIOTicket stops issuing tickets.
        // Closed tickets stay in the map, and because IOTicketProxy.close returns early on a
        // second call, closing again has no further effect.
        _closed = true;
        synchronized (_remoteTicketsCollector) {
            Iterator<IOTicket> iterator = _remoteTicketsCollector.keySet().iterator();
            while(iterator.hasNext()){
                IOTicket ticket = iterator.next();
                ticket.close();
            }
        }
    }

    @Override
    public String getClassTypeForID(int id) throws JodbIOException {
        try {
            return _server.getClassTypeForID(id);
        } catch (IOException e) {
            throw new JodbIOException(e);
        }
    }

    @Override
    public int getClassTypeSubstitutionID(String classType) throws JodbIOException {
        try {
            return _server.getClassTypeSubstitutionID(classType);
        } catch (IOException e) {
            throw new JodbIOException(e);
        }
    }

    @Override
    public IDatabaseStatistics getDatabaseStatistics(boolean remote) throws IOException {
        // The remote argument is ignored: the server's statistics object is fetched on every call
        // and bound into the shared proxy.
        _databaseStatisticsProxy.setDatabaseStatisticsRemote(_server.getDatabaseStatistics());
        return _databaseStatisticsProxy;
    }

    @Override
    public URI getDbIdentificator() {
        return _serverId;
    }

    /**
     * Looking up a field ID also registers the declaring class and the field type through
     * getOrSetClassTypeSubstitutionID. Because the method declares no checked exceptions, any
     * failure is rethrown as RuntimeException.
     */
    @Override
    public int getFieldSubstitutionID(Field field) {
        try{
            int declaringClassID = getOrSetClassTypeSubstitutionID(field.getDeclaringClass().getName());
            int fieldTypeID = getOrSetClassTypeSubstitutionID(field.getType().getName());
            return _server.getFieldSubstitutionID(declaringClassID, fieldTypeID, field.getName());
        }catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public long getFirstObjectOffset() throws IOException {
        return _server.getFirstObjectOffset();
    }

    @Override
    public long[] getForAllObjects(IOTicket ioTicket) throws IOException {
        // Only the ticket's identity number is sent; the server resolves the ticket from it.
        return _server.getForAllObjects(ioTicket.getTicketIdentity());
    }

    @Override
    public String getFullFieldNameForID(int id) throws IOException {
        return _server.getFullFieldNameForID(id);
    }

    @Override
    public IOTicket getIOTicket(boolean read, boolean write) throws IOException {
        if (isClosed()){
            throw new JodbIOException("Container closed");
        }
        // Wrapped so that reads go through a local prefetch buffer, and recorded so that close()
        // can reach the ticket.
        IOTicketProxy result = new IOTicketProxy(_server.getIOTicket(read, write));
        synchronized (_remoteTicketsCollector) {
            _remoteTicketsCollector.put(result, null);
        }
        return result;
    }

    @Override
    public int getOrSetClassTypeSubstitutionID(Class clazz)
            throws IOException {
        return getOrSetClassTypeSubstitutionID(clazz.getName());
    }

    @Override
    public int getOrSetClassTypeSubstitutionID(String classType)
            throws IOException {
        return _server.getOrSetClassTypeSubstitutionID(classType);
    }

    @Override
    public int getOrSetFieldSubstitutionID(Field field) {
        try{
            int declaringClassID = getOrSetClassTypeSubstitutionID(field.getDeclaringClass().getName());
            int fieldTypeID = getOrSetClassTypeSubstitutionID(field.getType().getName());
            return _server.getOrSetFieldSubstitutionID(declaringClassID, fieldTypeID, field.getName());
        }catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public IPersistentObjectStatistics getPersistenceStatistics(long offset, JODBSession session) throws IOException {
        // The session is not sent; the server answers from the offset alone.
        return _server.getPersistenceStatistics(offset);
    }

    @Override
    public String getPrefixForID(int id) throws IOException {
        return _server.getPrefixForID(id);
    }

    @Override
    public String getSimpleFieldNameForID(int id) throws IOException {
        return _server.getSimpleFieldNameForID(id);
    }

    @Override
    public synchronized boolean isClosed() throws IOException {
        return _closed;
    }

    @Override
    public boolean isNewDatabase() {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public ReentrantReadWriteLock getTransactionLock() {
        return _transactionLock;
    }

    @Override
    public void printFileMap(JODBSession session, PrintStream printStream) throws IOException {
    }

    /**
     * Yields the elements of _ids1 followed by those of _ids2, and a null array adds nothing to
     * _total. Example: with 2 ids in _ids1 and 3 in _ids2, _total is 5; indices 0 and 1 come from
     * _ids1, and indices 2 to 4 come from _ids2 at positions 0 to 2.
     */
    private static class UnprocessedObjectsIterator implements IndexDataIterator {
        long[] _ids1;
        long[] _ids2;
        int _total;
        int _index = 0;

        public UnprocessedObjectsIterator(long[] ids1, long[] ids2) {
            _ids1 = ids1;
            _ids2 = ids2;
            if(_ids1!=null){
                _total+=_ids1.length;
            }
            if(_ids2!=null){
                _total+=_ids2.length;
            }
        }

        @Override
        public long next(ByteBuffer result) {
            // The buffer argument is ignored; only the id is returned.
            return next();
        }

        @Override
        public boolean hasNext() {
            return _index < _total;
        }

        @Override
        public int length() {
            return _total;
        }

        @Override
        public long next() {
            int offset = _index++;
            if(offset < _ids1.length){
                return _ids1[offset];
            }
            return _ids2[offset - _ids1.length];
        }
    }

    /**
     * Client wrapper around one remote ticket; it owns the prefetch buffer that reads records from
     * that ticket. Locking is a no-op here.
     */
    private class IOTicketProxy implements IOTicket {
        IOTicketRemoteInterface _remoteTicket;
        RandomAccessDataBufferProxy _randomAccessDataBufferProxy;
        boolean _closed;

        public IOTicketProxy(IOTicketRemoteInterface remoteTicket) throws IOException {
            _remoteTicket = remoteTicket;
            _randomAccessDataBufferProxy = new RandomAccessDataBufferProxy(_remoteTicket);
        }

        @Override
        public void close() throws IOException {
            // close is idempotent, so both _remoteTicket.close and the buffer deletion run at most
            // once.
            if(_closed){
                return;
            }
            _closed = true;
            // The local temp file is deleted before the remote ticket is closed. Afterwards both
            // references are null, so getRandomAccessBuffer returns null.
            _randomAccessDataBufferProxy.delete();
            _remoteTicket.close();
            _randomAccessDataBufferProxy = null;
            _remoteTicket = null;
        }
        @Override
        public boolean isClosed() {
            return _closed;
        }

        @Override
        public IOBase getBase() {
            // Returns the outer proxy so that work reached through the ticket keeps going to the
            // remote server.
            return JODBIOBaseProxy.this;
        }

        @Override
        public IRandomAccessDataBuffer getRandomAccessBuffer() {
            return _randomAccessDataBufferProxy;
        }

        @Override
        public void lock(boolean write) throws IOException {
        }
        @Override
        public void lock(boolean write, long offset) throws IOException {
        }

        @Override
        public void unlock() {
        }
        @Override
        public int getTicketIdentity() throws IOException {
            return _remoteTicket.getTicketIdentity();
        }
    }

    @Override
    public <TargetType> ObjectSet<TargetType> query(JODBSession session, Predicate<TargetType> predicate, Comparator<TargetType> order) throws IOException {
        JODBQueryList result = null;
        // Only the class names of the predicate and the comparator are sent, not the instances or
        // their state.
        IRemoteServer.IServerQueryResult queryResult = _server.query(predicate.getClass().getName(), order==null ? null:order.getClass().getName());
        long[] resultingOffsets = queryResult.getSearchResult();
        // A null offsets array yields a null result rather than an empty list.
        if(resultingOffsets!=null) {
                result = new SimpleArrayQueryList(resultingOffsets, session);
        }
        return result;
    }

    @Override
    public
    boolean isRemote() {
        return true;
    }

    @Override
    public JODBQueryList executeQuery(QueryNode nativeQuery) throws IOException, IllegalClassTypeException {
        JODBQueryList result = null;
        // The node is sent even when it is null; the result is built only when nativeQuery is
        // non-null and offsets came back, and null is returned otherwise.
        IRemoteServer.IServerQueryResult queryResult = _server.runQuery(nativeQuery, null);
        if(nativeQuery!=null) {
            long[] resultingOffsets = queryResult.getSearchResult();
            if(resultingOffsets!=null) {
                result = new SimpleArrayQueryList(resultingOffsets, nativeQuery.getSession());
            }
        }
        return result;
    }

    @Override
    public ObjectIdentity checkObjectChanged(long objectId, int hash, byte versionCounter) throws IOException {
        return _server.checkObjectChanged(objectId, hash, versionCounter);
    }

    @Override
    public <TargetType> boolean isOptimizedQuery(JODBSession session, Predicate<TargetType> predicate, Comparator<TargetType> order) throws IOException {
        // Decided locally by NQExecutor without a server call.
        return NQExecutor.getInstance().isOptimizedQuery(session, predicate, order);
    }

    /**
     * Delegates every statistic to whichever remote object was set last by getDatabaseStatistics.
     */
    private static class DatabaseStatisticsProxy implements IDatabaseStatistics {
        IDatabaseStatisticsRemote _databaseStatisticsRemote;

        @Override
        public long literalSubstFreeSize(int tableIndex) throws IOException {
            return _databaseStatisticsRemote.literalSubstFreeSize(tableIndex);
        }

        public void setDatabaseStatisticsRemote(IDatabaseStatisticsRemote databaseStatisticsRemote) {
            _databaseStatisticsRemote = databaseStatisticsRemote;
        }
        @Override
        public long literalSubstMaxSize(int tableIndex) throws IOException {
            return _databaseStatisticsRemote.literalSubstMaxSize(tableIndex);
        }
        @Override
        public int totalDataEntries() throws IOException {
            return _databaseStatisticsRemote.totalDataEntries();
        }
    }

}
