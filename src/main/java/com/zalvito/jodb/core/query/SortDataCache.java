package com.zalvito.jodb.core.query;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The sort instructions of a query (by sort id, the order they were given in) and the sort values
 * of its candidates. The values gathered for the current candidate are kept for it by
 * acceptCandidate; the first value given for a node counts.
 */
public class SortDataCache
{
    public static class SortNodeRecord
    {
        public int _id;
        public String _fullPath;
        public boolean _orderAscending;

        SortNodeRecord(int id, String fullPath, boolean orderAscending)
        {
            _id = id;
            _fullPath = fullPath;
            _orderAscending = orderAscending;
        }
    }

    private final ArrayList<SortNodeRecord> _nodes = new ArrayList<SortNodeRecord>();
    private final HashMap<Long, Object[]> _acceptedValues = new HashMap<Long, Object[]>();
    private SortNodeRecord[] _sortNodes;
    private Object[] _currentValues;
    private long _candidateID = -1;
    private boolean _valuesAccumulation;

    public void addNode(int id, String fullPath, boolean orderAscending)
    {
        _nodes.add(new SortNodeRecord(id, fullPath, orderAscending));
        _sortNodes = null;
    }

    /**
     * The nodes in sort order: by sort id.
     */
    public SortNodeRecord[] getSortNodes()
    {
        if(_sortNodes == null)
        {
            _sortNodes = new SortNodeRecord[_nodes.size()];
            for(int i = 0; i < _sortNodes.length; i++)
            {
                SortNodeRecord node = _nodes.get(i);
                int position = 0;
                for(int j = 0; j < _sortNodes.length; j++)
                {
                    if(_nodes.get(j)._id < node._id)
                        position++;
                }
                _sortNodes[position] = node;
            }
        }
        return _sortNodes;
    }

    public int getSortNodesCacheSize()
    {
        return _nodes.size();
    }

    public void setValuesAccumulationMode()
    {
        _valuesAccumulation = true;
    }

    public void setCandidateID(long candidateID)
    {
        _candidateID = candidateID;
        _currentValues = new Object[_nodes.size()];
    }

    public void addSortValue(int sortNodeId, Object value)
    {
        if(!_valuesAccumulation || _currentValues == null)
            return;
        int index = indexOf(sortNodeId);
        if(index != -1 && _currentValues[index] == null)
            _currentValues[index] = value;
    }

    private int indexOf(int sortNodeId)
    {
        SortNodeRecord[] nodes = getSortNodes();
        for(int i = 0; i < nodes.length; i++)
        {
            if(nodes[i]._id == sortNodeId)
                return i;
        }
        return -1;
    }

    /**
     * True once the current candidate has a value for every sort node.
     */
    public boolean isValuesAccumulationComplete()
    {
        if(_currentValues == null)
            return false;
        for(int i = 0; i < _currentValues.length; i++)
        {
            if(_currentValues[i] == null)
                return false;
        }
        return true;
    }

    public void acceptCandidate()
    {
        if(_currentValues != null)
            _acceptedValues.put(_candidateID, _currentValues.clone());
    }

    /**
     * The values kept for the candidate, in sort node order, or null.
     */
    public Object[] getAcceptedValues(long candidateID)
    {
        return _acceptedValues.get(candidateID);
    }

    /**
     * The values gathered for the current candidate, in sort node order.
     */
    public Object[] getCurrentValues()
    {
        return _currentValues;
    }

    public void clearAll()
    {
        _acceptedValues.clear();
        _currentValues = null;
        _candidateID = -1;
    }
}
