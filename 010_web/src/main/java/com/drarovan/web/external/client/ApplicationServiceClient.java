/*
 * Keeps one client-side copy of activation data and moves it between the remote
 * ApplicationService, local license files and local queries about licenses and trials. Session
 * calls send the stored session token with this host's id bytes. Several of them replace the
 * stored data with the server's reply, so a null reply from resumeSession, registerSerial,
 * startTrial or readFromServer leaves the client with no data. Query methods decode the stored
 * bytes through the ActivationReader and filter by the required license version or this host's id.
 * Spring's RemoteAccessException is turned into CommunicationsException throughout, and
 * authenticate, readLocal or readActivationResponse must load data before the session calls.
 */
package com.drarovan.web.external.client;

import com.drarovan.web.external.application.ApplicationActivationData;
import com.drarovan.web.external.application.ApplicationService;
import com.drarovan.web.external.application.CouldNotGetActivationFileException;
import com.drarovan.web.external.application.CouldNotRegisterSerialException;
import com.drarovan.web.external.application.CouldNotStartTrialException;
import com.drarovan.web.external.application.InvalidAuthTokenException;
import com.drarovan.web.external.application.TrialExpiredException;
import com.drarovan.web.tools.activation.Activation;
import com.drarovan.web.tools.activation.ActivationHost;
import com.drarovan.web.tools.activation.ActivationLicense;
import com.drarovan.web.tools.activation.ActivationReader;
import com.drarovan.web.tools.activation.ActivationTrial;
import com.drarovan.web.tools.activation.InvalidActivationException;
import com.drarovan.web.tools.activation_request.ActivationRequestWriter;
import com.drarovan.web.tools.util.CouldNotReadHostIdException;
import com.drarovan.web.tools.util.HostId;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.SocketException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.io.FileUtils;
import org.springframework.remoting.RemoteAccessException;

public final class ApplicationServiceClient
{
	/**
	 * Decrypts activation bytes into Activation objects and encrypts credentials into auth tokens.
	 */
	private final ActivationReader 	  mReader; 
	/**
	 * Selects licenses and trials by version and is sent with the trial calls.
	 */
	private final int				  mRequiredLicenseVersion;
	private final HostId 			  mHostId;
	/**
	 * The only mutable state. It stays null until authenticate, readLocal or
	 * readActivationResponse fills it, and clear or stopTemporaryActivationSession set it back to
	 * null.
	 */
	private ApplicationActivationData mApplicationActivationData;	
	private final String mUrl;
	
	public ApplicationServiceClient(final String url, final int requiredLicenseVersion, final HostId hostId) throws CouldNotInitializeClientException
	{
		// Assertions run only with -ea; otherwise null or empty arguments are not rejected here.
		assert url != null;
		assert !url.isEmpty();
		assert hostId != null;
		
		mUrl = url;
		mRequiredLicenseVersion = requiredLicenseVersion;
		
		// Only the ActivationReader constructor can throw here, and each of its checked failures
		// is wrapped in CouldNotInitializeClientException.
		try
		{
			mReader 	= new ActivationReader();
			mHostId 	= hostId;
		}
		catch (SocketException e) { throw new CouldNotInitializeClientException(e); }
		catch (NoSuchAlgorithmException e) { throw new CouldNotInitializeClientException(e); }
		catch (NoSuchProviderException e) { throw new CouldNotInitializeClientException(e); }		
		catch (InvalidKeySpecException e) { throw new CouldNotInitializeClientException(e);	}
		catch (IOException e) { throw new CouldNotInitializeClientException(e); }
	}
	
	/**
	 * Requested anew on every server call; this class keeps no proxy field.
	 */
	private ApplicationService getHTTPProxy() throws CommunicationsException 
	{
		return ProxyUtil.getHTTPProxy(ApplicationService.class, mUrl);	
	}
	
	/**
	 * Serializes the current data object as it is, including null after clear. A later readLocal
	 * of such a file then fails with "license file is empty".
	 */
	public void write(final File file) throws IOException
	{		
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		
		try
		{
			fos = new FileOutputStream(file);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(mApplicationActivationData);
			oos.flush();
			fos.flush();
		}
		finally
		{
			// Close errors are swallowed, so only a failure during writing reaches the caller.
			if (oos != null) try {
				oos.close();
			} catch (IOException e) {
			}
			if (fos != null) try {
				fos.close();
			} catch (IOException e) {
			}
		}	
	}
	
