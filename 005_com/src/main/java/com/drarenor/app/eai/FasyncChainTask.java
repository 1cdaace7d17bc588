/*
 * Callback with no input and no result, run through execute().
 */
package com.drarenor.app.eai;

public interface FasyncChainTask {

	public void execute();
}
