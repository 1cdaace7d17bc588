/*
 * Registers a TestListener and exposes one parameterless action, doSomething.
 */
package com.drarovan.web.external.application;

public interface TestService
{
	public void registerListener(final TestListener listener);
	public void doSomething();
}
