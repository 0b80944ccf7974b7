/*
 * Builds and runs a tree of query nodes, each holding a list of constraints on the value at its
 * field path plus child nodes keyed by field name. runQuery walks candidate object ids, either
 * from a field index when a type constraint and an indexed field allow it or from every stored
 * object. For each candidate it resets all statuses, evaluates the tree against the live instance
 * in the session or the stored record, and keeps ids whose combined status is ACCEPTED. Statuses
 * live in per-thread ThreadLocals, so each evaluation must be preceded by a reset and read back
 * through getCumulativeStatus. Sort instructions get ids from a counter on the master node, are
 * gathered into a SortDataCache by dotted path and applied after matching.
 */
package com.zalvito.jodb.core.query;

import com.zalvito.jodb.core.IllegalClassTypeException;
import com.zalvito.jodb.core.JODBConfig;
import com.zalvito.jodb.core.JODBConstants.COMPARE_RESULT;
import com.zalvito.jodb.core.JodbIOException;
import com.zalvito.jodb.core.index.IndexDataIterator;
import com.zalvito.jodb.core.index.JODBIndexingAgent;
import com.zalvito.jodb.core.index.JODBIndexingRootAgent;
import com.zalvito.jodb.core.io.IOBase;
import com.zalvito.jodb.core.io.IOTicket;
import com.zalvito.jodb.core.io.JODBOperationContext;
import com.zalvito.jodb.core.io.ObjectDataContainer;
import com.zalvito.jodb.core.io.ObjectDataContainer.FIELD_CATEGORIES;
import com.zalvito.jodb.core.io.ObjectDataContainer.FieldRecord;
import com.zalvito.jodb.core.io.ObjectDataContainer.FieldsIterator;
import com.zalvito.jodb.core.plugin.IClassProcessor;
import com.zalvito.jodb.core.plugin.JODBPluginRegistry;
import com.zalvito.jodb.core.query.SortDataCache.SortNodeRecord;
import com.zalvito.jodb.core.transaction.BaseProcessor;
import com.zalvito.jodb.core.transaction.JODBSession;
import com.zalvito.jodb.core.transaction.JODBSession.ClassDescriptor;
import com.zalvito.jodb.core.transaction.JODBSession.FieldAndIDRecord;
import com.zalvito.jodb.core.transaction.PersistentObjectHandle;
import com.zalvito.jodb.core.transaction.TransactionUtils;
import com.zalvito.jodb.core.transaction.TransactionUtils.DataContainersCache;
import com.zalvito.jodb.soda.api.ObjectSet;
import com.zalvito.jodb.soda.api.Constraint;
import com.zalvito.jodb.soda.api.Constraints;
import com.zalvito.jodb.soda.api.Evaluation;
import com.zalvito.jodb.soda.api.Query;
import com.zalvito.jodb.util.ArrayUtils;
import com.zalvito.jodb.util.LongVector;
import com.zalvito.jodb.util.PrimitiveJavaTypesUtil;
import com.zalvito.jodb.util.PrimitiveJavaTypesUtil.PRIMITIVES_ENUMERATION;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Serializable, but the session and the per-thread state are transient: after deserialization
 * readResolve rebuilds the thread-local holder and setSession must be called to reattach a session
 * to every node and nested example.
 */
public class QueryNode  implements Query,Serializable  {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Simple field name this node matches in its parent's class; nodes built from a pattern get an
	 * empty name.
	 */
	private String _name;
	private transient JODBSession _session;  
	/**
	 * Child nodes keyed by simple field name; descend hands back the existing child when a name
	 * repeats, so each field appears once per node.
	 */
	private Hashtable<String,QueryNode> _descendants=new Hashtable<String, QueryNode>();
	/**
	 * Sort direction of a node; NONE means the node adds nothing to the ordering.
	 */
	private enum QUERY_SORTING_TYPE{
		NONE,ASCENDING,DESCENDING;
	}
	/**
	 * Result of one candidate for one constraint; UNKNOWN is the initial per-thread value and is
	 * not counted as a match by runQuery.
	 */
	private enum CONSTRAINT_EVALUATION_STATUS {
		UNKNOWN, ACCEPTED, REJECTED,EXCLUDED
	}
	/**
	 * Operator chosen by the Constraint modifier calls; value constraints start as EQUAL.
	 */
	private enum CONSTRAINT_TYPE	{
		CONTAINS,EQUAL,GREATER,SMALLER,NOT,LIKE,IDENTITY
	}
	/**
	 * Always starts with an ExistanceConstraint, so a node reached during evaluation has at least
	 * one ACCEPTED member.
	 */
	private ConstraintsImpl _constraints=new ConstraintsImpl();

	/**
	 * Node that hands out sort ids; equals this when the node was built without a master.
	 */
	private QueryNode _masterNode;
	/**
	 * Next sort id to hand out; the first ordering call in a tree served by this node gets 0, the
	 * next 1.
	 */
	private int _masterNodeSortCounter;
	/**
	 * Values that a query-by-example field must not hold for a child constraint to be made: null
	 * and the default wrapper instance the utility gives for each primitive type.
	 */
	public static final HashSet<Object> _defaultByExampleIgnore = new HashSet<Object>();
	/**
	 * Per-thread scratch map for the stored-record analysis; transient and recreated in
	 * readResolve.
	 */
	private transient ThreadLocal<ThreadLocalAuxDataHolder> _threadLocalAuxData ;

	static{
		// Runs once at class load; a failure to build a default wrapper becomes an Error, so the
		// class fails to initialize instead of running with a partial ignore set.
		PRIMITIVES_ENUMERATION[] primitivesEnum = PRIMITIVES_ENUMERATION.values();
		_defaultByExampleIgnore.add(null);
		for (int i = 0; i < primitivesEnum.length; i++) {
			try {
				Object wrapper = PrimitiveJavaTypesUtil.getDefaultWrapperInstance(primitivesEnum[i]);
				_defaultByExampleIgnore.add(wrapper);
			} catch (JodbIOException e) {
				throw new Error(e);
			}
		}
	}
	
	/**
	 * Every constructor passes through here, so the thread-local holder exists before any
	 * evaluation.
	 */
	public QueryNode(){
		initThreadLocalData();
	}
	
	private void initThreadLocalData(){
		_threadLocalAuxData = new ThreadLocal<ThreadLocalAuxDataHolder>(){
			protected ThreadLocalAuxDataHolder initialValue() {
				return new ThreadLocalAuxDataHolder();
			};
		};
	}
	
	/**
	 * Child or root node for a named field; a null masterNode makes this node its own master.
	 */
	public QueryNode(String name,JODBSession session,QueryNode masterNode){
		this();
		_name=name;
		_session=session;
		setMasterNode(masterNode);		
	}
	
	/**
	 * Query-by-example node: _session must be set before assembleForPattern, which looks up the
	 * pattern's class descriptor, and the master is set only after the children are made.
	 */
	public QueryNode(Object pattern,Collection defaultIgnoreValues,JODBSession session,QueryNode masterNode){
		this();
		_name="";
		_session=session;
		assembleForPattern(pattern,defaultIgnoreValues);
		setMasterNode(masterNode);
	}
	
	/**
	 * Called by Java serialization after reading; the transient ThreadLocal is null at that point
	 * and is rebuilt before the node is returned.
	 */
	public Object readResolve() throws ObjectStreamException{
		initThreadLocalData();
		return this;
	}
	
	private void setMasterNode(QueryNode masterNode){
		if(masterNode==null){
			_masterNode=this;
		}else{
			_masterNode=masterNode;
		}
	}
	
	/**
	 * Pushes the session down through the constraints, which reach nested example nodes, and
	 * through every descendant, since each node keeps its own transient reference.
	 */
	public void setSession(JODBSession session) {
		_session = session;
		_constraints.updateSession(session);
		Iterator<QueryNode> iterator = _descendants.values().iterator();
		while (iterator.hasNext()) {
			QueryNode descendant = iterator.next();
			descendant.setSession(session);
		}
	}

	public JODBSession getSession(){
		return _session;
	}
	
	@Override
	public Constraint constrain(Object constraint) {
		return _constraints.addConsraint(constraint);
	}
	
	@Override
	public Constraints constraints() {
		return _constraints;
	}

	/**
	 * Synchronized on the table so two threads descending the same name get the same child node.
	 */
	@Override
	public Query descend(String fieldName) {
		synchronized(_descendants){
			QueryNode descendant = _descendants.get(fieldName);
			if(descendant==null){
				descendant = new QueryNode(fieldName,_session,_masterNode);
			}
			_descendants.put(fieldName, descendant);
			return descendant;
		}
	}

	/**
	 * Post-increment: returns the current value and then advances, so ids are handed out in call
	 * order starting at 0.
	 */
	public int getNextMasterNodeSortCounter(){
		return _masterNodeSortCounter++;
	}
	
	/**
	 * Hands the whole tree to the session's base, which runs the query.
	 */
	@Override
	public ObjectSet execute() throws IOException, IllegalClassTypeException {
		IOBase base = _session.getBase();
		return base.executeQuery(this);
	}

	/**
	 * Runs with nothing excluded; without exclusions no candidate can turn EXCLUDED through the
	 * excluded-id check.
	 */
	public JODBQueryList runQuery() throws IOException, IllegalClassTypeException{
		return runQuery(null, null);
	}
		
