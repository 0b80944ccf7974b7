/*
 * Declares three callbacks, each receiving an object and a JODBSession, for set and commit events.
 */
package com.zalvito.jodb.core.transaction;

public interface ITransactionListener
{
	public void onSet(Object object, JODBSession session);
	
	public void onCommitStarted(Object object, JODBSession session);
	
	public void onCommitFinished(Object object, JODBSession session);
}
