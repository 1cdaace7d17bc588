/*
 * Carries a session token and activation bytes as one serializable value. The client writes it to
 * license files and replaces it after server calls. Both arrays are kept as passed, not copied.
 */
package com.drarovan.web.external.application;

import java.io.Serializable;

public final class ApplicationActivationData implements Serializable
{
	private static final long serialVersionUID = 2129015775123381053L;
	private final byte [] mSessionToken;
	private final byte [] mActivation;
	
	public ApplicationActivationData(final byte [] sessionToken, final byte [] activation)
	{
		mSessionToken = sessionToken;
		mActivation = activation;
	}

	public byte [] 	getSessionToken 	() { return mSessionToken; }
	public byte []  getActivation 		() { return mActivation; }

}
