/*
 * Runs a native query in one pass over the stored objects of the predicate's subject type. An
 * NQLoader registered for the predicate says whether the predicate, and the comparator, can run
 * rewritten. Each candidate id becomes a subject, either a fresh instance of the loader's subject
 * class that reads fields through an NQueryDataObjectProxy or the activated stored object, and is
 * kept when the predicate matches. Matching ids and subjects sit in parallel lists, are ordered by
 * the comparator when one is given, and come back as a SimpleArrayQueryList.
 */
package com.zalvito.jodb.core.query;

import com.zalvito.jodb.core.JODBConfig;
import com.zalvito.jodb.core.JodbIOException;
import com.zalvito.jodb.core.io.JODBOperationContext;
import com.zalvito.jodb.core.transaction.JODBSession;
import com.zalvito.jodb.query.api.Predicate;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Runs native queries. An eligible predicate (NQLoader) is run, rewritten, on instances of the
 * rewritten subject class whose fields are read from the stored records; any other is run on the
 * stored objects of its subject type, activated.
 */
public class NQExecutor
{
    /**
     * The executor keeps no state of its own, so one shared instance serves every session.
     */
    private static final NQExecutor _instance = new NQExecutor();

    public static NQExecutor getInstance()
    {
        return _instance;
    }

    /**
     * A fresh loader is built on each call and execute registers its own, so nothing is carried
     * over between them; true only when both parts can be rewritten.
     */
    public boolean isOptimizedQuery(JODBSession session, Predicate predicate, Comparator comparator) throws IOException
    {
        NQLoader loader = register(session, predicate, comparator);
        return loader.isPredicateOptimized() && loader.isComparatorOptimized();
    }

    private NQLoader register(JODBSession session, Predicate predicate, Comparator comparator) throws IOException
    {
        NQLoader loader = new NQLoader();
        // The context carries only the session; every other argument is null.
        loader.registerPredicate(new JODBOperationContext(session, null, null, null, null), predicate, comparator);
        return loader;
    }

    public JODBQueryList execute(JODBSession session, Predicate predicate, Comparator comparator) throws IOException
    {
        NQLoader loader = register(session, predicate, comparator);
        QueryNode subjectQuery = new QueryNode("", session, null);
        // For a predicate without a typed match this constrains to Object, so every stored object
        // becomes a candidate.
        subjectQuery.constrain(getSubjectClass(predicate));
        long[] candidates = subjectQuery.runQuery().getAllObjectIds();
        final ArrayList<Long> ids = new ArrayList<Long>();
        final ArrayList<Object> subjects = new ArrayList<Object>();
        boolean optimized = loader.isPredicateOptimized();
        // When optimized, the predicate's field values are copied into an instance of the loader's
        // rewritten predicate class, so its match works on rewritten subjects.
        Predicate runPredicate = optimized ? (Predicate) copyInstance(loader, predicate) : predicate;
        Class subjectClass = optimized ? loadClass(loader, loader.getPredicateSubjectClass().getName()) : null;
        Field proxyField = optimized ? loader.getSyntheticProxyField() : null;
        for(int i = 0; i < candidates.length; i++)
        {
            Object subject;
            try
            {
                if(optimized)
                {
                    subject = newInstance(subjectClass);
                    // The proxy goes into the synthetic field, so the rewritten subject reads the
                    // record at candidates[i] instead of activating it.
                    proxyField.set(subject, new NQueryDataObjectProxy(session, candidates[i]));
                }
                else
                {
                    subject = session.getObjectForOffset(candidates[i], JODBConfig.getDefaultActivationDepth());
                }
            }
            catch(Exception e)
            {
                throw new JodbIOException(e);
            }
            if(runPredicate.match(subject))
            {
                // ids and subjects grow together, so index k of one always belongs to index k of
                // the other.
                ids.add(candidates[i]);
                subjects.add(subject);
            }
        }
        long[] result = new long[ids.size()];
        if(comparator != null)
        {
            final Comparator order;
            if(optimized && loader.isComparatorOptimized())
            {
                order = (Comparator) copyInstance(loader, comparator);
            }
            else
            {
                order = comparator;
                // A plain comparator needs real objects, so rewritten subjects are swapped for the
                // activated stored objects; when not optimized the subjects already are activated
                // and the loop does nothing.
                for(int i = 0; optimized && i < ids.size(); i++)
                    subjects.set(i, session.getObjectForOffset(ids.get(i), JODBConfig.getDefaultActivationDepth()));
            }
            // Positions are sorted instead of the lists, so ids and subjects stay aligned, and
            // Collections.sort is stable, so subjects the comparator calls equal keep their match
            // order. Example: matched ids 40, 10, 25 sorted to positions 2, 0, 1 give the result
            // 25, 40, 10.
            ArrayList<Integer> positions = new ArrayList<Integer>();
            for(int i = 0; i < ids.size(); i++)
                positions.add(i);
            Collections.sort(positions, new Comparator<Integer>()
            {
                public int compare(Integer position1, Integer position2)
                {
                    return order.compare(subjects.get(position1), subjects.get(position2));
                }
            });
            for(int i = 0; i < result.length; i++)
                result[i] = ids.get(positions.get(i));
        }
        else
        {
            for(int i = 0; i < result.length; i++)
                result[i] = ids.get(i);
        }
        return new SimpleArrayQueryList(result, session);
    }

    /**
     * The parameter type of the predicate's typed match method; Object when it has none.
     */
    private static Class getSubjectClass(Predicate predicate)
    {
        // getMethods includes inherited public methods; the first one-argument match whose
        // parameter is not Object is taken, and a match(Object) overload is passed over.
        Method[] methods = predicate.getClass().getMethods();
        for(int i = 0; i < methods.length; i++)
        {
            Class[] types = methods[i].getParameterTypes();
            if(methods[i].getName().equals("match") && types.length == 1 && types[0] != Object.class)
                return types[0];
        }
        return Object.class;
    }

    private static Class loadClass(NQLoader loader, String name) throws JodbIOException
    {
        try
        {
            return loader.loadClass(name);
        }
        catch(ClassNotFoundException e)
        {
            throw new JodbIOException(e);
        }
    }

    /**
     * An instance of the loader's rewritten class of the object, holding the object's field values.
     */
    private static Object copyInstance(NQLoader loader, Object source) throws JodbIOException
    {
        try
        {
            Object result = newInstance(loadClass(loader, source.getClass().getName()));
            // The source's hierarchy and the loaded class's hierarchy are walked in step, so each
            // level needs fields of the same names; a missing one throws NoSuchFieldException,
            // wrapped in JodbIOException. Static fields belong to the class and are not copied.
            for(Class type = source.getClass(), target = result.getClass(); type != null; type = type.getSuperclass(), target = target.getSuperclass())
            {
                Field[] fields = type.getDeclaredFields();
                for(int i = 0; i < fields.length; i++)
                {
                    if(Modifier.isStatic(fields[i].getModifiers()))
                        continue;
                    fields[i].setAccessible(true);
                    Field targetField = target.getDeclaredField(fields[i].getName());
                    targetField.setAccessible(true);
                    targetField.set(result, fields[i].get(source));
                }
            }
            return result;
        }
        catch(Exception e)
        {
            throw new JodbIOException(e);
        }
    }

    private static Object newInstance(Class type) throws Exception
    {
        // Uses the no-argument constructor or, without one, a constructor that runs none of the
        // class's own.
        return JODBSession.findConstructor(type).newInstance();
    }
}