	public void readLocal(final File file) throws IOException, InvalidActivationException 
	{		
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		
		ApplicationActivationData data = null;
		try
		{						
			fis = new FileInputStream(file);
			// Only ApplicationActivationData and byte arrays may be resolved. Any other class
			// named in the stream throws InvalidClassException before an instance of it is
			// created.
			ois = new ObjectInputStream(fis)
			{
				@Override
				protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					final String name = desc.getName();
					if (!name.equals(ApplicationActivationData.class.getName()) && !name.equals(byte[].class.getName()))
					{
						throw new InvalidClassException(name, "unexpected class in license file");
					}
					return super.resolveClass(desc);
				}
			};
			data = (ApplicationActivationData) ois.readObject();
			if (data == null)
			{
				throw new InvalidActivationException("license file is empty");
			}
		}		
		catch (ClassNotFoundException e)
		{
			// InvalidClassException from the filter is an IOException, so it propagates as such
			// rather than through this branch.
			throw new InvalidActivationException("license file has invalid format");
		}
		finally
		{
			// Runs on every path, so a failed read clears previously held data instead of keeping
			// it.
			mApplicationActivationData = data;
			
			if (ois != null) try {
				ois.close();
			} catch (IOException e) {
			}
			if (fis != null) try {
				fis.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Writes the request bytes built from this host's id to f. Every checked failure from building
	 * or writing them becomes CouldNotCreateActivationRequestException.
	 */
	public void createActivationRequest(final File f) throws CouldNotCreateActivationRequestException
	{
		try 
		{
			FileUtils.writeByteArrayToFile(f, new ActivationRequestWriter(mHostId).createRequest());
		}
		catch (InvalidKeyException e)
		{
			throw new CouldNotCreateActivationRequestException(e);
		}
		catch (NoSuchAlgorithmException e) {
			throw new CouldNotCreateActivationRequestException(e);
		}
		catch (InvalidKeySpecException e) {
			throw new CouldNotCreateActivationRequestException(e);
		}
		catch (NoSuchPaddingException e) {
			throw new CouldNotCreateActivationRequestException(e);
		}
		catch (IllegalBlockSizeException e) {
			throw new CouldNotCreateActivationRequestException(e);
		}
		catch (BadPaddingException e) {
			throw new CouldNotCreateActivationRequestException(e);
		}
		catch (SignatureException e) {
			throw new CouldNotCreateActivationRequestException(e);
		}
		catch (NoSuchProviderException e) {
			throw new CouldNotCreateActivationRequestException(e);
		}
		catch (IOException e) {
			throw new CouldNotCreateActivationRequestException(e);
		}
	}
	
	public void readActivationResponse(final File f) throws InvalidActivationException, IOException
	{
		// The file's bytes become the activation with a null session token, so later session calls
		// send a null token. The bytes are decoded only on demand, so a bad file appears later as
		// no activation.
		mApplicationActivationData = new ApplicationActivationData(null, FileUtils.readFileToByteArray(f));		 	
	}
	
	public void clear()
	{
		mApplicationActivationData = null;
	}
	
	/**
	 * True when any host in the decoded activation parses to an id equal to this host's id. Hosts
	 * whose ids cannot be parsed are skipped.
	 */
	public boolean isPermanentlyActivated()
	{
		final Activation activation = getActivation();
		if (activation != null )
		{
			for (final ActivationHost host : activation.getHosts())
			{
				try 
				{
					final HostId activeHostId = HostId.fromBytes(host.getHostId());
					if (mHostId.equals(activeHostId))
					{
						return true;
					}
				}
				catch (CouldNotReadHostIdException e)
				{
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Same host match as isPermanentlyActivated, but against the host list of the trial for the
	 * required version.
	 */
	public boolean isTrialPermanentlyActivated()
	{
		final ActivationTrial trial = getTrial();
		if (trial != null )
		{
			for (final byte [] host : trial.getHosts())
			{
				try 
				{
					final HostId activeHostId = HostId.fromBytes(host);
					if (mHostId.equals(activeHostId))
					{
						return true;
					}
				}
				catch (CouldNotReadHostIdException e)
				{
				}
			}
		}
		
		return false;
	}
	
	/**
	 * The returned time is discarded; only whether the call succeeds matters.
	 */
	public void pingServer() throws CommunicationsException
	{
		try
		{
			getHTTPProxy().getCurrentTime();
		}
		catch (RemoteAccessException e)
		{
			throw new CommunicationsException(e.getLocalizedMessage());
		}
	}
	
	/**
	 * Encrypts the credentials into a token, asks the server for activation data and stores it. A
	 * null reply returns false and keeps any earlier data.
	 */
	public boolean authenticate(final String usernameOrEmail, final String password) throws CommunicationsException, InvalidActivationException, IOException, CouldNotCreateAuthTokenException
	{			
		ApplicationActivationData data = null;
		
		try
		{
			data = getHTTPProxy().authenticate(getAuthToken(usernameOrEmail, password), mHostId.getByteArray());
		}
		catch (RemoteAccessException e)
		{
			throw new CommunicationsException(e.getLocalizedMessage());
		}
		
		if (data == null) return false;
		
		mApplicationActivationData = data;
		// Always true at this point, because a null reply has already returned false.
		return mApplicationActivationData != null;
	}
	
	/**
	 * The plain token is both strings in modified UTF-8, each with a two-byte length prefix,
	 * encrypted by the reader. A string longer than 65535 encoded bytes makes writeUTF throw
	 * UTFDataFormatException, which is an IOException.
	 */
	private byte [] getAuthToken(final String usernameOrEmail, final String password) throws IOException, CouldNotCreateAuthTokenException 
	{

		try
		{
			final ByteArrayOutputStream 	bos 			= new ByteArrayOutputStream();
			final DataOutputStream 			dos 			= new DataOutputStream(bos);
			dos.writeUTF(usernameOrEmail);
			dos.writeUTF(password);
			// toByteArray still works after close, because closing a ByteArrayOutputStream has no
			// effect.
			dos.close();
			bos.close();
						
			return mReader.encrypt(bos.toByteArray());
		}
		catch (InvalidKeyException e) { throw new CouldNotCreateAuthTokenException(e); }
		catch (IllegalBlockSizeException e) { throw new CouldNotCreateAuthTokenException(e); }
		catch (BadPaddingException e) { throw new CouldNotCreateAuthTokenException(e); }
		catch (NoSuchAlgorithmException e) { throw new CouldNotCreateAuthTokenException(e); }
		catch (NoSuchPaddingException e) { throw new CouldNotCreateAuthTokenException(e); }
	}
	
	public String getUsername()
	{
		final Activation activation = getActivation();
		return activation != null ? activation.getUsername() : null;
	}
	
	/**
	 * The reply replaces the stored data, so a null reply returns false and also drops the old
	 * token.
	 */
	public boolean resumeSession() throws CommunicationsException, InvalidAuthTokenException, InvalidActivationException
	{
		if (mApplicationActivationData == null) throw new InvalidAuthTokenException();
		try
		{
			final ApplicationActivationData data = getHTTPProxy().resumeSession(mApplicationActivationData.getSessionToken(), mHostId.getByteArray());
			mApplicationActivationData = data;
			return mApplicationActivationData != null;
		}
		catch (RemoteAccessException e)
		{
			throw new CommunicationsException(e.getLocalizedMessage());
		}
	}
	
	/**
	 * The reply overwrites the stored data even when it is null.
	 */
	public void registerSerial(final String serial) throws CommunicationsException, CouldNotRegisterSerialException, InvalidAuthTokenException
	{
		if (mApplicationActivationData == null) throw new InvalidAuthTokenException();
		try
		{
			final ApplicationActivationData data = getHTTPProxy().registerSerial(mApplicationActivationData.getSessionToken(), mHostId.getByteArray(), serial);
			mApplicationActivationData = data;
		}
		catch (RemoteAccessException e)
		{
			throw new CommunicationsException(e.getLocalizedMessage());
		}
	}
	
	/**
	 * Sends the required license version, and the reply replaces the stored data even when it is
	 * null.
	 */
	public void startTrial() throws CommunicationsException, TrialExpiredException, CouldNotStartTrialException, InvalidAuthTokenException, InvalidActivationException
	{
		if (mApplicationActivationData == null) throw new InvalidAuthTokenException();
		try
		{
			final ApplicationActivationData data = getHTTPProxy().startTrial(mApplicationActivationData.getSessionToken(), mHostId.getByteArray(), mRequiredLicenseVersion);
			mApplicationActivationData = data;
		}
		catch (RemoteAccessException e)
		{
			throw new CommunicationsException(e.getLocalizedMessage());
		}
	}
	
	/**
	 * Returns early when the trial already lists this host. There is no null check on the stored
	 * data, so data must be loaded first. A null reply raises InvalidAuthTokenException and keeps
	 * the old data, and a server refusal becomes InvalidActivationException.
	 */
	public void activateHostForTrial() throws InvalidAuthTokenException, InvalidActivationException, CommunicationsException
	{
		if (isTrialPermanentlyActivated()) return;
		try
		{
			final ApplicationActivationData data = getHTTPProxy().activateHostForTrial(mApplicationActivationData.getSessionToken(), mHostId.getByteArray(), mRequiredLicenseVersion);
			if (data == null) throw new InvalidAuthTokenException();
			mApplicationActivationData = data;
		}
		catch (RemoteAccessException e)
		{
			throw new CommunicationsException(e.getLocalizedMessage());
		}
		catch (CouldNotGetActivationFileException e) 
		{ 
			throw new InvalidActivationException(e.getLocalizedMessage());
		}
	}
		
	public boolean hasActivation()
	{
		return mApplicationActivationData != null;
	}
	
	/**
	 * Makes the same call as resumeSession, but the finally block stores the reply on every path.
	 * A communications error therefore leaves the client with no data.
	 */
	public void readFromServer() throws CouldNotGetActivationFileException, InvalidActivationException, CommunicationsException, InvalidAuthTokenException 
	{
		ApplicationActivationData data = null;
		if (mApplicationActivationData == null) throw new InvalidAuthTokenException();
		try
		{
			data = getHTTPProxy().resumeSession(mApplicationActivationData.getSessionToken(), mHostId.getByteArray());
		}
		catch (RemoteAccessException e)
		{
			throw new CommunicationsException(e.getLocalizedMessage());
		}
		finally
		{
			mApplicationActivationData = data;			
		}		
	}
	
	/**
	 * Returns the server's count directly and changes nothing locally.
	 */
	public int  getAvailableActivations() throws InvalidAuthTokenException, CommunicationsException
	{		
		if (mApplicationActivationData == null) throw new InvalidAuthTokenException();
		try
		{
			return getHTTPProxy().getAvailableActivations(mApplicationActivationData.getSessionToken(), mHostId.getByteArray());
		}
		catch (RemoteAccessException e)
		{
			throw new CommunicationsException(e.getLocalizedMessage());
		}	
	}
	
	/**
	 * Without a decoded activation or a trial for the required version, the trial counts as
	 * expired. Otherwise the server decides. If that call throws anything, the local end date is
	 * compared with the current time instead.
	 */
	public boolean isTrialExpired()
	{
		final Activation activation = getActivation();
		final ActivationTrial trial = getTrial();
		
		if (activation != null && trial != null)
		{
			boolean expired = false;
			try
			{
				expired = getHTTPProxy().isTrialExpired(mApplicationActivationData.getSessionToken(), mHostId.getByteArray(), mRequiredLicenseVersion); 
			}
			catch (Exception e)
			{
				// fall back to the locally stored trial end date
				expired |= new Date().after(trial.getEndDate());
			}
			return expired;
		}
		return true;
	}
	
	public int trialDaysLeft()
	{
		final Activation activation = getActivation();
		final ActivationTrial trial = getTrial();
		
		if (activation != null && trial != null)
		{
			int numDays = 0;
			try
			{
				numDays = getHTTPProxy().getTrialDaysLeft(mApplicationActivationData.getSessionToken(), mHostId.getByteArray(), mRequiredLicenseVersion); 
			}
			catch (Exception e)
			{
				final long start = new Date().getTime();
				final long end   = trial.getEndDate().getTime();						
				// The 24.0 makes the division floating point, so ceil sees fractions. For example,
				// 36 hours left gives ceil(1.5) - 1 = 1, and an end already half a day past gives
				// ceil(-0.5) - 1 = -1.
				numDays = (int)Math.ceil((end - start) / (1000 * 60 * 60 * 24.0)) - 1;
			}
			return numDays;
		}
		// No activation or no matching trial gives 0 days.
		return 0;
	}	
	
	/**
	 * Builds a new list on each call holding only the licenses whose version equals the required
	 * one. The list is empty when there is no decoded activation.
	 */
	public List<ActivationLicense> getLicenses()
	{
		final List<ActivationLicense> licenses = new ArrayList<ActivationLicense>();
		
		final Activation activation = getActivation();
		if (activation != null)
		{
			for (final ActivationLicense l : activation.getLicenses())
			{
				if (l.getVersion() == mRequiredLicenseVersion) licenses.add(l);  
			}
		}	
		
		return licenses;
	}
	
	
	/**
	 * Returns the first trial whose version matches, or null; later trials with the same version
	 * are ignored.
	 */
	public ActivationTrial getTrial()
	{
		final Activation activation = getActivation();
		if (activation == null) return null;
		
		for (final ActivationTrial trial : activation.getTrials())
		{
			if (trial.getVersion() == mRequiredLicenseVersion)
			{
				return trial;
			}
		}
		
		return null;
	}	
		
	/**
	 * Mirrors activateHostForTrial, but checks the activation's host list and also sends the
	 * host's label and properties.
	 */
	public void activateHost() throws InvalidAuthTokenException, InvalidActivationException, CommunicationsException
	{			
		if (isPermanentlyActivated()) return;
		try
		{	
			final ApplicationActivationData data = 
				getHTTPProxy().activateHost(
					mApplicationActivationData.getSessionToken(), 
					mHostId.getByteArray(),
					mHostId.getLabel(),
					mHostId.getHostProperties());
			
			if (data == null) throw new InvalidAuthTokenException();
			mApplicationActivationData = data;
		}
		catch (RemoteAccessException e)
		{
			throw new CommunicationsException(e.getLocalizedMessage());
		}
		catch (CouldNotGetActivationFileException e) 
		{ 
			throw new InvalidActivationException(e.getLocalizedMessage());
		}
	}
	
	public void deactivateHost()
	{		
	}

	/**
	 * Needs stored data and returns the server's boolean unchanged.
	 */
	public boolean startOrContinueTemporaryActivationSession() throws InvalidAuthTokenException, CommunicationsException
	{
		try
		{
			return getHTTPProxy().runTemporarySession(mApplicationActivationData.getSessionToken(), mHostId.getByteArray());
		}
		catch (RemoteAccessException e)
		{
			throw new CommunicationsException(e.getLocalizedMessage());
		}
	}
	
	/**
	 * The finally block drops the stored data on every path, so the client must authenticate or
	 * read a license again afterwards. An InvalidAuthTokenException is only printed.
	 */
	public void stopTemporaryActivationSession() throws CommunicationsException
	{
		try
		{
			getHTTPProxy().stopTemporarySession(mApplicationActivationData.getSessionToken(), mHostId.getByteArray());
		}
		catch (RemoteAccessException e)
		{
			throw new CommunicationsException(e.getLocalizedMessage());
		}
		catch (InvalidAuthTokenException e)
		{
			e.printStackTrace();
		}
		finally
		{
			mApplicationActivationData = null;
		}
	}
	
	/**
	 * Decodes the stored bytes anew on each call. A decode failure is printed and treated as no
	 * activation, so the queries then report an unactivated state.
	 */
	private Activation getActivation()
	{
		if (mApplicationActivationData == null) return null;
		
		try
		{
			return mReader.read(mApplicationActivationData.getActivation());
		}
		catch (InvalidActivationException e)
		{
			e.printStackTrace();
			return null; 
		}		
	}
	
	/**
	 * With stored data, the check is tied to the session token and host. Without it, the anonymous
	 * overload is used.
	 */
	public Map<ApplicationService.APP_SERVICE_PARAM, Object> checkForUpdates(final ApplicationService.OS os, final String releaseId) throws CommunicationsException, InvalidAuthTokenException
	{		
		try
		{
			if (mApplicationActivationData != null)
			{
				return getHTTPProxy().checkForUpdate(mApplicationActivationData.getSessionToken(), mHostId.getByteArray(), os, releaseId);
			}
			else
			{
				return getHTTPProxy().checkForUpdate(os, releaseId);
			}
		}
		catch (RemoteAccessException e)
		{
			throw new CommunicationsException(e.getLocalizedMessage());
		}		
	}
	
	/**
	 * Always uses the token-less call, whatever data is stored.
	 */
	public Map<ApplicationService.APP_SERVICE_PARAM, Object> checkForNewVersions(final ApplicationService.OS os, final String releaseId) throws CommunicationsException, InvalidAuthTokenException
	{
		try
		{
			return getHTTPProxy().checkForNewVersion(os, releaseId);
		}
		catch (RemoteAccessException e)
		{
			throw new CommunicationsException(e.getLocalizedMessage());
		}
	}
}
