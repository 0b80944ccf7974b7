/*
 * Orders query result ids by sort values fetched once per id up front, so the sort compares arrays
 * in memory instead of reading records during comparisons.
 */
package com.zalvito.jodb.core.query;

import com.zalvito.jodb.core.query.SortDataCache.SortNodeRecord;

import java.io.IOException;

public class QueryUtils
{
    /**
     * Sorts the ids in place by their sort values, node by node in the nodes' order, each
     * ascending or descending; a missing value comes before any other.
     */
    public static void quickQuerySort(long[] items, SortingDataProvider sortingDataProvider, SortNodeRecord[] sortNodes) throws IOException
    {
        // values[i] stays paired with items[i]; each swap below moves both.
        Object[][] values = new Object[items.length][];
        for(int i = 0; i < items.length; i++)
            values[i] = sortingDataProvider.getSortValues(items[i]);
        quickSort(items, values, sortNodes, 0, items.length - 1);
    }

    private static void quickSort(long[] items, Object[][] values, SortNodeRecord[] sortNodes, int low, int high)
    {
        while(low < high)
        {
            // Partitions around the middle element's values; the left part is sorted by recursion
            // and the right part by the next pass of the loop.
            Object[] pivot = values[(low + high) >>> 1];
            int i = low;
            int j = high;
            while(i <= j)
            {
                while(compare(values[i], pivot, sortNodes) < 0)
                    i++;
                while(compare(values[j], pivot, sortNodes) > 0)
                    j--;
                if(i <= j)
                {
                    long item = items[i];
                    items[i] = items[j];
                    items[j] = item;
                    Object[] value = values[i];
                    values[i] = values[j];
                    values[j] = value;
                    i++;
                    j--;
                }
            }
            // After partitioning, indices up to j compare no greater than the pivot and indices
            // from i no smaller, so the two ranges can be sorted apart.
            quickSort(items, values, sortNodes, low, j);
            low = i;
        }
    }

    private static int compare(Object[] values1, Object[] values2, SortNodeRecord[] sortNodes)
    {
        for(int i = 0; i < sortNodes.length; i++)
        {
            Comparable value1 = (Comparable) values1[i];
            Comparable value2 = (Comparable) values2[i];
            // Nodes are compared in order and the first non-zero result decides; null ranks below
            // a value before the direction is applied. Example: null against 3 gives -1 on an
            // ascending node and 1 on a descending one.
            int result = value1 == value2 ? 0 : value1 == null ? -1 : value2 == null ? 1 : value1.compareTo(value2);
            if(result != 0)
                return sortNodes[i]._orderAscending ? result : -result;
        }
        return 0;
    }
}
