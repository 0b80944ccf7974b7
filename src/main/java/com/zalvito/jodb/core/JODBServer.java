/*
 * Runs a database server over a session container's IO base. It binds an RMI object for client
 * calls and starts a daemon thread that accepts raw data sockets on a separate port. A remote
 * transaction works like this: the client obtains a RemoteTransactionContainer, calls
 * setTransactionDataSizes and initTransaction, then sends three buffers over the data port, each
 * prefixed by its receiver id. initTransaction takes the write lock on the container's single
 * executor thread and queues a task on that same thread. The task waits for the transfers, applies
 * the data, reloads the shared indexing root agent and releases the lock.
 */
package com.zalvito.jodb.core;

import com.zalvito.jodb.core.index.JODBIndexingRootAgent;
import com.zalvito.jodb.core.io.IOBase;
import com.zalvito.jodb.core.io.IOTicket;
import com.zalvito.jodb.core.io.IRandomAccessBufferFactory;
import com.zalvito.jodb.core.io.IRandomAccessDataBuffer;
import com.zalvito.jodb.core.io.JODBIOBase;
import com.zalvito.jodb.core.io.rmi.IDatabaseStatisticsRemote;
import com.zalvito.jodb.core.io.rmi.IOTicketRemoteInterface;
import com.zalvito.jodb.core.io.rmi.IRemoteServer;
import com.zalvito.jodb.core.io.rmi.IRemoteTransactionContainer;
import com.zalvito.jodb.core.query.JODBQueryList;
import com.zalvito.jodb.core.query.NQExecutor;
import com.zalvito.jodb.core.query.QueryNode;
import com.zalvito.jodb.core.transaction.ITranslatedDataSorce;
import com.zalvito.jodb.core.transaction.JODBSession;
import com.zalvito.jodb.core.transaction.TransactionContainer;
import com.zalvito.jodb.core.transaction.TransactionUtils;
import com.zalvito.jodb.query.api.Predicate;
import com.zalvito.jodb.util.LongVector;
import com.zalvito.jodb.util.Utils;
import com.zalvito.jodb.util.rmi.RegistryManager;

