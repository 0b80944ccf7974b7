/*
 * Query condition whose modifiers and combinators each return a Constraint, so calls can be
 * chained, as in c.greater().not() or c.and(other).
 */
package com.zalvito.jodb.soda.api;

public interface Constraint
{
    public Constraint	and(Constraint constraint);
    public Constraint	or(Constraint constraint);
    public Constraint	equal();
    public Constraint	greater();
    public Constraint	smaller();
    public Constraint	identity();
    public Constraint	like();
    public Constraint	contains();
    public Constraint	not();
    public Object       getObject();
}
