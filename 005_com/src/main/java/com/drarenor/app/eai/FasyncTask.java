/*
 * Task whose execute() takes no input and returns a DWEAIFasyncTaskResult.
 */
package com.drarenor.app.eai;

import com.drarenor.app.service.DWEAIFasyncTaskResult;

public interface FasyncTask {
	
   public DWEAIFasyncTaskResult execute();
}
