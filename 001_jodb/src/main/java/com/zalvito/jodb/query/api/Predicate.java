package com.zalvito.jodb.query.api;

/**
 * A native query: match decides whether a stored object of type T is in the result. A class, not
 * an interface, so a predicate is a (possibly anonymous) subclass with a typed match, never a lambda.
 */
public abstract class Predicate<T>
{
    public abstract boolean match(T candidate);
}
