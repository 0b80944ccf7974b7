package com.zalvito.jodb.core.query;

import com.zalvito.jodb.soda.api.Candidate;

/**
 * The object an Evaluation judges; it is included unless the evaluation says otherwise.
 */
public class CandidateImpl implements Candidate
{
    private Object _object;
    private boolean _include;

    public void init(Object object)
    {
        _object = object;
        _include = true;
    }

    public void include(boolean include)
    {
        _include = include;
    }

    public Object getObject()
    {
        return _object;
    }

    public boolean isInclude()
    {
        return _include;
    }
}