	/**
	 * excludedObjects must be sorted, because membership is tested with binarySearch.
	 * newlyExcludedObjects receives ids that evaluate to EXCLUDED and are not already excluded in the
	 * context.
	 */
	public JODBQueryList runQuery(LongVector excludedObjects,LongVector newlyExcludedObjects) throws IOException, IllegalClassTypeException {
 
		// The ticket is held for the whole run and closed in the finally block.
		IOBase base = _session.getBase();
		IOTicket ticket = base.getIOTicket(true,false);
		SortDataCache sortDataCache = new SortDataCache();
		// Sort nodes are collected with dotted paths starting from an empty path at this node;
		// when none exist the cache is dropped and null means no sort work from here on.
		initSortDataCache(sortDataCache,new StringBuffer());
		if(sortDataCache.getSortNodesCacheSize()>0){
			sortDataCache.setValuesAccumulationMode();
		}else{
			sortDataCache.clearAll();
			sortDataCache = null;
		}
		// The context carries the excluded ids, which isExcludedObjectId consults, and the sort
		// cache that the constraints fill during evaluation.
		JODBOperationContext context = new JODBOperationContext(_session, ticket,sortDataCache ,null, null, excludedObjects, true);		
		IndexDataIterator indexIterator = null;
		boolean skipConventionalSorting = false;
		FieldRecord indexDataIteratorFieldRecord = null;
		QueryNode indexedNode = null;
		TypeConstraint typeConstraint = null;
		boolean typeDeclaresIndexedField = false;
		try {
			// Index use needs exactly one TypeConstraint on this node; with none, or more than
			// one, typeConstraint ends null and all objects are scanned.
			Vector<ConstraintBase> vectorOfConstraints = _constraints._constraints;
			for(int i = 0;i<vectorOfConstraints.size();i++){
				ConstraintBase nextCandidate = vectorOfConstraints.elementAt(i);
				if(nextCandidate instanceof TypeConstraint){
					if(typeConstraint!=null){
						typeConstraint = null;
						break;//2 constraints are not supported
					}
					typeConstraint =(TypeConstraint) nextCandidate;
				}
			}
			if (typeConstraint != null) {
				JODBIndexingRootAgent indexingRootAgent = _session.getIndexingRootAgent();
				ClassDescriptor classDescriptor = _session.getDescriptorForClass((Class) typeConstraint.getObject());
				JODBIndexingAgent indexingAgent = null;
				// The first sort path is tried as an indexed field: if the class has it and an
				// index exists, the iterator yields ids already in that order. With one sort node,
				// say on age, the final sort is skipped; with sorts on age and name it still runs.
				if(sortDataCache !=  null){
					SortNodeRecord[] sortRecords = sortDataCache.getSortNodes();
					// -1 means the class has no field under that sort path.
					int fieldId = classDescriptor.getFieldIDForName(sortRecords[0]._fullPath); 
					if(fieldId !=-1){
						indexingAgent = indexingRootAgent.getIndexingAgent(fieldId,base);
						if(indexingAgent!=null){
							indexIterator = indexingAgent.getIndexIterator(sortRecords[0]._orderAscending);
							indexedNode = _descendants.get(sortRecords[0]._fullPath);
							skipConventionalSorting = (sortRecords.length==1);
						}
					}
						
				}
				// Fallback when sorting gave no index: the first descendant, in table order, whose
				// name is a field with an index is used ascending; names that are not fields are
				// skipped.
				if(indexIterator==null){
					Iterator<String> descendants =  _descendants.keySet().iterator();
					while(descendants.hasNext() && indexIterator == null){
						String next = descendants.next();
						Field field = classDescriptor.getFieldForName(next);
						if(field==null){
							continue;
						}
						indexingAgent = indexingRootAgent.getIndexingAgent(field,base);
						if(indexingAgent!=null){
							indexIterator = indexingAgent.getIndexIterator(true);
							indexedNode = _descendants.get(next);
						}
					}
				}
				
				// For a primitive indexed field a FieldRecord is prepared so the iterator writes
				// each value into its buffer and the indexed node can be judged without reading
				// the object.
				if((indexingAgent!=null) && (indexedNode!=null)){
					//optimize results retrieval from index, store data for retrieved field
					Field field = classDescriptor.getFieldForID(indexingAgent.getFieldId(), null);
					// Exact class equality: if the field is declared in a superclass of the
					// constrained class, the type must still be checked from the record.
					typeDeclaresIndexedField = field.getDeclaringClass() == typeConstraint.getObject();
					Class fieldType = field.getType();
					if(fieldType.isPrimitive()){
						indexDataIteratorFieldRecord = new FieldRecord();
						indexDataIteratorFieldRecord._fieldID = indexingAgent.getFieldId();
						indexDataIteratorFieldRecord._category = FIELD_CATEGORIES.PRIMITIVE;
						indexDataIteratorFieldRecord._fieldTypeID = base.getClassTypeSubstitutionID(fieldType.getName());						
					}
				}								
			}
			// No usable index: every object id is a candidate, in the order the base returns them.
			if(indexIterator==null){
				indexIterator = new LArrayIndexIterator(base.getForAllObjects(ticket));
			}
			LArrayChunkedBuffer acceptedIds = new LArrayChunkedBuffer();
		
			while(indexIterator.hasNext()){
				// Statuses are per-thread state reused across candidates, so the previous
				// candidate's results must be cleared before any evaluation.
				resetStateOfConstraints();
				CONSTRAINT_EVALUATION_STATUS status = CONSTRAINT_EVALUATION_STATUS.UNKNOWN;
				long nextObjectId;
				if(indexDataIteratorFieldRecord !=null){
					// Cleared before the iterator writes the next value and flipped below so the
					// constraints read it from the start.
					indexDataIteratorFieldRecord._primitiveRawDataBuffer.clear();
					nextObjectId = indexIterator.next(indexDataIteratorFieldRecord._primitiveRawDataBuffer);
					// Excluded ids are skipped before any evaluation and are neither accepted nor
					// reported again.
					if(excludedObjects!=null && (excludedObjects.binarySearch(nextObjectId))>=0){
						continue; // skip excluded object
					}
					// When the session holds a live instance the status stays UNKNOWN here and the
					// full analysis below evaluates that instance instead.
					if(_session.getObjectFromCache(nextObjectId)==null){
						//object not active in session
						indexDataIteratorFieldRecord._primitiveRawDataBuffer.flip();
						// Sort values collected during the indexed node's evaluation are keyed to
						// this id.
						if(sortDataCache!=null){
							sortDataCache.setCandidateID(nextObjectId);
						}
						// Index shortcut: only the indexed node is evaluated, from the value the
						// iterator wrote into the buffer, and the existence constraints are then
						// marked accepted without reading the object. The type constraint is marked
						// accepted only when its class declares the indexed field; otherwise it is
						// set UNKNOWN and judged from the record.
						// If anything is still UNKNOWN, the full analysis below runs for the same id.
						indexedNode.analize(-1,indexDataIteratorFieldRecord, context);
						//Constraints disregarded , relay on index data iterator contents
						typeConstraint.setStatus(typeDeclaresIndexedField ? CONSTRAINT_EVALUATION_STATUS.ACCEPTED : CONSTRAINT_EVALUATION_STATUS.UNKNOWN);
						_constraints.markExistanceConstrantAsAccepted();
						indexedNode._constraints.markExistanceConstrantAsAccepted();
						// Combines the indexed node's result with the forced statuses; other
						// descendants that were not evaluated still hold UNKNOWN, which keeps the
						// total UNKNOWN.
						status = getCumulativeStatus();
					}
					
				}else{
					nextObjectId = indexIterator.next();
					if(excludedObjects!=null && (excludedObjects.binarySearch(nextObjectId))>=0){
						continue; // skip excluded object
					}
				}
				
				// Full analysis, reached for candidates with no index shortcut and for shortcut
				// results still UNKNOWN; the sort cache is pointed at this id first.
				if (status == CONSTRAINT_EVALUATION_STATUS.UNKNOWN) {
					if (sortDataCache != null) {
						sortDataCache.setCandidateID(nextObjectId);
					}
					status = analize(nextObjectId, context);
				}
				// newlyExcludedObjects must not be null whenever a candidate can come back
				// EXCLUDED; ids already excluded in the context are not added twice.
				if (status == CONSTRAINT_EVALUATION_STATUS.EXCLUDED) {
					if(!context.isExcludedObjectId(nextObjectId)){
						newlyExcludedObjects.addElement(nextObjectId);
					}
				} else {
					// Only ACCEPTED ids are kept, in iteration order; UNKNOWN and REJECTED
					// candidates are dropped. Sort values are committed only when the
					// configuration enables the sort cache.
					if (status == CONSTRAINT_EVALUATION_STATUS.ACCEPTED) {
						if (sortDataCache != null) {
						if (JODBConfig.useCacheOnSortOperations()) {
							sortDataCache.acceptCandidate();
						}
					}
					acceptedIds.add(nextObjectId);
						}
					}
				}
			// With an index chosen for the sole sort node this order is already the final one.
			long[] resultingOffsets = acceptedIds.toArray();
			if(!skipConventionalSorting){
				handleSortInstructions(sortDataCache, context, resultingOffsets);
			}
			
			return new SimpleArrayQueryList(resultingOffsets,_session);
		} finally {
			// The cache is cleared in every outcome, including exceptions thrown during
			// evaluation.
			if(sortDataCache!=null){
				sortDataCache.clearAll();
			}
			ticket.close();
		}
	}

