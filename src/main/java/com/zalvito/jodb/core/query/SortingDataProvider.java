package com.zalvito.jodb.core.query;

import com.zalvito.jodb.core.io.JODBOperationContext;

import java.io.IOException;

/**
 * The sort values of a result id: those kept while the query ran, else read again through the
 * query's nodes.
 */
public class SortingDataProvider
{
    private final SortDataCache _sortDataCache;
    private final JODBOperationContext _context;
    private final QueryNode _queryNode;

    public SortingDataProvider(SortDataCache sortDataCache, JODBOperationContext context, QueryNode queryNode)
    {
        _sortDataCache = sortDataCache;
        _context = context;
        _queryNode = queryNode;
    }

    public Object[] getSortValues(long objectID) throws IOException
    {
        Object[] values = _sortDataCache.getAcceptedValues(objectID);
        if(values == null)
        {
            _queryNode.refillSortData(objectID, _sortDataCache, _context);
            values = _sortDataCache.getCurrentValues().clone();
        }
        return values;
    }
}
