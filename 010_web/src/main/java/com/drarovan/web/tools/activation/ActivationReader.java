package com.drarovan.web.tools.activation;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * The activation reader can be used to read activation file.
 * 
 */
public final class ActivationReader
{
    /**
     * The last key chunk; the constructor appends it after the other three.
     */
    protected static final int[] KB = new int[]
    {
            -55, 70, 34, -4, 55, -5, -45, 3, 69, 93, 71, -51, -104, 2, -22, -109, 45, -88,
            70, 2, -53, -34, -6, 29, 104, 96, 89, -85, 63, -46, 108, 53, 57, -30, -65, 107, -90, 56, -61, 37, 0, 30, 56,
            -84, 95, -90, 27, -27, -12, 1, 6, 34, 64, -78, 75, 95, 6, -76, 79, 96, -55, -127, -81, -66, -15, 112, 5,
            -97, -42, 1, 2, 3, 1, 0, 1
    };

    /**
     * Read buffer for each zip entry; it does not limit the entry size, since the data is gathered
     * in a growing stream.
     */
    private static final int BUFFER_SIZE = 16384;

    private final PublicKey mKey;

    /**
     * Construct a new instance of an {@link ActivationReader}.
     * 
     * @throws IOException Declared for callers; not thrown by the key setup itself.
     * @throws NoSuchAlgorithmException If the algorithm used is not available.
     * @throws NoSuchProviderException If the provider used is not available.
     * @throws InvalidKeySpecException If the key specification is invalid
     */
    public ActivationReader() throws IOException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeySpecException
    {
        // The order must be Activation, ActivationHost, ActivationLicense, then this class, to
        // rebuild the encoded key correctly.
        final List<int[]> kbs = new ArrayList<int[]>();
        kbs.add(Activation.KB);
        kbs.add(ActivationHost.KB);
        kbs.add(ActivationLicense.KB);
        kbs.add(KB);
        // The array size is the sum of the four chunk lengths, so every slot is filled exactly
        // once.
        final byte[] keyBytes = new byte[Activation.KB.length + ActivationHost.KB.length + ActivationLicense.KB.length
                + KB.length];
        int index = 0;
        for (final int[] chunk : kbs)
        {
            for (final int i : chunk)
            {
                // The int values narrow to byte; they are already in the range -128 to 127, so
                // nothing is lost.
                keyBytes[index++] = (byte) i;
            }
        }

        // create the key spec
        final X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
        final KeyFactory kf = KeyFactory.getInstance("RSA");

        // Throws InvalidKeySpecException if the joined bytes do not form a valid X.509 RSA public
        // key.
        mKey = kf.generatePublic(spec);
    }

    /**
     * Encrypts the given bytes and returns the result.
     * 
     * @param input The bytes to encrypt.
     * @return The resulting encrypted bytes.
     * @throws IllegalBlockSizeException If this cipher is a block cipher, no padding has been requested (only in
     *             encryption mode), and the total input length of the data processed by this cipher is not a multiple
     *             of block size; or if this encryption algorithm is unable to process the input data provided.
     * @throws BadPaddingException If this cipher is in decryption mode, and (un)padding has been requested, but the
     *             decrypted data is not bounded by the appropriate padding bytes
     * @throws InvalidKeyException If the given key is inappropriate for initializing this cipher.
     * @throws NoSuchAlgorithmException If the specified transformation is not available
     * @throws NoSuchPaddingException If transformation contains a padding scheme that is not available.
     */
    public byte[] encrypt(final byte[] input) throws IllegalBlockSizeException, BadPaddingException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
    {
        // Uses the provider default mode and padding for RSA, the same defaults that decrypt uses.
        final Cipher cipher = Cipher.getInstance(mKey.getAlgorithm());
        cipher.init(Cipher.ENCRYPT_MODE, mKey);
        return cipher.doFinal(input);
    }

    /**
     * Reads a zip archive
     * 
     * @param aZipIS The inputstream pointing to the zip file
     * @return The data in the archive chunked into parts
     * @throws IOException If the data cannot be read.
     */
    private List<byte[]> readArchive(final ZipInputStream aZipIS) throws IOException
    {
        final List<byte[]> parts = new ArrayList<byte[]>();

        // Parts are kept in zip entry order; read depends on that order and ignores entry names.
        while (aZipIS.getNextEntry() != null)
        {
            final ByteArrayOutputStream data = new ByteArrayOutputStream();
            final byte[] tempBuffer = new byte[BUFFER_SIZE];
            int bytesRead;

            // read on a ZipInputStream returns -1 at the end of the current entry, not the end of
            // the archive.
            while ((bytesRead = aZipIS.read(tempBuffer)) != -1)
            {
                data.write(tempBuffer, 0, bytesRead);
            }

            parts.add(data.toByteArray());
        }

        return parts;
    }

