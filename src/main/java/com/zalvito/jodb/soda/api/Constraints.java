/*
 * Constraint group that is itself a Constraint and lists its members through toArray.
 */
package com.zalvito.jodb.soda.api;

public interface Constraints
extends
    Constraint
{
    Constraint[] 	toArray();
}
