/*
 * Keeps one shared registry of type handlers and picks a handler per class. The constructor
 * registers the string, enum and primitive-wrapper handlers, and later register calls append after
 * them. getClassProcessor scans newest first, so a later handler that accepts a type wins over an
 * earlier one. Classes that no handler accepts get the shared BaseProcessor. Reads and changes of
 * the handler array all synchronize on the registry instance.
 */
package com.zalvito.jodb.core.plugin;

import com.zalvito.jodb.core.plugin.basePlugins.EnumProcessor;
import com.zalvito.jodb.core.plugin.basePlugins.PrimitiveWrappersProcessor;
import com.zalvito.jodb.core.plugin.basePlugins.StringProcessor;
import com.zalvito.jodb.core.transaction.BaseProcessor;

import java.util.HashMap;
import java.util.Vector;

public class JODBPluginRegistry
{
	private static JODBPluginRegistry _instance = new JODBPluginRegistry(); 
	private final static int PROCESSORS_CONTAINER_INC = 10;
	private HashMap<Class, IClassProcessor> _processorsForExactMatches = new HashMap<Class, IClassProcessor>();
	private Vector<IClassProcessor>_instanceOfProcessors = new Vector<IClassProcessor>();
	private BaseProcessor _baseProcessor = new BaseProcessor();
	private IClassProcessor[]_processors = new IClassProcessor[PROCESSORS_CONTAINER_INC];	
	private int _totalProcessors;
	
	private JODBPluginRegistry()
	{
		register(new StringProcessor());
		register(new EnumProcessor());
		register(new PrimitiveWrappersProcessor());
	}
	
	public static JODBPluginRegistry getInstance()
	{
		return _instance;
	}
	
	public void register(IClassProcessor processor)
	{
		if(processor==null)
		{
			throw new IllegalArgumentException("Can't accept null");
		}
		else
		{
			synchronized(this)
			{
				// Duplicates are found by identity, so registering the same object twice throws.
				for(int i=_totalProcessors-1; i>=0; i--)
				{
					if(_processors[i] == processor)
					{
						throw new IllegalArgumentException();
					}
				}
				ensureCapacity(_totalProcessors+1);
				_processors[_totalProcessors++] = processor;
			}
		}
	}

	private void ensureCapacity(int capacity)
	{
		if(capacity>_processors.length)
		{
			// Grows to the needed size plus ten spare slots: registering an eleventh handler into
			// ten full slots yields 21 slots.
			IClassProcessor[] newContainer = new IClassProcessor[capacity+PROCESSORS_CONTAINER_INC];
			System.arraycopy(_processors, 0, newContainer, 0, _processors.length);
			_processors = newContainer;
		}
	}
	public void unregister(IClassProcessor processor)
	{
		synchronized(this)
		{
			for(int i=_totalProcessors-1; i>=0; i--)
			{
				if(_processors[i] == processor)
				{
					_processors[i] = null;
					_totalProcessors--;
					// Shifts later entries one slot left to keep the used range contiguous; a
					// processor that was never registered leaves the list unchanged.
					System.arraycopy(_processors, i+1, _processors, i, _totalProcessors-i);
					break;
				}
			}
		}		
	}
	public IClassProcessor getClassProcessor(Class clazz)
	{
		synchronized(this)
		{
			for(int i=_totalProcessors-1; i>=0; i--)
			{
				if(_processors[i].acceptType(clazz))
				{
					return _processors[i];
				}
			}
		}
		
		return _baseProcessor;
	}	
}
