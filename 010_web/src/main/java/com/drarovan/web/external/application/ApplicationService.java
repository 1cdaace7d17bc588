/*
 * Declares the remote activation service that the client reaches through an HTTP proxy. Session
 * calls take an auth or session token plus the host id bytes. Many of them return fresh activation
 * data, and failures surface as the checked exceptions of this package. The update checks return a
 * map keyed by APP_SERVICE_PARAM.
 */
package com.drarovan.web.external.application;

import java.util.Date;
import java.util.Map;

public interface ApplicationService
{
	/**
	 * Target platform, sent with the update checks.
	 */
	public enum OS  { WINDOWS, LINUX, OSX };
	
	/**
	 * Keys of the maps that the update checks return. Values are typed Object, so callers must
	 * cast them.
	 */
	public enum APP_SERVICE_PARAM 
	{	
		UPDATE_RELEASE_ID,
		UPDATE_IS_FREE,
		UPDATE_DOWNLOAD_URL
	};	
	
	/**
	 * The client passes its stored session token here as authToken.
	 */
	public ApplicationActivationData resumeSession(byte [] authToken, byte[] hostId) throws InvalidAuthTokenException;
	public ApplicationActivationData authenticate(final String usernameOrEmail, final String password, byte[] hostId);
	public ApplicationActivationData authenticate(final byte [] authToken, final byte[] hostId);
		
	/**
	 * Older form without host properties. The client calls the four-argument overload instead.
	 */
	@Deprecated
	public ApplicationActivationData activateHost(final byte [] authToken, final byte[] hostId, final String hostName) throws CouldNotGetActivationFileException, InvalidAuthTokenException;
	public ApplicationActivationData activateHost(final byte [] authToken, final byte[] hostId, final String hostName, final Map<String, String> hostProperties) throws CouldNotGetActivationFileException, InvalidAuthTokenException;
	
	/**
	 * version is the license version the trial belongs to. The client passes its required license
	 * version.
	 */
	public ApplicationActivationData activateHostForTrial(final byte [] authToken, final byte[] hostId, final int version) throws CouldNotGetActivationFileException, InvalidAuthTokenException;
	
	public ApplicationActivationData registerSerial(final byte [] authToken, final byte[] hostId, final String serial) throws CouldNotRegisterSerialException, InvalidAuthTokenException;
	public ApplicationActivationData startTrial(final byte [] authToken, final byte[] hostId, final int version) throws TrialExpiredException, InvalidAuthTokenException, CouldNotStartTrialException;
	public int 	   getAvailableActivations(final byte [] authToken, final byte[] hostId) throws InvalidAuthTokenException;
	
	/**
	 * The client calls this only as a reachability check and discards the result.
	 */
	public Date getCurrentTime();
	
	public boolean isTrialExpired(final byte [] authToken, final byte[] hostId, final int version) throws InvalidAuthTokenException;
	public int     getTrialDaysLeft(final byte [] authToken, final byte[] hostId, final int version) throws InvalidAuthTokenException;
	
	/**
	 * Paired with stopTemporarySession. The client drops its stored data after stopping.
	 */
	public boolean runTemporarySession(final byte [] authToken, final byte[] hostId) throws InvalidAuthTokenException;
	public void    stopTemporarySession(final byte [] authToken, final byte[] hostId) throws InvalidAuthTokenException;
	
	public Map<APP_SERVICE_PARAM, Object> checkForUpdate(final byte [] authToken, final byte[] hostId, final OS os, final String releaseId) throws InvalidAuthTokenException;
	/**
	 * Token-less overload, which the client uses when it holds no activation data.
	 */
	public Map<APP_SERVICE_PARAM, Object> checkForUpdate(final OS os, final String releaseId) throws InvalidAuthTokenException;
	public Map<APP_SERVICE_PARAM, Object> checkForNewVersion(final OS os, final String releaseId) throws InvalidAuthTokenException;
};
