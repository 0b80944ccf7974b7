/*
 * Main database interface. Objects are stored with set, removed with delete, and found by sample
 * object, by class or through a SODA Query. commit and rollback end the current transaction, and
 * activate and deactivate take a depth that controls how far an object graph is loaded or
 * released.
 */
package com.zalvito.jodb.soda.api;

import com.zalvito.jodb.core.IllegalClassTypeException;

import java.io.IOException;

public interface ObjectContainer
{
    void
        activate(
            Object obj,
            int depth
        )throws
            IOException;

    boolean
        close() throws IOException;

    void
        commit() throws IOException;

    void
        deactivate(
            Object obj,
            int depth
	);

	void
        delete(Object obj)
	throws
            IOException;


    <T> ObjectSet<T>
        get(Object sample)
            throws
                IOException,
                IllegalClassTypeException;

    Query
        query();

	<Type> ObjectSet<Type>
        query(Class<Type> clazz)
     throws
        IOException, IllegalClassTypeException;

    void
        rollback();

	void
        set(Object obj)
     throws
        IllegalClassTypeException,
        IOException;

	void
        set(
            Object obj,
            int activationDepth
        ) throws IllegalClassTypeException, IOException;

}
