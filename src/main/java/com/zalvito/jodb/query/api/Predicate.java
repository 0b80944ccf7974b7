package com.zalvito.jodb.query.api;

/**
 * A native query: match decides whether a stored object of type T is in the result. A predicate
 * is a (possibly anonymous) subclass with a typed match; a lambda would have none.
 */
public abstract class Predicate<T>
{
    public abstract boolean match(T candidate);
}
