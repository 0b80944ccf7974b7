/*
 * Defines the contract a type handler fulfils: translate turns an in-memory value into its
 * persistent form, composeInstance rebuilds a value from a stored data container, and activate
 * completes an instance that was composed incompletely. The compare and equals pairs work either
 * on two live values or on a translated value against stored data. acceptType is what the plugin
 * registry asks when it picks a handler.
 */
package com.zalvito.jodb.core.plugin;

import com.zalvito.jodb.core.JODBConstants.COMPARE_RESULT;
import com.zalvito.jodb.core.io.JODBOperationContext;
import com.zalvito.jodb.core.io.ObjectDataContainer;
import com.zalvito.jodb.core.transaction.JODBSession;

import java.io.IOException;
import java.lang.reflect.Field;

public interface IClassProcessor<OriginalClazz,TranslatedClazz> extends IPugin<OriginalClazz>
{
	public TranslatedClazz translate(OriginalClazz objectToTranslate) throws IOException;
	public OriginalClazz composeInstance(Class type,ObjectDataContainer persistentDataContainer,JODBSession session) throws IOException;
	public void activate( OriginalClazz incompleteInstance,ObjectDataContainer persistentDataContainer,JODBSession session,int activationDepth,boolean delayedActivation) throws IOException;
	public COMPARE_RESULT compare(OriginalClazz value1,OriginalClazz value2,JODBOperationContext context,Field[] fieldsToIgnore);
	public boolean equals(OriginalClazz value1,OriginalClazz value2,JODBOperationContext context,Field[] fieldsToIgnore);	
	/**
	 * originalClass lets handlers whose translated form no longer records the concrete type, such
	 * as byte arrays, rebuild both sides as that type before ordering them.
	 */
	public COMPARE_RESULT compare(TranslatedClazz value1,ObjectDataContainer value2,JODBOperationContext context,Field[] fieldsToIgnore,Class originalClass) throws IOException;
	public boolean equals(TranslatedClazz value1,ObjectDataContainer value2,JODBOperationContext context,Field[] fieldsToIgnore) throws IOException;
	public boolean acceptType(Class typeOfObjectToProcess);	
}