    /**
     * Reads and returns the activation from the given bytes.
     * 
     * @param raw The bytes which contain the activation file data.
     * @return An instance of {@link Activation} representing the activation.
     * @throws InvalidActivationException Thrown when one or all parts of the file is invalid.
     */
    public Activation read(final byte[] raw) throws InvalidActivationException
    {
        // Checked here because a null array would fail inside ByteArrayInputStream.
        if (raw == null)
        {
            throw new InvalidActivationException("no license file data available");
        }

        try
        {
            // open zip stream and read data
            final ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(raw));
            // Expected parts: 0 is the encrypted license XML, 1 is its encrypted SHA-512 digest, 2
            // is the RSA-wrapped AES key. Any further parts are ignored.
            final List<byte[]> data = readArchive(zip);

            // read key and initialise AES cipher
            final SecretKeySpec skeySpec = new SecretKeySpec(decrypt(mKey, data.get(2)), "AES");
            // Default AES transformation from the provider; the producer of the file must use the
            // same mode and padding.
            final Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);

            // decode encrypted data
            final byte[] license = cipher.doFinal(data.get(0));
            // The same cipher is used again; doFinal resets it, so decrypting the digest after the
            // license is fine.
            if (!verifyDigest(cipher.doFinal(data.get(1)), license))
            {
                throw new InvalidActivationException("License file could not be verified");
            }

            final XStream xstream = getXStream();
            // Throws an unchecked XStream exception, not InvalidActivationException, if the XML is
            // malformed or names a type that is not allowed.
            final Activation activation = (Activation) xstream.fromXML(new ByteArrayInputStream(license));

            return activation;
        }
        catch (final IOException e)
        {
            throw new InvalidActivationException(e.getLocalizedMessage());
        }
        catch (final NoSuchAlgorithmException e)
        {
            throw new InvalidActivationException(e.getLocalizedMessage());
        }
        catch (final NoSuchPaddingException e)
        {
            throw new InvalidActivationException(e.getLocalizedMessage());
        }
        catch (final InvalidKeyException e)
        {
            throw new InvalidActivationException(e.getLocalizedMessage());
        }
        catch (final IllegalBlockSizeException e)
        {
            throw new InvalidActivationException(e.getLocalizedMessage());
        }
        catch (final BadPaddingException e)
        {
            throw new InvalidActivationException(e.getLocalizedMessage());
        }
        catch (IndexOutOfBoundsException e)
        {
            throw new InvalidActivationException("data does not contain the correct number of parts");
        }
    }

    protected XStream getXStream()
    {
        // Members declared on Object are never read or written.
        final XStream xstream = new XStream()
        {
            @Override
            protected MapperWrapper wrapMapper(final MapperWrapper next)
            {
                return new MapperWrapper(next)
                {
                    @Override
                    @SuppressWarnings("rawtypes")
                    public boolean shouldSerializeMember(final Class definedIn, final String fieldName)
                    {
                        if (definedIn == Object.class)
                        {
                            return false;
                        }
                        return super.shouldSerializeMember(definedIn, fieldName);
                    }
                };
            }
        };

        // Maps the short XML element names to these classes; they must match the ENTITY names used
        // in the file.
        xstream.alias(Activation.ENTITY, Activation.class);
        xstream.alias(ActivationHost.ENTITY, ActivationHost.class);
        xstream.alias(ActivationLicense.ENTITY, ActivationLicense.class);
        xstream.alias(ActivationTrial.ENTITY, ActivationTrial.class);

        // Denies every type first, then permits null, primitives and only the listed classes.
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        // Keep this list in step with the field types of the activation classes, or
        // deserialization is refused.
        xstream.allowTypes(new Class[]
        {
                Activation.class, ActivationHost.class, ActivationLicense.class, ActivationTrial.class,
                ArrayList.class, Date.class, String.class, byte[].class
        });

        return xstream;
    }

    /**
     * Every cipher failure becomes InvalidActivationException, so callers see one error type.
     */
    private byte[] decrypt(final Key key, final byte[] message) throws InvalidActivationException
    {
        try
        {
            final Cipher cipher = Cipher.getInstance(key.getAlgorithm());
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(message);
        }
        catch (final NoSuchAlgorithmException e)
        {
            throw new InvalidActivationException(e.getLocalizedMessage());
        }
        catch (final NoSuchPaddingException e)
        {
            throw new InvalidActivationException(e.getLocalizedMessage());
        }
        catch (final InvalidKeyException e)
        {
            throw new InvalidActivationException(e.getLocalizedMessage());
        }
        catch (final IllegalBlockSizeException e)
        {
            throw new InvalidActivationException(e.getLocalizedMessage());
        }
        catch (final BadPaddingException e)
        {
            throw new InvalidActivationException(e.getLocalizedMessage());
        }
    }

    private boolean verifyDigest(final byte[] digest, final byte[] message)
    {
        try
        {
            // Uses SHA-512 despite the variable name; the digest part must be 64 bytes to match.
            final MessageDigest sha1 = MessageDigest.getInstance("SHA-512");
            return Arrays.equals(sha1.digest(message), digest);
        }
        catch (final NoSuchAlgorithmException e)
        {
            // A missing algorithm counts as a failed check, so read rejects the file.
            return false;
        }
    }
}
