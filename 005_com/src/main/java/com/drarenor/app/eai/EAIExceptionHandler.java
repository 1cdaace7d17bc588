/*
 * Contract for turning any Throwable into a DWEaiException through one parse method.
 */
package com.drarenor.app.eai;

import com.drarenor.app.eai.exception.DWEaiException;

public interface EAIExceptionHandler {

	public DWEaiException parse(Throwable throwable);

}
