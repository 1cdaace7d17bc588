/*
 * Default handler that ignores the given throwable and always returns a new DWEaiException built
 * with no arguments.
 */
package com.drarenor.app.eai;

import com.drarenor.app.eai.exception.DWEaiException;

public class EAIExceptionDefaultHandler implements EAIExceptionHandler {

	@Override
	public DWEaiException parse(Throwable e) {
		return new DWEaiException();
	}

}
