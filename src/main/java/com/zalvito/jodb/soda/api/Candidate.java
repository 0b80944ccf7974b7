/*
 * Query evaluation callback that wraps one candidate object and lets an evaluation accept or
 * reject it through include.
 */
package com.zalvito.jodb.soda.api;

public interface Candidate
{
    void include(boolean include);
    Object getObject();
}
