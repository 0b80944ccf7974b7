package com.zalvito.jodb.core.query;

import com.zalvito.jodb.core.io.JODBOperationContext;
import com.zalvito.jodb.query.api.Predicate;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Analyses a native query's bytecode and, when it is eligible, defines rewritten predicate and
 * subject classes whose subject fields are read through an NQueryDataObjectProxy.
 */
public interface INqLoader
{
    void registerPredicate(JODBOperationContext context, Predicate predicate, Comparator comparator) throws IOException;

    Field getSyntheticProxyField() throws IOException;

    Class getPredicateSubjectClass();

    boolean isComparatorOptimized();

    boolean isPredicateOptimized();

    Iterator<Integer> getAccessedPredicateSubjectFields();

    QueryBytecode getTransformedQueryBytecode();
}
