/*
 * Query result that is both a List and its own Iterator, with hasNext, next and reset for stepping
 * through it.
 */
package com.zalvito.jodb.soda.api;

import java.util.Iterator;
import java.util.List;

public interface ObjectSet<Clazz>
extends
    List<Clazz>,
    Iterator<Clazz>
{
    boolean hasNext();

    Clazz   next();

    void    reset();
    
    int 	size();
}
