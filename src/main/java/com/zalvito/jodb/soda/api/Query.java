/*
 * SODA query node. constrain adds a condition, descend moves into a named field as a sub-query,
 * and the ordering calls return a Query so they can be chained before execute.
 */
package com.zalvito.jodb.soda.api;

import com.zalvito.jodb.core.IllegalClassTypeException;

import java.io.IOException;

public interface Query
{
    Constraint
        constrain(Object constraint);

    Constraints
        constraints();

    ObjectSet
        execute() throws IOException, IllegalClassTypeException;

    Query
        descend(String fieldName);

    Query
        orderAscending();

    Query
        orderDescending();
}
