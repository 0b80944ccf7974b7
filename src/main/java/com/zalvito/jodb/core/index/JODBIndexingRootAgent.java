package com.zalvito.jodb.core.index;

import com.zalvito.jodb.core.io.IOBase;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The indexes of a database, stored as the first object of the file. Every change gives new
 * version and agents values, so reloading the stored record gives the current indexes.
 */
public class JODBIndexingRootAgent
{
    private Long _version;
    private JODBIndexingAgent[] _agents;

    public JODBIndexingRootAgent()
    {
        _version = Long.valueOf(0);
        _agents = new JODBIndexingAgent[0];
    }

    public long getVersion()
    {
        return _version.longValue();
    }

    public JODBIndexingAgent getIndexingAgent(int fieldId, IOBase base)
    {
        for(int i = 0; i < _agents.length; i++)
        {
            if(_agents[i].getFieldId() == fieldId)
                return _agents[i];
        }
        return null;
    }

    public JODBIndexingAgent getIndexingAgent(Field field, IOBase base)
    {
        int fieldId = base.getFieldSubstitutionID(field);
        return fieldId == -1 ? null : getIndexingAgent(fieldId, base);
    }

    public JODBIndexingAgent[] getIndexingAgents()
    {
        return _agents;
    }

    /**
     * Puts the agent in place of the one for the same field, or adds it, and counts a version.
     */
    public void setIndexingAgent(JODBIndexingAgent agent)
    {
        JODBIndexingAgent[] agents = _agents.clone();
        int i = 0;
        while(i < agents.length && agents[i].getFieldId() != agent.getFieldId())
            i++;
        if(i == agents.length)
            agents = Arrays.copyOf(agents, i + 1);
        agents[i] = agent;
        _agents = agents;
        _version = Long.valueOf(_version.longValue() + 1);
    }
}
