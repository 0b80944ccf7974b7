/*
 * Serializable user check that is run against a Candidate and states the activation depth it
 * needs.
 */
package com.zalvito.jodb.soda.api;

import java.io.Serializable;

public interface
        Evaluation extends Serializable
{
    void evaluate(Candidate candidate);

    int getActivationDepth();
}