	/**
	 * Sorts items in place; a null cache means no node asked for ordering and the array is left as
	 * collected.
	 */
	private void handleSortInstructions(SortDataCache sortDataCache, JODBOperationContext context,long[] items) throws IOException {
		if(sortDataCache==null){
			return;
		}
		SortingDataProvider sortingDataProvider = new SortingDataProvider(sortDataCache, context,this);
		QueryUtils.quickQuerySort(items, sortingDataProvider, sortDataCache.getSortNodes());
		
	}

	/**
	 * In server mode the stored copy is always read, even when the session holds a live instance.
	 */
	private CONSTRAINT_EVALUATION_STATUS analize(long offset, JODBOperationContext context) throws IOException {
		Object activeObject = _session.getObjectFromCache(offset);
		if(activeObject!=null && !context.isServerMode()){
			return analize(activeObject,null, context);
		}
		return analize(offset,null, context);
	}
	
	/**
	 * object is the parent and field the field this node stands for; a null field means object is
	 * the node's own value. Constraints judge the value first, then each descendant whose name is
	 * a field of the value's class is evaluated recursively against that value.
	 */
	private CONSTRAINT_EVALUATION_STATUS analize(Object object,Field field, JODBOperationContext context) throws IOException {
		_constraints.evaluateActiveObject(object,field, context);
		// A primitive field has no sub-fields, so descendants are not visited.
		if (field != null && field.getType().isPrimitive()) {
			// primitive field not to be analized further
			return getCumulativeStatus();
		}
		// The parent is replaced by the field's value so descendants see the child object; a null
		// parent stays null.
		if (field != null) {
			if (object != null) {
				try {
					object = field.get(object);
				} catch (Exception e) {
					e.printStackTrace();// should not happen
					throw new JodbIOException(e);
				}
			}
		} else if (object == null) {
			return getCumulativeStatus();
		}
		// A null value takes the descriptor of the field's declared type, so descendants are still
		// visited and their constraints see a null object.
		ClassDescriptor classDescriptor = _session.getDescriptorForClass(object != null ? object.getClass() : field.getType());
		Iterator<QueryNode> iterator = _descendants.values().iterator();
		while (iterator.hasNext() ) {
			QueryNode descendant = iterator.next();
			// A descendant whose name is not a field of the class is not evaluated and keeps
			// UNKNOWN, so this node can then be UNKNOWN at best, never ACCEPTED.
			Field descendantField = classDescriptor.getFieldForName(descendant._name);
			if(descendantField!=null){
				descendant.analize(object,descendantField, context);
			}
		}

		return getCumulativeStatus();
	}

	/**
	 * Two modes: with no record, objectOffset is the object's own id and must be positive; with a
	 * record, the record describes a field value, judged from its raw buffer if primitive or
	 * followed through its _objectOffset if a reference, where 0 means null.
	 */
	private CONSTRAINT_EVALUATION_STATUS analize(long objectOffset,FieldRecord fieldRecord, JODBOperationContext context) throws IOException {
		// Excluded ids in server mode are marked on this node and reported at once, without
		// reading the record.
		if (context.isServerMode() && context.isExcludedObjectId(objectOffset)) {
			_constraints.setStatus(CONSTRAINT_EVALUATION_STATUS.EXCLUDED);
			return CONSTRAINT_EVALUATION_STATUS.EXCLUDED;
		}
		ClassDescriptor classDescriptor = null;
		//handle embedded primitive instances
		if(fieldRecord!=null){
			try {
				classDescriptor = _session.getDescriptorForClass(fieldRecord._fieldTypeID);
			} catch (Exception e) {
				e.printStackTrace();// should not happen
				throw new JodbIOException(e);
			}			
			if (fieldRecord._category == FIELD_CATEGORIES.PRIMITIVE) {
				// primitive field not to be analized further
				_constraints.evaluatePersistentCopy(classDescriptor, null, fieldRecord, context);
				return getCumulativeStatus();
			}
			// The record's reference replaces the passed offset, which callers give as 0.
			objectOffset = fieldRecord._objectOffset;
		} else if (objectOffset <= 0) {
			// A non-positive id without a record cannot be read.
			throw new JodbIOException("illegal query state");
		}
		//null object;
		if(objectOffset == 0){
			_constraints.evaluatePersistentCopy(classDescriptor, null, null, context);
			return getCumulativeStatus();
		}
		
		// The container is borrowed from a per-use cache and returned in the finally block; the
		// ticket is closed there as well.
		DataContainersCache dataContainersCache = TransactionUtils.getObjectDataContainerCache();
		ObjectDataContainer dataContainer = dataContainersCache.pullObjectDataContainer();
		IOBase base = _session.getBase();
		IOTicket ticket = base.getIOTicket(true,true);
		try {
			dataContainer.readObject(ticket.getRandomAccessBuffer(), base, context.getSession(), objectOffset, true);
			return analize(classDescriptor,dataContainer, context);
		} finally {
			TransactionUtils.getObjectDataContainerCache().pushObjectDataContainer(dataContainer);
			ticket.close();
		}
	}
	
	/**
	 * A null fields iterator returns the current statuses without evaluating this node's
	 * constraints. Otherwise the passed descriptor is replaced by the one for the record's stored
	 * class, so subclasses are judged by their actual type.
	 */
	private CONSTRAINT_EVALUATION_STATUS analize(ClassDescriptor classDescriptor,ObjectDataContainer dataContainer, JODBOperationContext context) throws IOException {
		FieldsIterator fieldsIterator = dataContainer.getActiveFieldsIterator();
		if (fieldsIterator == null) {
			return getCumulativeStatus();
		}
	
		int typeID = dataContainer.getOriginalClassType();
		try {
			classDescriptor = _session.getDescriptorForClass(typeID);
		} catch (Exception e) {
			e.printStackTrace();// should not happen
			throw new JodbIOException(e);
		}
		// Constraints run before the descendant scan; evaluatePersistentCopy rewinds the fields
		// iterator after each constraint so the scan below starts at the first field.
		_constraints.evaluatePersistentCopy(classDescriptor, dataContainer,null, context);

		// Holds the descendant names that are fields of the class; the scan stops once all have
		// been seen, so the rest of the record is not decoded. Each node has its own thread-local
		// map, so nested calls on descendants do not clear it.
		HashMap<String, Field> unProcessedDescendantFields = _threadLocalAuxData.get()._processedFieldsBuffer;
		unProcessedDescendantFields.clear();//no need to re-instantiate
		FieldAndIDRecord[] fields = classDescriptor.getAllFields();
		for (int i = 0; i < fields.length; i++) {
			String name = fields[i]._field.getName();
			if(_descendants.containsKey(name)){
				unProcessedDescendantFields.put(name, fields[i]._field);
			}
		}

		FieldRecord record = dataContainer.getRecordCache();
		while(unProcessedDescendantFields.size()>0 && fieldsIterator.hasNext()){
			fieldsIterator.next(record, context.getBase(), false);
			// The record's field id is mapped back to a Field to find the descendant by name.
			Field field = classDescriptor.getFieldForID(record._fieldID, null);
			String name = field.getName();
			QueryNode descendant = _descendants.get(name);
			if(descendant==null){
				//skip fields which do not have descendants;
				continue;
			}
			// Only the first record for a name is evaluated.
			if(unProcessedDescendantFields.containsKey(name)){
				// Offset 0 tells the callee to take the object reference from the record.
				descendant.analize(0, record, context);
				unProcessedDescendantFields.remove(name);
			}
		}
		return getCumulativeStatus();
	}

	/**
	 * Constrains this node to the pattern's class and adds one child per field whose value is not
	 * in defaultIgnoreValues; a field that cannot be read is skipped.
	 */
	private void assembleForPattern(Object pattern,Collection defaultIgnoreValues) {
		ClassDescriptor classDescriptor= _session.getDescriptorForClass(pattern.getClass());
		constrain(pattern.getClass());
		FieldAndIDRecord[] fields = classDescriptor.getAllFields();
		for (int i = 0; i < fields.length; i++) {			
			Field descendant = fields[i]._field;
			Object descendantValue;
			try {
				descendantValue = descendant.get(pattern);
			} catch (Exception e) {
				e.printStackTrace();
				continue;//should not happen
			}
			// A field holding a value from the ignore set, such as null, is left unconstrained and
			// matches anything.
			if(!defaultIgnoreValues.contains(descendantValue)){
				QueryNode descendantQuery = (QueryNode) descend(descendant.getName());
				// The value passes through addConsraint, so a plain object value becomes a nested
				// QueryByExample and a string or wrapper becomes a value comparison.
				descendantQuery.constrain(descendantValue);
			}
		}
	}

	/**
	 * A REJECTED result from this node's own constraints is returned at once; then the first
	 * descendant that is REJECTED or EXCLUDED decides. ACCEPTED needs own ACCEPTED and every
	 * descendant ACCEPTED: with own ACCEPTED and descendants ACCEPTED and UNKNOWN the result is
	 * UNKNOWN.
	 */
	public CONSTRAINT_EVALUATION_STATUS getCumulativeStatus() {
		CONSTRAINT_EVALUATION_STATUS status = _constraints.getCumulativeStatus();
		if (status == CONSTRAINT_EVALUATION_STATUS.REJECTED) {
			return status;
		}
		int totalDescendants = _descendants.size();
		int totalAccepted = 0;
		Iterator<QueryNode> descendantsIterator = _descendants.values().iterator();
		while(descendantsIterator.hasNext()){
			CONSTRAINT_EVALUATION_STATUS descStatus = descendantsIterator.next().getCumulativeStatus();
			switch(descStatus){
			case ACCEPTED:
				totalAccepted++;
				break;
			case EXCLUDED:
			case REJECTED:
				return descStatus;
			
			}
			
		}
		if(status==CONSTRAINT_EVALUATION_STATUS.ACCEPTED && totalDescendants==totalAccepted){
			return CONSTRAINT_EVALUATION_STATUS.ACCEPTED;
		}
		return CONSTRAINT_EVALUATION_STATUS.UNKNOWN;
	}

	
	/**
	 * Marks every constraint of this node REJECTED for the current thread, which makes
	 * getCumulativeStatus return REJECTED.
	 */
	public void markAsUnreachable() {
		_constraints.setStatus(CONSTRAINT_EVALUATION_STATUS.REJECTED);
		
	}
	