import com.zalvito.jodb.core.io.rmi.JODBIOBaseProxy;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class JODBServer {
  /**
   * Supplies the IO base and sessions used by every remote call; closed first by stop().
   */
  private JODBSessionContainer _sessionContainer;
  private JODBIOBase _ioBase;
  private String _serverId;
  /**
   * Started from the constructor, so the data port is bound before the remote object is published.
   */
  private ServerSocketAcceptor _serverSocketAcceptor;
  private JODBRemoteObject _remoteObject;
  /**
   * Begins with "/" and has no host, so Naming resolves it against a registry on the local host.
   */
  public static final String REMOTE_OBJECT_NAME = "/" + JODBRemoteObject.class.getName();
  /**
   * Replaced after every applied remote transaction; getIndexingAgentVersion reads it.
   */
  private JODBIndexingRootAgent _indexingRootAgent;

  /**
   * The acceptor is created before the remote object is bound, so a client that finds the bind
   * name can already reach the data port. The indexing agent is loaded last.
   */
  JODBServer(JODBSessionContainer sessionContainer, String serverId) throws Exception {
    _sessionContainer = sessionContainer;
    _ioBase = (JODBIOBase) _sessionContainer.getIoBase();
    _serverId = serverId;
    _serverSocketAcceptor = new ServerSocketAcceptor();
    installServerObject();
    reloadIndexingRootAgent();
  }

  /**
   * Serves a database file until the process is stopped. Arguments: the database file (created
   * when missing) and an optional server id, which names the server when one host serves several.
   */
  public static void main(String[] args) throws Exception {
    if(args.length < 1) {
      System.err.println("usage: JODBServer <database file> [server id]");
      System.exit(2);
    }
    // A missing second argument leaves the id null, which gives the plain bind name.
    String serverId = args.length > 1 ? args[1] : null;
    final JODBServer server = new JODBServer(new JODBSessionContainer(new File(args[0])), serverId);
    // Stops the server on JVM exit, which releases the session container, the data port and the
    // registry.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        try {
          server.stop();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    });
    String host = System.getProperty("java.rmi.server.hostname", InetAddress.getLocalHost().getHostName());
    System.out.println("Serving " + args[0] + "; clients connect to " + JODBIOBaseProxy.composeURI("//" + host, serverId)
        + " (RMI port " + JodbNetConstants.DEFAULT_RMI_PORT + ", data port " + JodbNetConstants.DEFAULT_DATA_STREAM_PORT + ")");
    // A thread joining itself never returns, so main blocks until the process is stopped.
    Thread.currentThread().join();
  }

  private void installServerObject() throws Exception {
    RegistryManager.getInstance().createRegistry();
    String name = composeRemoteObjectBindName();
    Naming.rebind(name, _remoteObject = new JODBRemoteObject());
  }

  /**
   * Appends "_" and the server id when one is set: for id "a" the result is REMOTE_OBJECT_NAME +
   * "_a". A null or empty id gives REMOTE_OBJECT_NAME unchanged.
   */
  private String composeRemoteObjectBindName() {
    String name = REMOTE_OBJECT_NAME;
    if(_serverId != null && _serverId.length() > 0) {
      name += "_" + _serverId;
    }
    return name;
  }

  /**
   * Shutdown order is session container, data acceptor, RMI unbind and unexport, then the
   * statistics object. The registry is shut down in finally, so it also goes down when unbinding
   * fails.
   */
  public synchronized void stop() throws IOException {
    _sessionContainer.close();
    _serverSocketAcceptor.close();
    try {
      Naming.unbind(composeRemoteObjectBindName());
      UnicastRemoteObject.unexportObject(_remoteObject, true);
      _remoteObject._databaseStatisticsSE.unexport();
    } catch (NotBoundException e) {
      // Unbinding a name that was never bound, or was already removed, is reported as an IO error.
      throw new JodbIOException(e);
    }
    finally{
      RegistryManager.getInstance().shutdownRegistry();
    }
  }

  /**
   * Reads the agent's stored offset from a container session and loads it through
   * TransactionUtils, passing the current agent (null on the first call).
   */
  private void reloadIndexingRootAgent() throws IOException {
    JODBSession session = _sessionContainer.getSession();
    long offset = session.getIndexingRootAgentOffset();
    _indexingRootAgent = (JODBIndexingRootAgent) TransactionUtils.launchObject(session, offset, _indexingRootAgent, Integer.MAX_VALUE);
  }

  /**
   * Answers client RMI calls. Most methods delegate directly to the shared IO base, so every
   * client sees the same class, field and ticket tables.
   */
  private class JODBRemoteObject extends UnicastRemoteObject implements IRemoteServer {
    /**
     * Created unexported; exported only on the first getDatabaseStatistics call and unexported by
     * stop().
     */
    DatabaseStatisticsSE _databaseStatisticsSE;

    protected JODBRemoteObject() throws IOException {
      _databaseStatisticsSE = new DatabaseStatisticsSE();
    }

    @Override
    public void applyTransaction(TransactionContainer transactionContainer, JODBSession session, IOTicket writeTicket, JODBIndexingRootAgent indexingRootAgent) throws IOException {
    }

    public void close() throws IOException, RemoteException {
      _sessionContainer.close();
    }

    public String getClassTypeForID(int id) {
      return _ioBase.getClassTypeForID(id);
    }

    public int getClassTypeSubstitutionID(String classType) throws RemoteException {
      return _ioBase.getClassTypeSubstitutionID(classType);
    }

    /**
     * Uses one shared statistics object: each call refreshes its snapshot, so every client stub
     * reads whichever snapshot was set last.
     */
    public IDatabaseStatisticsRemote getDatabaseStatistics() throws IOException {
      if(!_databaseStatisticsSE.isExported()){
        _databaseStatisticsSE.export();
      }
      _databaseStatisticsSE.setDatabaseStatistics(_ioBase.getDatabaseStatistics(true));
      return _databaseStatisticsSE;
    }

    public URI getDbIdentificator() {
      return _ioBase.getDbIdentificator();
    }

    public long getFirstObjectOffset() throws RemoteException {
      return _ioBase.getFirstObjectOffset();
    }

    /**
     * Resolves the ticket by its int id before delegating, so the client must have obtained that
     * ticket earlier through getIOTicket.
     */
    public long[] getForAllObjects(int ioTicket) throws IOException {
      IOTicket ticket = _ioBase.findTicket(ioTicket);
      return _ioBase.getForAllObjects(ticket);
    }

    public String getFullFieldNameForID(int id) throws RemoteException {
      return _ioBase.getFullFieldNameForID(id);
    }

    public IOTicketRemoteInterface getIOTicket(boolean read, boolean write) throws IOException {
      try {
        return (IOTicketRemoteInterface) _ioBase.getIOTicket(read,write, true);
      } catch (IOException e) {
        e.printStackTrace();
        throw e;
      }
    }

    public int getOrSetClassTypeSubstitutionID(Class clazz) throws RemoteException {
      return _ioBase.getOrSetClassTypeSubstitutionID(clazz);
    }

    public int getOrSetClassTypeSubstitutionID(String classType) throws RemoteException {
      return _ioBase.getOrSetClassTypeSubstitutionID(classType);
    }

    @Override
    public IPersistentObjectStatistics getPersistenceStatistics(long offset, JODBSession session) throws IOException {
      return _ioBase.getPersistenceStatistics(offset, session);
    }

    public String getPrefixForID(int id) {
      return _ioBase.getPrefixForID(id);
    }

    public String getSimpleFieldNameForID(int id) throws RemoteException {
      return _ioBase.getSimpleFieldNameForID(id);
    }

    public boolean isClosed() throws RemoteException {
      return _ioBase.isClosed();
    }

    /**
     * Each call makes a new container with its own temporary buffers, exported on the RMI port so
     * the client receives a stub.
     */
    @Override
    public IRemoteTransactionContainer getRemoteTransactionContainer() throws RemoteException {
      try {
        return new RemoteTransactionContainer();
      } catch (IOException e) {
        throw new RemoteException("",e);
      }
    }

    @Override
    public IServerQueryResult runQuery(QueryNode query, long[] localActiveObjects) throws IOException {
      LongVector remoteActiveObjects = null;
      if(localActiveObjects != null){
        remoteActiveObjects = new LongVector(localActiveObjects);
      }
      // Remote queries load objects into a session of their own: the served container's cached
      // objects may predate a client's commit.
      query.setSession(new JODBSession(_ioBase));
      try {
        LongVector additionalRejected = new LongVector();
        JODBQueryList objectSet = query.runQuery(remoteActiveObjects, additionalRejected);
        long[] result = objectSet.getAllObjectIds();
        long[] additionalRejectedObjects = null;
        if(additionalRejected.size() > 0){
          additionalRejectedObjects = additionalRejected.getDataAsArray();
        }
        return new ServerQueryResult(additionalRejectedObjects, result);
      } catch (IllegalClassTypeException e) {
        throw new JodbIOException(e);
      }
    }

    public int getOrSetFieldSubstitutionID(int declaringClassID, int fieldTypeID, String fieldName) throws IOException {
      return _ioBase.getOrSetFieldSubstitutionID(declaringClassID, fieldTypeID, fieldName);
    }

    public int getFieldSubstitutionID(int declaringClassID, int fieldTypeID, String fieldName) throws IOException {
      return _ioBase.getFieldSubstitutionID(declaringClassID, fieldTypeID, fieldName);
    }

    public IPersistentObjectStatistics getPersistenceStatistics(long offset) throws IOException {
      return _ioBase.getPersistenceStatistics(offset, _sessionContainer.getSession());
    }

    public IOBase.ObjectIdentity checkObjectChanged(long objectId, int hash, byte versionCounter) throws IOException {
      return _ioBase.checkObjectChanged(objectId, hash, versionCounter);
    }

    /**
     * Builds the predicate, and the comparator when a name is given, from class descriptors in the
     * container session. Any failure to find or instantiate either class is reported as
     * JodbIOException.
     */
    public boolean isOptimizedQuery(String predicateClassName, String comparatorClassName) throws IOException {
      JODBSession session = _sessionContainer.getSession();
      Predicate predicate;
      Comparator comparator = null;
      try {
        JODBSession.ClassDescriptor predicateClassDescriptor = session.getDescriptorForClass(predicateClassName);
        predicate = (Predicate) predicateClassDescriptor.newInstance();
        if(comparatorClassName != null){
          JODBSession.ClassDescriptor comparatorClassDescriptor = session.getDescriptorForClass(comparatorClassName);
          comparator = (Comparator) comparatorClassDescriptor.newInstance();
        }
      } catch (Exception e) {
        throw new JodbIOException(e);
      }
      return NQExecutor.getInstance().isOptimizedQuery(_sessionContainer.getSession(), predicate, comparator);
    }

    /**
     * Builds the predicate and comparator the same way as isOptimizedQuery, but runs the query in
     * a fresh session. It never reports excluded objects.
     */
    public IRemoteServer.IServerQueryResult query(String predicateClassName, String comparatorClassName) throws IOException {
      JODBSession session = _sessionContainer.getSession();
      Predicate predicate;
      Comparator comparator = null;
      try {
        JODBSession.ClassDescriptor predicateClassDescriptor = session.getDescriptorForClass(predicateClassName);
        predicate = (Predicate) predicateClassDescriptor.newInstance();
        if(comparatorClassName != null){
          JODBSession.ClassDescriptor comparatorClassDescriptor = session.getDescriptorForClass(comparatorClassName);
          comparator = (Comparator) comparatorClassDescriptor.newInstance();
        }
      } catch (Exception e) {
        throw new JodbIOException(e);
      }
      JODBQueryList objectSet = NQExecutor.getInstance().execute(new JODBSession(_ioBase), predicate, comparator);
      long[] result = objectSet.getAllObjectIds();
      return  new ServerQueryResult(null, result);
    }

  }

  /**
   * Serializable, so RMI returns it to the client by value.
   */
  private static class ServerQueryResult implements IRemoteServer.IServerQueryResult, Serializable {
    private static final long serialVersionUID = 1L;
    long[] _excludedObjects;
    long[] _searchResult;

    public ServerQueryResult(long[] excludedObjects, long[] searchResult) {
      _excludedObjects = excludedObjects;
      _searchResult = searchResult;
    }

    public long[] getExcludedObjects() {
      return _excludedObjects;
    }

    public long[] getSearchResult() {
      return _searchResult;
    }
  }

  /**
   * One client transaction. It owns three receive buffers and a single-thread executor. Because a
   * write lock belongs to the thread that took it, locking, applying and unlocking all run on that
   * one executor thread, and unlocking from any other thread would throw
   * IllegalMonitorStateException.
   */
  private class RemoteTransactionContainer implements IRemoteTransactionContainer, ITranslatedDataSorce{
    private FileReceiver _newDataBuffer;
    private FileReceiver _replacementsBuffer;
    private FileReceiver _rollbackBuffer;
    /**
     * The IO base's transaction lock; the write lock is held here from initTransaction until the
     * completion task ends.
     */
    ReentrantReadWriteLock _lock;
    /**
     * Offset read from the IO base after the lock is taken; it is returned to the client and
     * passed to applyRemoteTransaction.
     */
    long _transactionOffset;
    /**
     * Must stay single-threaded: the completion and unlock tasks have to run on the thread that
     * acquired the write lock.
     */
    ExecutorService _localTransactionExecutor = Executors.newSingleThreadExecutor();
    Future _transactionFuture;
    /**
     * Set by the completion task and rethrown from checkTransactionComplete.
     */
    Exception _transactionExecutionError;
    LockTransuctionRunnable _lockTransuctionRunnable = new LockTransuctionRunnable();
    CompleteTransactionRunnable _completeTransactionRunnable = new CompleteTransactionRunnable();
    UnlockTransactionRunnable _unlockTransactionRunnable = new UnlockTransactionRunnable();

    public RemoteTransactionContainer() throws IOException {
      _lock = _ioBase.getTransactionLock();
      _newDataBuffer = new FileReceiver(IRandomAccessBufferFactory.BUFFER_TYPE.NEW_DATA);
      _replacementsBuffer = new FileReceiver(IRandomAccessBufferFactory.BUFFER_TYPE.REPLACEMENTS);
      _rollbackBuffer = new FileReceiver(IRandomAccessBufferFactory.BUFFER_TYPE.ROLLBACK);
      UnicastRemoteObject.exportObject(this, JodbNetConstants.DEFAULT_RMI_PORT);
    }

    @Override
    public int getNewDataBufferId() {
      return _newDataBuffer.getFileId();
    }

    @Override
    public int getReplacementsBufferId() {
      return _replacementsBuffer.getFileId();
    }

    @Override
    public long getIndexingAgentVersion() throws IOException {
      return _indexingRootAgent.getVersion();
    }

    @Override
    public int getRollbackBufferId() {
      return _rollbackBuffer.getFileId();
    }

    /**
     * Matches the int value of each receiver's id, which is the same int the client sends on the
     * data socket. It returns null for an unknown id.
     */
    public FileReceiver getReceiverForId(int id) {
      if(_newDataBuffer.getFileId().intValue() == id){
        return _newDataBuffer;
      } else if(_replacementsBuffer.getFileId().intValue() == id){
        return _replacementsBuffer;
      } else if(_rollbackBuffer.getFileId().intValue() == id){
        return _rollbackBuffer;
      }
      return null;
    }

    /**
     * True while at least one receiver has not yet been given its socket.
     */
    boolean hasPendingFiles(){
      return !_newDataBuffer._processed || !_replacementsBuffer._processed || !_rollbackBuffer._processed;
    }

    /**
     * Waits for the three buffers in turn. Each wait can take up to twice FILE_TRANSFER_MAX_WAIT
     * (once for the socket to arrive, once for the copy), so up to six times that value in total.
     */
    void ensureFileTransferComplete() throws IOException {
      ensureFileTransferComplete(JodbNetConstants.FILE_TRANSFER_MAX_WAIT, _newDataBuffer);
      ensureFileTransferComplete(JodbNetConstants.FILE_TRANSFER_MAX_WAIT, _replacementsBuffer);
      ensureFileTransferComplete(JodbNetConstants.FILE_TRANSFER_MAX_WAIT, _rollbackBuffer);
    }

    void ensureFileTransferComplete(int timeout, FileReceiver fileReceiver) throws IOException {
      // Checked before waiting so that a transfer that has already failed is reported at once.
      if(fileReceiver._error != null) {
        throw new JodbIOException(fileReceiver._error);
      }
      try {
        // Blocks until the acceptor has given this receiver its socket; the same timeout then
        // bounds the copy itself.
        Future transferCompletionSynch = fileReceiver.getTransferCompletionSynch(timeout);
        transferCompletionSynch.get(timeout, TimeUnit.MILLISECONDS);
      } catch (Exception e) {
        throw new JodbIOException(e);
      }
      if(fileReceiver._error != null) {
        throw new JodbIOException(fileReceiver._error);
      }
      // run() sets this flag even when it fails, so the error checks above must come first.
      if(!fileReceiver._transferComplete){
        throw new JodbIOException("Transfer timeout");
      }
    }

    public IRandomAccessDataBuffer getRollbackDataFile() {
      return _rollbackBuffer._file;
    }

    public IRandomAccessDataBuffer getTransactionNewDataFile() {
      return _newDataBuffer._file;
    }

    public IRandomAccessDataBuffer getTransactionReplacementsDataFile() {
      return _replacementsBuffer._file;
    }

    public void resetTransactionBufferToEnd() throws IOException {
      getRollbackDataFile().resetToEnd();
      getTransactionNewDataFile().resetToEnd();
      getTransactionReplacementsDataFile().resetToEnd();
    }

    public void resetTransactionBufferToStart() throws IOException {
      getRollbackDataFile().resetToStart();
      getTransactionNewDataFile().resetToStart();
      getTransactionReplacementsDataFile().resetToStart();
    }

    /**
     * Releases the transaction write lock. Unlocking works only on the thread that holds it, which
     * is the executor thread running the completion task.
     */
    public void resetTranslatedObjects(JODBSession session, long transactionShift) {
      _lock.writeLock().unlock();
    }

    @Override
    public long initTransaction() throws RemoteException {
      return initTransaction(JodbNetConstants.DEFAULT_TRANSACTION_LOCK_WAIT_TIMEOUT);
    }

    /**
     * The lock attempt runs on the executor thread, and the caller waits for it with the same
     * timeout. If that wait times out, or if tryLock gives up, a RemoteException is thrown and the
     * receivers are never registered. On success the completion task is queued behind the lock
     * task, so it runs on the thread that owns the lock.
     */
    public long initTransaction(int transactioLockTimeout) throws RemoteException {
      _lockTransuctionRunnable.init(transactioLockTimeout);
      Future future = _localTransactionExecutor.submit(_lockTransuctionRunnable);
      try {
        future.get(transactioLockTimeout, TimeUnit.MILLISECONDS);
      } catch (Exception e) {
        throw new RemoteException("",e);
      }
      if(!_lockTransuctionRunnable._gotLock){
        throw new RemoteException("Unable to obtain transaction lock");
      }
      // Registered only after the lock is held, so data sockets for this container are refused
      // until then.
      _serverSocketAcceptor.addReciever(_newDataBuffer);
      _serverSocketAcceptor.addReciever(_replacementsBuffer);
      _serverSocketAcceptor.addReciever(_rollbackBuffer);
      _transactionOffset = _ioBase.getTransactionOffset();
      _transactionFuture = _localTransactionExecutor.submit(_completeTransactionRunnable);
      return _transactionOffset;
    }

    /**
     * Must be called before the client sends the data: a receiver whose length is still -1 fails
     * its transfer.
     */
    public void setTransactionDataSizes(long newDataSize, long replacementDataSize, long rollbackDataSize) throws RemoteException {
      _newDataBuffer.setTransactionDataLength(newDataSize);
      _replacementsBuffer.setTransactionDataLength(replacementDataSize);
      _rollbackBuffer.setTransactionDataLength(rollbackDataSize);
    }

    @Override
    protected void finalize() throws Throwable {
      disposeRemoteContainer();
    }

    @Override
    public void disposeRemoteContainer() throws IOException {
      _newDataBuffer.close();
      _replacementsBuffer.close();
      _rollbackBuffer.close();
      Future unlockProcess = _localTransactionExecutor.submit(_unlockTransactionRunnable);
      try {
        unlockProcess.get(JodbNetConstants.FILE_TRANSFER_MAX_WAIT, TimeUnit.MILLISECONDS);
      } catch (Exception e) {
        throw new JodbIOException(e);
      }
      _localTransactionExecutor.shutdownNow();
      // Forced: this runs inside a remote call on this object, for which an unforced unexport refuses.
      UnicastRemoteObject.unexportObject(this,true);
    }

    /**
     * Waits for the completion task, bounded by the lock-wait timeout. It then rethrows any error
     * the task caught, so a client learns whether its data was applied.
     */
    public void checkTransactionComplete() throws IOException {
      try {
        _transactionFuture.get(JodbNetConstants.DEFAULT_TRANSACTION_LOCK_WAIT_TIMEOUT, TimeUnit.MILLISECONDS);
      } catch (Exception e) {
        throw new JodbIOException(e);
      }
      if(_transactionExecutionError != null){
        throw new JodbIOException(_transactionExecutionError);
      }
    }

    /**
     * Runs on the thread that took the lock. Receivers are unregistered in finally, so late
     * sockets are refused once the transaction has ended, whether it succeeded or not.
     */
    private class CompleteTransactionRunnable implements Runnable{
      public void run() {
        //We have exclusive lock already
        try {
          ensureFileTransferComplete();
          _ioBase.applyRemoteTransaction(RemoteTransactionContainer.this, _transactionOffset);
          reloadIndexingRootAgent();
        } catch (Exception e) {
          _transactionExecutionError = e;
        }
        finally {
          // Called directly rather than submitted, since this thread is the one holding the lock.
          _unlockTransactionRunnable.run();
          _serverSocketAcceptor.removeReciever(_newDataBuffer);
          _serverSocketAcceptor.removeReciever(_replacementsBuffer);
          _serverSocketAcceptor.removeReciever(_rollbackBuffer);
        }
      }
    }

    /**
     * Checks ownership first, so it does nothing when the lock was already released or is held by
     * another thread.
     */
    private class UnlockTransactionRunnable implements Runnable{
      public void run() {
        if(_lock.isWriteLockedByCurrentThread()){
          _lock.writeLock().unlock();
        }
      }
    }

    private class LockTransuctionRunnable implements Runnable{
      int _transactioLockTimeout = -1;
      boolean _gotLock;

      void init(int transactioLockTimeout){
        _transactioLockTimeout = transactioLockTimeout;
        _gotLock = false;
      }

      public void run() {
        try {
          // An interrupt leaves _gotLock false, which initTransaction reports as a failure to
          // obtain the lock.
          _gotLock = _lock.writeLock().tryLock(_transactioLockTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Copies one transaction buffer from a client socket into a temporary buffer. The semaphore
   * starts with its only permit taken, so waiters in getTransferCompletionSynch block until
   * submit() has queued the copy task.
   */
  private static class FileReceiver implements Runnable{
    IRandomAccessDataBuffer _file;
    Integer _id;
    long _length = -1;
    long _maxTransferTime;
    ServerSocketAcceptor _container;
    Socket _readSocket;
    Throwable _error;
    boolean _transferComplete;
    boolean _processed;
    Future _transferCompletionSynch;
    Semaphore _transferSubmitSemaphore = new Semaphore(1);

    public FileReceiver(IRandomAccessBufferFactory.BUFFER_TYPE bufferType) throws IOException {
      _file = JODBConfig.getRandomAccessBufferFactory().createBuffer("", bufferType, true);
      // The buffer's identity hash serves as the id the client sends first on the data socket.
      _id = Integer.valueOf(System.identityHashCode(_file));
      try {
        // Takes the only permit, so no waiter can pass until submit() or close() releases it.
        _transferSubmitSemaphore.acquire();
      } catch (InterruptedException e) {
        throw new JodbIOException(e);
      }
    }

    public Integer getFileId(){
      return _id;
    }

    void resetId() {
      _id = _id.intValue();
    }

    public void setContainer(ServerSocketAcceptor container) {
      _container = container;
    }

    public void setTransactionDataLength(long length) {
      _length = length;
    }

    public void close() throws IOException {
      // Gives the permit back only if it is still taken, so the semaphore never ends up with more
      // than one permit.
      if(_transferSubmitSemaphore.availablePermits() == 0){
        _transferSubmitSemaphore.release();
      }
      _file.close();
      _file.delete();
    }

    protected void finalize()   throws Throwable
    {
      _file.delete();
    }

    public void setReadSocket(Socket readSocket) {
      _readSocket  = readSocket;
    }

    /**
     * Copies exactly _length bytes starting at buffer position 0. The socket always has a channel
     * because it was accepted from a socket created by a ServerSocketChannel.
     */
    public void run() {
      try {
        if(_length == -1) {
          throw new JodbIOException("no client transaction data size available");
        }
        SocketChannel socketChannel = _readSocket.getChannel();
        _file.transferFrom(socketChannel, 0, _length);
      }
      catch(Exception e){
        _error = e;
      }
      try {
        _readSocket.close();
      } catch (IOException e) {
        Utils.fatalError(e);
      }
      _transferComplete = true;
    }

    /**
     * The future is stored before the permit is released, so a waiter that gets through always
     * finds it set.
     */
    public void submit(ThreadPoolExecutor threadPoolExecutor) {
      _transferCompletionSynch = threadPoolExecutor.submit(this);
      _processed = true;
      _transferSubmitSemaphore.release();
    }

    /**
     * Takes the permit and puts it back at once, letting later calls pass without blocking.
     */
    public Future getTransferCompletionSynch(long waitForSynchObject) throws InterruptedException, IOException {
      if (_transferSubmitSemaphore.tryAcquire(waitForSynchObject, TimeUnit.MILLISECONDS)) {
        _transferSubmitSemaphore.release();
        return _transferCompletionSynch;
      }
      else {
        throw new JodbIOException("Transfer wait timeout");
      }
    }
  }
  /**
   * Accepts data sockets one at a time. Each socket carries an int id followed by buffer bytes and
   * is matched to a registered receiver. Copies run on a pool of two threads, so a third transfer
   * waits in the queue.
   */
  private class ServerSocketAcceptor extends Thread{
    Socket _lastAcceptedSocket;
    /**
     * Guarded by synchronizing on itself, because transaction threads add and remove entries while
     * the accept thread reads them.
     */
    HashMap<Integer, FileReceiver> _pendingFiles = new HashMap<Integer, FileReceiver>();
    private ServerSocket _serverSocket;
    private ServerSocketChannel _serverSocketChannel;
    ScheduledThreadPoolExecutor _threadPoolExecutor = new ScheduledThreadPoolExecutor(2);
    boolean _closed = false;

    public ServerSocketAcceptor() throws IOException {
      setName("JodbServerSocketAcceptor");
      setDaemon(true);
      startDataServerSocket();
    }

    private void startDataServerSocket() throws IOException {
        _serverSocketChannel = SelectorProvider.provider()
          .openServerSocketChannel();
        _serverSocket = _serverSocketChannel.socket();
        _serverSocket.bind(new InetSocketAddress(JodbNetConstants.DEFAULT_DATA_STREAM_PORT));
        start();
    }

    public void addReciever(FileReceiver fileReceiver) {
      synchronized (_pendingFiles) {
        _pendingFiles.put(fileReceiver.getFileId(), fileReceiver);
      }
    }

    public void removeReciever(FileReceiver fileReceiver) {
      synchronized (_pendingFiles) {
        _pendingFiles.remove(fileReceiver.getFileId());
      }
    }

    public void close() throws IOException {
      // Set before the socket is closed, so run() treats the resulting accept failure as shutdown
      // and not as a fatal error.
      _closed = true;
      _serverSocket.close();
      _threadPoolExecutor.shutdown();
      // The channel lets go of the port only once the accepting thread has left accept().
      try {
        join(JodbNetConstants.FILE_TRANSFER_MAX_WAIT);
      } catch (InterruptedException e) {
        throw new JodbIOException(e);
      }
    }

    public void run() {
      Socket socket;
      // Exits only once close() has set the flag. Other accept failures are passed to
      // Utils.fatalError, and the loop keeps going.
      while (true) {
        try {
          socket = _serverSocket.accept();
        } catch (IOException e) {
          if(_closed){
            break;
          }
          Utils.fatalError(e);
          continue;
        }
        if(_closed){
          break;
        }
        try {
          handleConnection(socket);
        } catch (IOException e) {
          // A bad connection is closed and the loop goes on accepting.
          e.printStackTrace();
          try {
            socket.close();
          } catch (IOException closeError) {
            Utils.fatalError(closeError);
          }
        }
      }
    }

    void handleConnection(Socket socket) throws IOException {
      // Reading the id happens on the accept thread, so the timeout limits how long a silent
      // client can hold up other connections.
      socket.setSoTimeout(JodbNetConstants.FILE_TRANSFER_SOCKET_TIMEOUT);
      DataInputStream is = new DataInputStream(socket.getInputStream());
      // DataInputStream reads a four-byte big-endian int, which must match a receiver's getFileId.
      int id = is.readInt();
      FileReceiver fileReceiver;
      synchronized (_pendingFiles) {
        fileReceiver = _pendingFiles.get(id);
      }
      if(fileReceiver == null){
        throw new JodbIOException("File Id is not available " + id);
      }
      fileReceiver.setReadSocket(socket);
      fileReceiver.submit(_threadPoolExecutor);
      // Removed right after it is submitted, so a second socket with the same id is refused.
      removeReciever(fileReceiver);
    }
  }

  /**
   * Wraps the statistics snapshot for RMI export. The _exported flag and synchronized methods make
   * export and unexport idempotent.
   */
  class DatabaseStatisticsSE implements IDatabaseStatisticsRemote{
    boolean _exported;
    IDatabaseStatistics _databaseStatistics;

    public DatabaseStatisticsSE() throws IOException {
    }

    public void setDatabaseStatistics(IDatabaseStatistics databaseStatistics) {
      _databaseStatistics = databaseStatistics;
    }

    /**
     * The snapshot must be set first; getDatabaseStatistics always sets it before handing this
     * object out.
     */
    public long literalSubstFreeSize(int tableIndex) throws IOException {
      return _databaseStatistics.literalSubstFreeSize(tableIndex);
    }

    public long literalSubstMaxSize(int tableIndex) throws IOException {
      return _databaseStatistics.literalSubstMaxSize(tableIndex);
    }

    public int totalDataEntries() throws IOException {
      return _databaseStatistics.totalDataEntries();
    }

    public synchronized boolean isExported() {
      return _exported;
    }

    public synchronized void export() throws IOException {
      if(_exported) {
        return;
      }
      // The flag is set before the export call, so a failed export still leaves the object marked
      // as exported.
      _exported = true;
      UnicastRemoteObject.exportObject(this, JodbNetConstants.DEFAULT_RMI_PORT);
    }

    public synchronized void unexport() throws IOException {
      if(!_exported) {
        return;
      }
      _exported = false;
      UnicastRemoteObject.unexportObject(this, true);
    }
  }
}
