/*
 * Serializable one-method callback, handed to TestService.registerListener.
 */
package com.drarovan.web.external.application;

import java.io.Serializable;

public interface TestListener extends Serializable
{
	public void notification();
}