	/**
	 * The sort id is taken once; calling the other ordering method later changes only the
	 * direction.
	 */
	@Override
	public Query orderAscending() {
		_constraints.orderAscending();
		return this;
	}

	@Override
	public Query orderDescending() {
		_constraints.orderDescending();
		return this;
	}

	/**
	 * Clears this thread's statuses in the whole subtree, including nested example trees through
	 * QueryByExample.resetStatus.
	 */
	public void resetStateOfConstraints() {
		_constraints.resetStatus();	
		
		Iterator<QueryNode> iterator = _descendants.values().iterator();
		while (iterator.hasNext()) {
			QueryNode descendant = iterator.next();
			descendant.resetStateOfConstraints();
		}
	}

	/**
	 * reloads the sort values of the given object into the sort data cache
	 * @param objectID
	 * @param sortDataCache
	 * @param context
	 * @throws IOException 
	 */
	public void refillSortData(long objectID, SortDataCache sortDataCache,JODBOperationContext context) throws IOException {
		// The candidate id is set even without sort instructions, so the cache is always keyed to
		// objectID.
		sortDataCache.setCandidateID(objectID);
		if (!hasSortInstructions()) {
			return;
		}
		readSortData(objectID, sortDataCache, context);
		
	}

	/**
	 * A live instance in the session is preferred over the stored copy; the context's ticket is
	 * used and not closed here, and the container is returned to its cache in the finally block.
	 */
	private void readSortData(long objectID, SortDataCache sortDataCache,JODBOperationContext context) throws IOException {

		if (sortDataCache.isValuesAccumulationComplete()) {
			return;
		}
		Object activeObject = context.getSession().getObjectFromCache(objectID);
		if(activeObject!=null){
			readSortData(activeObject,null, sortDataCache, context);
			return;
		}
		IOBase base = context.getBase();
		DataContainersCache dataContainersCache = TransactionUtils.getObjectDataContainerCache();
		ObjectDataContainer dataContainer = dataContainersCache.pullObjectDataContainer();
		IOTicket ticket = context.getIoTicket();
		try {
			dataContainer.readObject(ticket.getRandomAccessBuffer(), base, context.getSession(), objectID, true);
			readSortData(dataContainer,(FieldRecord)null, sortDataCache, context);
		} finally {
			TransactionUtils.getObjectDataContainerCache().pushObjectDataContainer(dataContainer);
		}
	}
	
	/**
	 * processSortValuesCache returns null once it has stored a value and returns the node's value
	 * unstored otherwise; descent continues only while that result is non-null.
	 */
	private void readSortData(Object activeObject,Field field, SortDataCache sortDataCache,JODBOperationContext context)throws JodbIOException {
		activeObject = _constraints.processSortValuesCache(activeObject,field, context);
		if (_descendants.isEmpty() && sortDataCache.isValuesAccumulationComplete()) {
			return;
		}
		if (activeObject != null) {
			Enumeration<QueryNode> descendants = _descendants.elements();
			while (descendants.hasMoreElements()) {
				QueryNode descendantQueryNode = descendants.nextElement();
				// Only branches that contain a sort instruction are read.
				if (descendantQueryNode.hasSortInstructions()) {
					ClassDescriptor classDescriptor = context.getSession().getDescriptorForClass(activeObject.getClass());
					Field descendantField = classDescriptor.getFieldForName(descendantQueryNode._name);
					if(descendantField!=null){
						descendantQueryNode.readSortData(activeObject, descendantField, sortDataCache, context);
					}
				}
			}
			return;
		}
	}
	
	/**
	 * A primitive record ends the walk after its value is cached; a reference record is followed
	 * by id; with no record, the container's fields are scanned for descendants that carry sort
	 * instructions.
	 */
	private void readSortData(ObjectDataContainer dataContainer, FieldRecord fieldRecord,SortDataCache sortDataCache, JODBOperationContext context) throws IOException {
		_constraints.processSortValuesCache(dataContainer, fieldRecord, context);
		if (_descendants.isEmpty() && sortDataCache.isValuesAccumulationComplete()) {
			return;
		}
		if (fieldRecord != null) {
			if (fieldRecord._category == FIELD_CATEGORIES.PRIMITIVE) {
				return;
			}
			long nextObjectID = fieldRecord._objectOffset;
			readSortData(nextObjectID, sortDataCache, context);
			return;
		}

		FieldsIterator fieldsIterator = dataContainer.getActiveFieldsIterator();
		if (fieldsIterator == null) {
			return;
		}

		FieldRecord iterratorFieldRecord = dataContainer.getRecordCache();
		IOBase base = context.getBase();
		while (fieldsIterator.hasNext()) {
			fieldsIterator.next(iterratorFieldRecord, context.getBase(), false);
			// Records hold field ids, so the simple field name is looked up through the base to
			// find the descendant.
			QueryNode descendant = _descendants.get(base.getSimpleFieldNameForID(iterratorFieldRecord._fieldID));
			// skip fields which do not have descendants;
			if (descendant != null && descendant.hasSortInstructions()) {
				descendant.readSortData(null, iterratorFieldRecord, sortDataCache, context);
			}
			// Stops reading as soon as the cache has every value it needs for this candidate.
			if (sortDataCache.isValuesAccumulationComplete()) {
				return;
			}
		}
	}

