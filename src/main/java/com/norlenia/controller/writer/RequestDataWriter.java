/*
 * Base for writers that store a result on a request: processResult asks the subclass whether the
 * stored data needs further search and, if so, hands the request to the next link.
 */
package com.norlenia.controller.writer;

import com.norlenia.controller.DataRequest;
import com.norlenia.controller.IRequestChain;

public abstract class RequestDataWriter<T>
{
	protected abstract boolean shouldSearchNext(Object result);
	
	protected void processResult(DataRequest<?> dataRequest, IRequestChain nextInChain)
	{
		boolean searchForResult = shouldSearchNext(dataRequest.getData());
		
		if( nextInChain != null && searchForResult )
			nextInChain.processRequest(dataRequest);
	}
	
	public abstract void execute(T data, IRequestChain chain, DataRequest<?> request);
}
