package com.zalvito.jodb.query.api;

/**
 * A native query: match decides whether a stored object of type T is in the result.
 */
public interface Predicate<T>
{
    boolean match(T candidate);
}