	/**
	 * True when this node or any node below it has a sort id.
	 */
	private boolean hasSortInstructions(){
		if (_constraints._sortingNodeId !=-1) {
			return true;
		}
		if (descendantsHaveSortInstructions()) {
			return true;
		}
		return false;
	}

	
	private boolean descendantsHaveSortInstructions(){
		if (_descendants.isEmpty()) {
			return false;
		}
		Enumeration<QueryNode> descendants = _descendants.elements();
		while(descendants.hasMoreElements()){
			QueryNode element = descendants.nextElement();
			if (element.hasSortInstructions()) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Builds each node's dotted path while descending: root is empty, a child is address, a
	 * grandchild is address.city. The path is cut back to pathLen after each child so siblings do
	 * not inherit each other's names.
	 */
	public void initSortDataCache(SortDataCache sortDataCache, StringBuffer path) {
		_constraints.initSortDataCache(sortDataCache,path);
		Iterator<QueryNode> iterator = _descendants.values().iterator();
		final int pathLen = path.length();
		while(iterator.hasNext()){
			QueryNode descendant = iterator.next();
			if(path.length()!=0){
				path.append('.');
			}
			path.append(descendant._name);
			descendant.initSortDataCache(sortDataCache, path);
			path.setLength(pathLen);
		}
	}

	/**
	 * Per-thread scratch state of one node, so concurrent runs of the same tree do not share the
	 * map.
	 */
	private static class ThreadLocalAuxDataHolder{
		private HashMap<String, Field> _processedFieldsBuffer = new HashMap<String, Field>();

	}
	/**
	 * Holds all constraints of one node. The first element is always an ExistanceConstraint, and
	 * the modifier calls are forwarded to every member after it; and() and or() go to all.
	 */
	private class ConstraintsImpl extends ConstraintBase implements Constraints,Serializable {
		
		private static final long serialVersionUID = 1L;
		/**
		 * Index 0 is the ExistanceConstraint added by the constructor; the rest follow in the
		 * order of constrain calls.
		 */
		Vector<ConstraintBase> _constraints= new Vector<ConstraintBase>();
		QUERY_SORTING_TYPE _sortingType = QUERY_SORTING_TYPE.NONE;
		/**
		 * -1 means this node takes no part in sorting; other values are ids from the master's
		 * counter.
		 */
		int _sortingNodeId =-1;
		/**
		 * Set while a status is being computed; a nested request reaching this object again
		 * through and/or links answers ACCEPTED instead of recursing without end.
		 */
		private boolean _recursiveSatusRequest;
		
		public ConstraintsImpl() {
			_constraints.add(new ExistanceConstraint());
		}

		@Override
		public void resetStatus() {
			int len=_constraints.size();
			for (int i=0;i<len;i++){
				ConstraintBase constraint = _constraints.elementAt(i);
				// The list holds the other constraints, never this object itself, so the check
				// guards against self-recursion only.
				if(constraint!=this)constraint.resetStatus();
			}
		}

		public void setStatus(CONSTRAINT_EVALUATION_STATUS newStatus) {
			int len=_constraints.size();
			for (int i=0;i<len;i++){
				ConstraintBase constraint = _constraints.elementAt(i);
				if(constraint!=this)constraint.setStatus(newStatus);
			}
		}

		/**
		 * Registers this node with the cache under its dotted path when an ordering was requested.
		 */
		public void initSortDataCache(SortDataCache sortDataCache, StringBuffer path) {
			if(_sortingType !=QUERY_SORTING_TYPE.NONE){
				sortDataCache.addNode(_sortingNodeId,path.toString(),_sortingType==QUERY_SORTING_TYPE.ASCENDING);
			}
		}

		/**
		 * Used by the index shortcut so the nodes the shortcut does not read are not left UNKNOWN
		 * on existence.
		 */
		public void markExistanceConstrantAsAccepted(){
			int len=_constraints.size();
			for (int i=0;i<len;i++){
				ConstraintBase constraint = _constraints.elementAt(i);
				if(constraint!=this && (constraint instanceof ExistanceConstraint) ){
					
					constraint.setStatus(CONSTRAINT_EVALUATION_STATUS.ACCEPTED);
				}
			}
		
		}
		
		/**
		 * Class becomes a type check and Evaluation becomes a callback. Arrays and values whose class
		 * has a processor other than the base one (strings, enums, primitive wrappers, plug-ins) are
		 * compared by value. Any other object is matched field by field as an example.
		 */
		public ConstraintBase addConsraint(Object constraint) {
			// A null constraint reaches getClass and throws NullPointerException.
			ConstraintBase result;
			if (constraint instanceof Class) {
				result = new TypeConstraint((Class) constraint);
			} else if (constraint instanceof Evaluation) {
				result = new EvaluationCallbackConstraint((Evaluation) constraint);
			} else {
				Class constraintClass = constraint.getClass();
				if (constraintClass.isArray() || !(JODBPluginRegistry.getInstance().getClassProcessor(constraintClass) instanceof BaseProcessor)) {
					result = new ValueComparisonConstraint(constraint);
				} else {
					result = new QueryByExample(constraint, _defaultByExampleIgnore, _session);
				}
			}
			_constraints.add(result);
			return result;
		}

		/**
		 * ConstraintLink reads ends through getStatus, so for this object a link sees the combined
		 * status of all members.
		 */
		@Override
		public CONSTRAINT_EVALUATION_STATUS getStatus() {
			return getCumulativeStatus();
		}

		
		/**
		 * An empty list or a re-entrant call counts as ACCEPTED. Any member REJECTED rejects; all
		 * members ACCEPTED accepts. With the existence constraint ACCEPTED and one value
		 * constraint UNKNOWN, len is 2 and totalAccepted 1, so UNKNOWN.
		 */
		public CONSTRAINT_EVALUATION_STATUS getCumulativeStatus() {
			if(_recursiveSatusRequest || _constraints.size()==0){
				return CONSTRAINT_EVALUATION_STATUS.ACCEPTED;
			}
			_recursiveSatusRequest=true;
			try {
				int len=_constraints.size();
				int totalAccepted=0;
				for (int i=0;i<len;i++){
					ConstraintBase constraint = _constraints.elementAt(i);
					if(constraint!=this){
						if(constraint.getCumulativeStatus()==CONSTRAINT_EVALUATION_STATUS.REJECTED)return CONSTRAINT_EVALUATION_STATUS.REJECTED;
						if(constraint.getCumulativeStatus()==CONSTRAINT_EVALUATION_STATUS.ACCEPTED)totalAccepted++;
					}
				}
				if(totalAccepted==len){
					return CONSTRAINT_EVALUATION_STATUS.ACCEPTED;
				}else{
					return CONSTRAINT_EVALUATION_STATUS.UNKNOWN;
				}
			}finally{
				_recursiveSatusRequest=false;
			}
		}

		@Override
		public Constraint[] toArray() {
			throw new RuntimeException("Not Implemented");
		}

		/**
		 * and() and or() go to every member including the existence constraint, while the
		 * modifiers below start at index 1 because ExistanceConstraint throws on them.
		 */
		@Override
		public Constraint and(Constraint with) {
			int len=_constraints.size();
			for (int i=0;i<len;i++){
				_constraints.elementAt(i).and(with);
			}
			return this;			
		}

		@Override
		public Constraint contains() {
			int len=_constraints.size();
			for (int i=1;i<len;i++){
				_constraints.elementAt(i).contains();
			}
			return this;			
		}

		@Override
		public Constraint equal() {
			int len=_constraints.size();
			for (int i=1;i<len;i++){
				_constraints.elementAt(i).equal();
			}
			return this;			
		}

		/**
		 * The group has no single origin object.
		 */
		@Override
		public Object getObject() {
			return null;
		}

		@Override
		public Constraint greater() {
			int len=_constraints.size();
			for (int i=1;i<len;i++){
				_constraints.elementAt(i).greater();
			}
			return this;			
		}

		@Override
		public Constraint identity() {
			int len=_constraints.size();
			for (int i=1;i<len;i++){
				_constraints.elementAt(i).identity();
			}
			return this;			
		}

		@Override
		public Constraint like() {
			int len=_constraints.size();
			for (int i=1;i<len;i++){
				_constraints.elementAt(i).like();
			}
			return this;			
		}

		@Override
		public Constraint not() {
			int len=_constraints.size();
			for (int i=1;i<len;i++){
				_constraints.elementAt(i).not();
			}
			return this;			
		}

		@Override
		public Constraint or(Constraint with) {
			int len=_constraints.size();
			for (int i=0;i<len;i++){
				_constraints.elementAt(i).or(with);
			}
			return this;			
		}

		@Override
		public Constraint smaller() {
			int len=_constraints.size();
			for (int i=1;i<len;i++){
				_constraints.elementAt(i).smaller();
			}
			return this;			
		}

		/**
		 * Every member judges the value, then the node's sort value is cached when the
		 * configuration enables it.
		 */
		@Override
		void evaluateActiveObject(Object activeObject,Field field, JODBOperationContext context) throws IOException {
			int totalConstraints = _constraints.size();
			for (int i = 0; i < totalConstraints; i++) {
				_constraints.elementAt(i).evaluateActiveObject(activeObject,field,context);
			}
			if (JODBConfig.useCacheOnSortOperations()) {
				processSortValuesCache(activeObject, field, context);
			}
		}

		/**
		 * A node without a sort id returns its input unchanged. With a field, only String, enum,
		 * primitive and wrapper field types are read; others become null. A String, enum or
		 * wrapper value is stored under the sort id and null is returned: an int field holding 5
		 * stores Integer 5 and returns null.
		 */
		private Object processSortValuesCache(Object activeObject, Field field, JODBOperationContext context) throws JodbIOException {
			if(_sortingNodeId == -1){
				return activeObject;
			}
			if(field!=null){
				Class type = field.getType();
				if(type == String.class || Enum.class.isAssignableFrom(type) || type.isPrimitive() || PrimitiveJavaTypesUtil.isPrimitiveWrapper(type)){
					try {
						activeObject  = field.get(activeObject);
					} catch (Exception e) {
						throw new JodbIOException(e);
					}
				}else{
					activeObject = null;
				}
			}
			if(activeObject==null || !(activeObject  instanceof String || activeObject instanceof Enum || PrimitiveJavaTypesUtil.isPrimitiveWrapper(activeObject.getClass()))){
				return activeObject;
			}
			SortDataCache sortDataCache = context.getSortDataCache();
			if(sortDataCache!= null){
				sortDataCache.addSortValue(_sortingNodeId,activeObject);
			}
			return null;
		}

		/**
		 * The fields iterator is rewound after each member so the next member, and later the
		 * descendant scan, read the record from its first field.
		 */
		@Override
		void evaluatePersistentCopy(ClassDescriptor classDescriptor, ObjectDataContainer dataContainer, FieldRecord primitiveRecord, JODBOperationContext context)
				throws IOException {
			int totalConstraints = _constraints.size();
			for (int i = 0; i < totalConstraints; i++) {
				_constraints.elementAt(i).evaluatePersistentCopy(classDescriptor, dataContainer, primitiveRecord, context);
				if (dataContainer != null && i < totalConstraints) {
					FieldsIterator fieldsIterator = dataContainer.getActiveFieldsIterator();
					if(fieldsIterator!=null){
						fieldsIterator.reset();						
					}
				}
			}
			if (JODBConfig.useCacheOnSortOperations()) {
				processSortValuesCache(dataContainer, primitiveRecord, context);
			}

		}

		@Override
		void updateSession(JODBSession session) {
			int totalConstraints = _constraints.size();
			for (int i = 0; i < totalConstraints; i++) {
				_constraints.elementAt(i).updateSession(session);
			}
		}

		/**
		 * Record path: a primitive is decoded into its wrapper, and a String reference is loaded
		 * at activation depth 1. Container path: the object is loaded only if its stored class is
		 * String or an enum, else nothing is cached.
		 */
		private void processSortValuesCache(ObjectDataContainer dataContainer, FieldRecord primitiveRecord, JODBOperationContext context) throws  IOException {
			if(_sortingNodeId == -1){
				return;
			}
			Class persistentObjectClass;
			if(primitiveRecord!=null){
				SortDataCache sortDataCache = context.getSortDataCache();
				if(primitiveRecord._category == FIELD_CATEGORIES.PRIMITIVE){
					if (sortDataCache != null) {
						PRIMITIVES_ENUMERATION fieldTypeEnum = PrimitiveJavaTypesUtil.getEnumeratedType(primitiveRecord._fieldTypeID,context.getBase());
						sortDataCache.addSortValue(_sortingNodeId,PrimitiveJavaTypesUtil.getAsWrappedPrimitive(fieldTypeEnum, primitiveRecord._primitiveRawDataBuffer));
					}
				}else{//object 
					//only valid class is string
					if(primitiveRecord._fieldTypeName.equals(String.class.getName())){
						Object value = TransactionUtils.launchObject(context.getSession(), primitiveRecord._objectOffset, null,1);
						sortDataCache.addSortValue(_sortingNodeId, value);
					}
				}
				return;
			}else if(dataContainer!=null){
				try {
					persistentObjectClass = context.getSession().resolveClassForID(dataContainer.getOriginalClassType());
				} catch (ClassNotFoundException e) {
					throw new JodbIOException(e);
				}
				if(persistentObjectClass==String.class || Enum.class.isAssignableFrom(persistentObjectClass)){
					SortDataCache sortDataCache = context.getSortDataCache();
					if(sortDataCache!= null){
						// Loads the stored object by offset at depth 1 to obtain the comparable
						// value.
						Object value = TransactionUtils.launchObject(context.getSession(), dataContainer.getOffset(), null,1);
						if(value==null || !(value instanceof String || value instanceof Enum)){
							System.err.println(" Warning internal state mismatch");
						}else{
							sortDataCache.addSortValue(_sortingNodeId,value);
						}
					}
				}
			}
		}

		public void orderAscending() {
			_sortingType =QUERY_SORTING_TYPE.ASCENDING;
			setSortConstraintIndex();
		}

		public void orderDescending() {
			_sortingType =QUERY_SORTING_TYPE.DESCENDING;
			setSortConstraintIndex();
			
		}

		/**
		 * The id is assigned on the first ordering call only, from the master node's counter.
		 */
		private void setSortConstraintIndex(){
			if(_sortingNodeId==-1){
				_sortingNodeId = _masterNode.getNextMasterNodeSortCounter();
			}			
		}

	}
	
	/**
	 * Joins two constraints with three-valued AND or OR. OR: ACCEPTED with REJECTED gives
	 * ACCEPTED, UNKNOWN with REJECTED gives UNKNOWN. AND: any REJECTED rejects, ACCEPTED with
	 * UNKNOWN gives UNKNOWN. Links are held only in their ends' _links lists, not in a node's
	 * constraint list, so the evaluation loops here do not call them.
	 */
	private static class ConstraintLink extends ConstraintBase {
		private static final long serialVersionUID = 1L;
		private boolean _linkTypeIsOr;
		private ConstraintBase _constraint1;
		private ConstraintBase _constraint2;
		public ConstraintLink(boolean linkTypeIsOr, ConstraintBase constraint1, ConstraintBase constraint2) {
			super();
			_linkTypeIsOr = linkTypeIsOr;
			_constraint1 = constraint1;
			_constraint2 = constraint2;
		}
		public CONSTRAINT_EVALUATION_STATUS getCumulativeStatus(){
			// Ends are read with getStatus, so links hanging on either end are not folded in here.
			CONSTRAINT_EVALUATION_STATUS status1 = _constraint1.getStatus();
			CONSTRAINT_EVALUATION_STATUS status2 = _constraint2.getStatus();
			if(_linkTypeIsOr){
				if(status1==CONSTRAINT_EVALUATION_STATUS.ACCEPTED || status2==CONSTRAINT_EVALUATION_STATUS.ACCEPTED){
					return CONSTRAINT_EVALUATION_STATUS.ACCEPTED;
				}
				if(status1==CONSTRAINT_EVALUATION_STATUS.UNKNOWN || status2==CONSTRAINT_EVALUATION_STATUS.UNKNOWN){
					return CONSTRAINT_EVALUATION_STATUS.UNKNOWN;
				}
				return CONSTRAINT_EVALUATION_STATUS.REJECTED;
			}else{//AND
				if(status1==CONSTRAINT_EVALUATION_STATUS.REJECTED || status2==CONSTRAINT_EVALUATION_STATUS.REJECTED){
					return CONSTRAINT_EVALUATION_STATUS.REJECTED;
				}
				if(status1==CONSTRAINT_EVALUATION_STATUS.UNKNOWN || status2==CONSTRAINT_EVALUATION_STATUS.UNKNOWN){
					return CONSTRAINT_EVALUATION_STATUS.UNKNOWN;
				}
				return CONSTRAINT_EVALUATION_STATUS.ACCEPTED;
			}
		}
		@Override
		public Constraint contains() {
			return this;
		}
		@Override
		public Constraint equal() {
			return this;
		}
		@Override
		public Object getObject() {
			return null;
		}
		@Override
		public Constraint greater() {
			return this;
		}
		@Override
		public Constraint identity() {
			return this;
		}
		@Override
		public Constraint like() {
			return this;
		}
		@Override
		public Constraint not() {
			return this;
		}
		@Override
		public Constraint smaller() {
			return this;
		}
		@Override
		void evaluateActiveObject(Object activeObject,Field field, JODBOperationContext context) {
			throw new RuntimeException("Not Implemented");
		}
		@Override
		void evaluatePersistentCopy(ClassDescriptor classDescriptor, ObjectDataContainer dataContainer, FieldRecord record, JODBOperationContext context) {
			throw new RuntimeException("Not Implemented");

		}
		
	}
	
	/**
	 * Matches a candidate against a nested query tree built from an example object, then maps the
	 * nested result by the operator.
	 */
	private class QueryByExample extends ValueComparisonConstraint{

		private static final long serialVersionUID = 1L;
		private QueryNode _queryNode;
		/**
		 * Stored id of the example when the session holds it as an active object, -1 otherwise,
		 * used by identity().
		 */
		private long _exampleId;
		public QueryByExample(Object constraintOrigin,Collection defaultIgnoreValues,JODBSession session) {
			// The origin stays null here; the example is represented by the nested node.
			super(null);
			_queryNode = new QueryNode(constraintOrigin, defaultIgnoreValues, session, _masterNode); 
			PersistentObjectHandle handle = session.getHandleForActiveObject(constraintOrigin);
			_exampleId = handle != null ? handle.getObjectEntryOffset() : -1;
		}


		@Override
		void evaluateActiveObject(Object activeObject,Field field, JODBOperationContext context) throws IOException {
			_queryNode.analize(activeObject,field, context);
			PersistentObjectHandle handle = null;
			if (_type == CONSTRAINT_TYPE.IDENTITY) {
				try {
					handle = context.getSession().getHandleForActiveObject(field != null && activeObject != null ? field.get(activeObject) : activeObject);
				} catch (Exception e) {
					throw new JodbIOException(e);// should not happen
				}
			}
			processEvaluationResult(handle != null ? handle.getObjectEntryOffset() : 0);
		}
		@Override
		void evaluatePersistentCopy(ClassDescriptor classDescriptor, ObjectDataContainer dataContainer, FieldRecord record, JODBOperationContext context) throws IOException {
			if (dataContainer != null) {
				_queryNode.analize(classDescriptor, dataContainer, context);
			}
			processEvaluationResult(dataContainer != null ? dataContainer.getOffset() : 0);
		}
		/**
		 * The nested query's result is passed through for equal() and like(). For not() it is
		 * inverted, so UNKNOWN also counts as ACCEPTED. identity() accepts only the candidate whose
		 * id (0 for null) is the stored example's. Any other type leaves the constraint UNKNOWN.
		 */
		private void processEvaluationResult(long candidateId) {
			CONSTRAINT_EVALUATION_STATUS status = _queryNode.getCumulativeStatus();
			switch(_type){
			case EQUAL:
			case LIKE:
				this.setStatus(status);
				return;
			case IDENTITY:
				this.setStatus(candidateId == _exampleId ? CONSTRAINT_EVALUATION_STATUS.ACCEPTED : CONSTRAINT_EVALUATION_STATUS.REJECTED);
				return;
			case NOT:{
				//reversed condition
				if(status==CONSTRAINT_EVALUATION_STATUS.ACCEPTED){
					this.setStatus(CONSTRAINT_EVALUATION_STATUS.REJECTED);
				}else{
					this.setStatus(CONSTRAINT_EVALUATION_STATUS.ACCEPTED);
				}
				return;
			}	
			}
			this.setStatus(CONSTRAINT_EVALUATION_STATUS.UNKNOWN);
		}
		
		/**
		 * The nested tree must be cleared too, or the previous candidate's nested statuses would
		 * decide the next one.
		 */
		@Override
		public void resetStatus() {
			super.resetStatus();
			_queryNode.resetStateOfConstraints();
		}
		@Override
		void updateSession(JODBSession session) {
			_queryNode.setSession(session);
		}
		
	}
	/**
	 * Compares a candidate value with the stored origin through the origin class's processor from
	 * the plugin registry.
	 */
	private static class ValueComparisonConstraint extends ConstraintBase {
		private static final long serialVersionUID = 1L;
		private Object _constraintOrigin;
		/**
		 * Cache of the processor-translated origin used by the stored-record comparisons; held
		 * weakly so it may be dropped and rebuilt.
		 */
		private transient WeakReference<Object> _translatedOrigin = new WeakReference<Object>(null);
		CONSTRAINT_TYPE _type=CONSTRAINT_TYPE.EQUAL;
		public ValueComparisonConstraint(Object constraintOrigin) {
			super();
			_constraintOrigin = constraintOrigin;
		}
		@Override
		public Constraint contains() {
			_type=CONSTRAINT_TYPE.CONTAINS;
			return this;
		}
		@Override
		public Constraint equal() {
			_type=CONSTRAINT_TYPE.EQUAL;
			return this;
		}
		@Override
		public Object getObject() {
			return _constraintOrigin;
		}
		@Override
		public Constraint greater() {
			_type=CONSTRAINT_TYPE.GREATER;
			return this;
		}
		@Override
		public Constraint identity() {
			_type=CONSTRAINT_TYPE.IDENTITY;
			return this;
		}
		@Override
		public Constraint like() {
			_type=CONSTRAINT_TYPE.LIKE;
			return this;
		}
		@Override
		public Constraint not() {
			_type=CONSTRAINT_TYPE.NOT;
			return this;
		}
		@Override
		public Constraint smaller() {
			_type=CONSTRAINT_TYPE.SMALLER;
			return this;
		}
		/**
		 * Translates the origin with its class processor and caches the result.
		 */
		Object getTranslatedOrigin() throws IOException{
			Object result=null;
			// The weak reference is transient, so it is null after deserialization, and it may
			// also have been cleared. Either way the translation is redone.
			if(_translatedOrigin!=null){
				result = _translatedOrigin.get();
			}
			if(result==null){
				Class originClass = this.getObject().getClass();
				IClassProcessor classProcessor = JODBPluginRegistry.getInstance().getClassProcessor(originClass);
				result = classProcessor.translate(getObject());
				_translatedOrigin = new WeakReference<Object>(result);				
			}
			return result;
		}
		/**
		 * A primitive field is compared in place with the origin, and a non-wrapper origin gives
		 * UNKNOWN, which rejects. Other values must have exactly the origin's class: an Integer
		 * origin against a Long value rejects. A null value sets no status, so it stays UNKNOWN.
		 */
		@Override
		void evaluateActiveObject(Object activeObject, Field field, JODBOperationContext context) throws IOException {
			
			Class originClass = this.getObject().getClass();
			if (field != null && field.getType().isPrimitive()) {
				COMPARE_RESULT compareResult;
				if (!PrimitiveJavaTypesUtil.isPrimitiveWrapper(originClass)) {
					compareResult = COMPARE_RESULT.UNKNOWN;
				} else {
					compareResult = PrimitiveJavaTypesUtil.compare(_constraintOrigin, field, activeObject);
				}
				processCompareResult(compareResult);
			} else {
				if (field != null && activeObject != null) {
					try {
						activeObject = field.get(activeObject);
					} catch (Exception e) {
						e.printStackTrace();// should not happen
						throw new JodbIOException(e);
					}
				}
				if (activeObject != null) {
					if(originClass!=activeObject.getClass()){
						processCompareResult(COMPARE_RESULT.UNKNOWN);
						return;
					}
					IClassProcessor processor = JODBPluginRegistry.getInstance().getClassProcessor(originClass);
					COMPARE_RESULT compareResult = processor.compare(getObject(), activeObject,context,null);
					// For contains() on strings a substring test replaces the comparison: origin
					// ell in hello gives EQUAL and is accepted, otherwise SMALLER, which
					// contains() rejects.
					if (_type == CONSTRAINT_TYPE.CONTAINS && activeObject instanceof String) {
						compareResult = ((String) activeObject).contains((String) getObject()) ? COMPARE_RESULT.EQUAL : COMPARE_RESULT.SMALLER;
					}
					processCompareResult(compareResult);
				}
			}
		}
		void processCompareResult(COMPARE_RESULT compareResult)	throws JodbIOException {
			CONSTRAINT_EVALUATION_STATUS status = getStatusForCompareResult(compareResult,_type);
			this.setStatus(status);
		}


		/**
		 * UNKNOWN always rejects, even under not(). greater() accepts only a SMALLER result and
		 * smaller() only GREATER, as the origin is passed to the processor first.
		 */
		private CONSTRAINT_EVALUATION_STATUS getStatusForCompareResult(COMPARE_RESULT compareResult,CONSTRAINT_TYPE type) throws JodbIOException {
			if(compareResult==COMPARE_RESULT.UNKNOWN){
				return CONSTRAINT_EVALUATION_STATUS.REJECTED;
			}
			switch(type){
			case CONTAINS:
			case EQUAL:
			case LIKE: 
			case IDENTITY:
				if(compareResult==COMPARE_RESULT.EQUAL)return CONSTRAINT_EVALUATION_STATUS.ACCEPTED;
				return CONSTRAINT_EVALUATION_STATUS.REJECTED;
			case NOT:
				if(compareResult==COMPARE_RESULT.EQUAL)return CONSTRAINT_EVALUATION_STATUS.REJECTED;
				return CONSTRAINT_EVALUATION_STATUS.ACCEPTED;
			case GREATER:
				if(compareResult==COMPARE_RESULT.SMALLER)return CONSTRAINT_EVALUATION_STATUS.ACCEPTED;
				return CONSTRAINT_EVALUATION_STATUS.REJECTED;
			case SMALLER:
				if(compareResult==COMPARE_RESULT.GREATER)return CONSTRAINT_EVALUATION_STATUS.ACCEPTED;
				return CONSTRAINT_EVALUATION_STATUS.REJECTED;
			default: throw new JodbIOException();
			}
		}
		
		/**
		 * Primitive records are compared from their raw buffer; containers must resolve to exactly
		 * the origin class. EQUAL and NOT test equality on the translated origin, CONTAINS
		 * rebuilds the instance and reuses the live path, other types use the processor's compare.
		 */
		@Override
		void evaluatePersistentCopy(ClassDescriptor classDescriptor, ObjectDataContainer dataContainer, FieldRecord record, JODBOperationContext context) throws IOException {
			// A record names the enum of a constant that has a body, not the constant's subclass.
			Class originClass = getObject() instanceof Enum ? ((Enum) getObject()).getDeclaringClass() : getObject().getClass();
			if (record != null && record._category == FIELD_CATEGORIES.PRIMITIVE) {
				COMPARE_RESULT compareResult;
				if (!PrimitiveJavaTypesUtil.isPrimitiveWrapper(originClass)) {
					compareResult = COMPARE_RESULT.UNKNOWN;
				} else {
					PRIMITIVES_ENUMERATION fieldTypeEnum = PrimitiveJavaTypesUtil.getEnumeratedType(record._fieldTypeID, context.getBase());
					compareResult = PrimitiveJavaTypesUtil.compare(_constraintOrigin, record, fieldTypeEnum);
				}
				processCompareResult(compareResult);
			} else if (dataContainer != null) {
				Class persistentObjectClass;
				try {
					persistentObjectClass = context.getSession().resolveClassForID(dataContainer.getOriginalClassType());
				} catch (ClassNotFoundException e) {
					throw new JodbIOException(e);
				}
				if(originClass!=persistentObjectClass){
					processCompareResult(COMPARE_RESULT.UNKNOWN);
					return;
				}
				IClassProcessor processor = JODBPluginRegistry.getInstance().getClassProcessor(originClass);
				// Special cases treat equal and not separately
				if (_type == CONSTRAINT_TYPE.EQUAL || _type == CONSTRAINT_TYPE.NOT) {
					boolean equal = processor.equals(getTranslatedOrigin(), dataContainer, context,null);
					processCompareResult(equal ? COMPARE_RESULT.EQUAL : COMPARE_RESULT.SMALLER);					
				} else if (_type == CONSTRAINT_TYPE.CONTAINS) {
					evaluateActiveObject(processor.composeInstance(originClass, dataContainer, context.getSession()), null, context);
				} else {
					COMPARE_RESULT compareResult = processor.compare(getTranslatedOrigin(), dataContainer, context,null,originClass);
					processCompareResult(compareResult);
				}
			}
		}
		
	}
	/**
	 * If the field's declared type is assignable from the constraint class, the value is accepted
	 * without reading it. The stored-copy path checks the class name against the descriptor's type
	 * hierarchy, and a null descriptor means not an instance, as does an array record, which names
	 * its element class. greater() and smaller() always reject.
	 */
	private static class TypeConstraint extends ValueComparisonConstraint{
		private static final long serialVersionUID = 1L;
		/**
		 * Cached class type id of the constraint class, -1 until getConstraintClassTypeID fills
		 * it; cleared on every resetStatus.
		 */
		int _constraintClassTypeID = -1;
		public TypeConstraint(Class constraintOrigin) {
			super(constraintOrigin);
		}

		@Override
		void evaluateActiveObject(Object activeObject, Field field, JODBOperationContext context) throws IOException {
			Class constaintClass = (Class) getObject();
			boolean isInstanceOf = false;
			if (field != null) {
				isInstanceOf = field.getType().isAssignableFrom(constaintClass);
				if(!isInstanceOf){
					if(activeObject!=null){
						try {
							activeObject = field.get(activeObject);
						} catch (Exception e) {
							e.printStackTrace();// should not happen
							throw new JodbIOException(e);
						}
					}
				}
			}
			if(!isInstanceOf){
				if(activeObject==null){
					this.setStatus(CONSTRAINT_EVALUATION_STATUS.REJECTED);
					return;
				}
				isInstanceOf = constaintClass.isInstance(activeObject);
			}
			this.setStatus(evaluateObject(isInstanceOf,_type));
		}


		@Override
		public void resetStatus() {
			super.resetStatus();
			_constraintClassTypeID = -1;
		}
		/**
		 * Maps the instance test by operator; not() accepts non-instances and any other operator
		 * outside the listed ones throws.
		 */
		private CONSTRAINT_EVALUATION_STATUS evaluateObject(boolean isInstanceOfConstraint, CONSTRAINT_TYPE type)	throws JodbIOException {
			switch(type){
			case EQUAL:
			case LIKE: 
			case IDENTITY:
				if(isInstanceOfConstraint)return CONSTRAINT_EVALUATION_STATUS.ACCEPTED;
				return CONSTRAINT_EVALUATION_STATUS.REJECTED;
			case NOT:
				if(!isInstanceOfConstraint)return CONSTRAINT_EVALUATION_STATUS.ACCEPTED;
				return CONSTRAINT_EVALUATION_STATUS.REJECTED;
			case GREATER:
			case SMALLER:
				return CONSTRAINT_EVALUATION_STATUS.REJECTED;
			default: throw new JodbIOException();
			}
		}

		@Override
		void evaluatePersistentCopy(ClassDescriptor classDescriptor, ObjectDataContainer dataContainer, FieldRecord record, JODBOperationContext context) throws JodbIOException {
			this.setStatus(evaluatePersistentCopyForType(_type, classDescriptor, dataContainer, record, context.getSession()));
		}


		/**
		 * The class name is looked up in the descriptor's list of type names, so a stored subclass
		 * of the constraint class is an instance.
		 */
		CONSTRAINT_EVALUATION_STATUS evaluatePersistentCopyForType(CONSTRAINT_TYPE type,
				ClassDescriptor classDescriptor, ObjectDataContainer dataContainer, FieldRecord record, JODBSession session)
				throws JodbIOException {
			boolean isInstanceOf;
			if(classDescriptor==null || (dataContainer!=null && dataContainer.isArray() && !dataContainer.isTranslated())){
				isInstanceOf =false;
			}else{
				String[] hierarchy = classDescriptor.getTypes();
				String className = ((Class)getObject()).getName();
				if(ArrayUtils.indexOf(hierarchy, className ) ==-1){
					isInstanceOf =false;
				}else{
					isInstanceOf =true;
				}
			}
			return evaluateObject(isInstanceOf,type);
		}

		
		/**
		 * Looks up the type id through the base on first use and caches it until the next reset.
		 */
		public int getConstraintClassTypeID(JODBSession session) throws JodbIOException {
			int result = _constraintClassTypeID;
			if (result == -1) {
				result = session.getBase().getClassTypeSubstitutionID(((Class) getObject()).getName());
				_constraintClassTypeID = result;
			}
			return result;
		}

	}
	
	/**
	 * Each thread reuses one candidate object (transient, rebuilt in readResolve). An include answer
	 * is treated as EQUAL and any other answer as SMALLER, then mapped by the constraint type.
	 */
	private static class EvaluationCallbackConstraint extends ValueComparisonConstraint{
		private transient ThreadLocal<CandidateImpl> _candidateImpl;
		public EvaluationCallbackConstraint(Evaluation constraintOrigin) {
			super(constraintOrigin);
			initCandidate();
		}
		private void initCandidate(){
			_candidateImpl = new ThreadLocal<CandidateImpl>(){
				protected CandidateImpl initialValue() {
					return new CandidateImpl();
				};			
			};
		}
		/**
		 * Rebuilds the transient per-thread candidate, then the base restores the status holder.
		 */
		public Object readResolve() throws ObjectStreamException{
			initCandidate();
			return super.readResolve();
		}

		@Override
		void evaluateActiveObject(Object activeObject, Field field,JODBOperationContext context) throws IOException {
			if (field != null && activeObject != null) {
				try {
					activeObject = field.get(activeObject);
				} catch (Exception e) {
					throw new JodbIOException(e);// should not happen
				}
			}
			if (activeObject != null) {
				Evaluation evaluation = (Evaluation) getObject();
				CandidateImpl candidateImpl = _candidateImpl.get();
				candidateImpl.init(activeObject);
				evaluation.evaluate(candidateImpl);
				if(candidateImpl.isInclude()){
					processCompareResult(COMPARE_RESULT.EQUAL);
				}else{
					processCompareResult(COMPARE_RESULT.SMALLER);
				}
				
			}
		}

		@Override
		void evaluatePersistentCopy(ClassDescriptor classDescriptor, ObjectDataContainer dataContainer, FieldRecord record,JODBOperationContext context) throws IOException {
			if (record != null && record._category == FIELD_CATEGORIES.PRIMITIVE) {
				PRIMITIVES_ENUMERATION fieldTypeEnum = PrimitiveJavaTypesUtil.getEnumeratedType(record._fieldTypeID, context.getBase());
				Object obj = PrimitiveJavaTypesUtil.getAsWrappedPrimitive(fieldTypeEnum, record._primitiveRawDataBuffer);
				evaluateActiveObject(obj, null, context);

			} else if (dataContainer != null) {
				Evaluation evaluation = (Evaluation)getObject();
				int activationDepth = evaluation.getActivationDepth() >=0?evaluation.getActivationDepth():JODBConfig.getDefaultActivationDepth();
				Object obj  =  context.getSession().getObjectForOffset(dataContainer.getOffset(), activationDepth);
				evaluateActiveObject(obj,null, context);				
			}
		}

		
	}

	/**
	 * Accepts whenever evaluation reaches its node, so a node that was never reached keeps UNKNOWN
	 * and its parent cannot become ACCEPTED. It rejects every modifier call by throwing.
	 */
	private static class ExistanceConstraint extends ConstraintBase{

		private static final long serialVersionUID = 1L;
	
		@Override
		void evaluateActiveObject(Object activeObject,Field field, JODBOperationContext context) throws IOException {
			this.setStatus(CONSTRAINT_EVALUATION_STATUS.ACCEPTED);
			
		}

		@Override
		void evaluatePersistentCopy(ClassDescriptor classDescriptor, ObjectDataContainer dataContainer, FieldRecord primitiveRecord, JODBOperationContext context) throws IOException {
			this.setStatus(CONSTRAINT_EVALUATION_STATUS.ACCEPTED);
		}


		@Override
		public Constraint contains() {
			throw new RuntimeException("Not Implemented");
		}

		@Override
		public Constraint equal() {
			throw new RuntimeException("Not Implemented");
		}

		@Override
		public Object getObject() {
			throw new RuntimeException("Not Implemented");
		}

		@Override
		public Constraint greater() {
			throw new RuntimeException("Not Implemented");
		}

		@Override
		public Constraint identity() {
			throw new RuntimeException("Not Implemented");
		}

		@Override
		public Constraint like() {
			throw new RuntimeException("Not Implemented");
		}

		@Override
		public Constraint not() {
			throw new RuntimeException("Not Implemented");
		}

		@Override
		public Constraint smaller() {
			throw new RuntimeException("Not Implemented");
		}
	
	}

	/**
	 * Base of all constraints: the status is kept per thread, starting UNKNOWN, and _links holds
	 * the and/or links this constraint takes part in.
	 */
	private static abstract class ConstraintBase implements Constraint,Serializable{
		private transient ThreadLocal<CONSTRAINT_EVALUATION_STATUS> _status;
		private Vector<ConstraintBase> _links = new Vector<ConstraintBase>(2);

		public ConstraintBase() {
			initStatus();
		}

		void updateSession(JODBSession session) {
			
		}
		private void initStatus(){
			_status  = new ThreadLocal<CONSTRAINT_EVALUATION_STATUS>(){
				protected CONSTRAINT_EVALUATION_STATUS initialValue() {
					return CONSTRAINT_EVALUATION_STATUS.UNKNOWN;
				};
			};
		}
		public void resetStatus() {
			_status.set(CONSTRAINT_EVALUATION_STATUS.UNKNOWN);
		}
		public Object readResolve() throws ObjectStreamException{
			initStatus();
			return this;
		}
		public void setStatus(CONSTRAINT_EVALUATION_STATUS newStatus) {
			_status.set(newStatus);
		}

		/**
		 * The link is recorded on both ends, so from now on each end's cumulative status is
		 * decided by the link.
		 */
		@Override
		public Constraint and(Constraint with) {
			ConstraintBase withImpl = (ConstraintBase) with;
			ConstraintLink link = new ConstraintLink(false, this, withImpl);
			_links.add(link);
			withImpl._links.add(link);
			return link;
		}

		public CONSTRAINT_EVALUATION_STATUS getStatus() {
			return _status.get();
		}
		/**
		 * Without links the own status is returned. With links the own status is ignored: any link
		 * REJECTED rejects and all links ACCEPTED accepts, so a REJECTED constraint OR-linked to
		 * an ACCEPTED one reports ACCEPTED.
		 */
		public CONSTRAINT_EVALUATION_STATUS getCumulativeStatus(){
				synchronized (_links) {
					if (_links.size() == 0) {
						return _status.get();
					} else {
						int acceptedCount = 0;
						for (int i = 0; i < _links.size(); i++) {
							CONSTRAINT_EVALUATION_STATUS status = _links.elementAt(i).getCumulativeStatus();
							switch (status) {
							case REJECTED:
								return CONSTRAINT_EVALUATION_STATUS.REJECTED;
							case ACCEPTED:
								acceptedCount++;
							}
						}
						if (acceptedCount == _links.size()) {
							return CONSTRAINT_EVALUATION_STATUS.ACCEPTED;
						} else {
							return CONSTRAINT_EVALUATION_STATUS.UNKNOWN;
						}
					}
				}
		}
		abstract void evaluatePersistentCopy(ClassDescriptor classDescriptor, ObjectDataContainer dataContainer, FieldRecord primitiveRecord, JODBOperationContext context)
				throws IOException;

		abstract void evaluateActiveObject(Object activeObject,Field field, JODBOperationContext context) throws IOException;
		/**
		 * Same as and() but the link accepts when either end is ACCEPTED.
		 */
		@Override
		public Constraint or(Constraint with) {
			ConstraintBase withImpl = (ConstraintBase) with;
			ConstraintLink link = new ConstraintLink(true, this, withImpl);
			_links.add(link);
			withImpl._links.add(link);
			return link;
		}

	}
}
