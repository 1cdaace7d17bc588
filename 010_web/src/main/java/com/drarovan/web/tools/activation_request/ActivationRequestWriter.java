/*
 * Builds an activation request for one host as an in-memory ZIP archive. The constructor turns a
 * built-in PKCS#8 table into an RSA private key. Each createRequest call then makes a fresh AES
 * key and uses it to encrypt the host ID bytes, the label, a SHA-512 digest and the host
 * properties. The last entry holds that AES key encrypted under the RSA key, so it must be
 * recovered with the matching RSA key before the other entries can be read.
 */
package com.drarovan.web.tools.activation_request;

import com.drarovan.web.tools.util.HostId;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.apache.commons.lang.ArrayUtils;

public class ActivationRequestWriter {

   /** PKCS#8 encoded RSA private key bytes. */
   private static final int[] PKCS8_KEY_BYTES = new int[] {0};

   /**
    * RSA private key, decoded once in the constructor and reused by every request to wrap that
    * request's AES key.
    */
   private final PrivateKey mKey;

   private final HostId mHostId;

   /**
    * New Instance
    *
    * @param hostId Host ID instance
    * @throws IOException
    * @throws NoSuchAlgorithmException
    * @throws NoSuchProviderException
    * @throws InvalidKeySpecException
    */
   public ActivationRequestWriter(HostId hostId)
      throws IOException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException
   {
      // Checked only when assertions are enabled; otherwise a null hostId fails later, in
      // createRequest.
      assert hostId != null;

      byte[] keyBytes = new byte[PKCS8_KEY_BYTES.length];

      int index = 0;

      // Each int is narrowed to a byte, keeping its low eight bits, so 200 becomes -56.
      for (int i : PKCS8_KEY_BYTES) {
         keyBytes[index++] = (byte) i;
      }

      PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
      KeyFactory kf = KeyFactory.getInstance("RSA");
      // Throws InvalidKeySpecException if the bytes are not a valid PKCS#8 RSA key, so no instance
      // is created.
      mKey = kf.generatePrivate(spec);
      mHostId = hostId;
   }

   /**
    * Request an Activation
    *
    * @throws NoSuchAlgorithmException
    * @throws IOException
    * @throws InvalidKeySpecException
    * @throws NoSuchProviderException
    * @throws SignatureException
    * @throws BadPaddingException
    * @throws IllegalBlockSizeException
    * @throws NoSuchPaddingException
    * @throws InvalidKeyException
    */
   public byte[] createRequest()
      throws NoSuchAlgorithmException, InvalidKeySpecException, IOException, InvalidKeyException, NoSuchPaddingException,
      IllegalBlockSizeException, BadPaddingException, SignatureException, NoSuchProviderException
   {
      // A new AES key is made on each call, so two requests for the same host give different
      // ciphertexts.
      KeyGenerator keyGen = KeyGenerator.getInstance("AES");
      SecretKey symKey = keyGen.generateKey();

      final HostId hostId = mHostId;
      byte[] hostIdBytes = hostId.getByteArray();
      String hostIdLabel = hostId.getLabel();
      byte[] hostProperties = hostId.getHostPropertiesAsByteArray();

      // The digest covers the ID bytes, then the label bytes in the platform default charset, then
      // the properties, and must be rebuilt in that order to be checked.
      byte[] digest = digest(ArrayUtils.addAll(ArrayUtils.addAll(hostIdBytes, hostIdLabel.getBytes()), hostProperties));

      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ZipOutputStream zos = new ZipOutputStream(bos);

      zos.putNextEntry(new ZipEntry("1"));
      zos.write(encrypt(symKey, hostIdBytes));
      zos.closeEntry();

      zos.putNextEntry(new ZipEntry("2"));
      zos.write(encrypt(symKey, hostIdLabel.getBytes()));
      zos.closeEntry();

      zos.putNextEntry(new ZipEntry("3"));
      zos.write(encrypt(symKey, digest));
      zos.closeEntry();

      zos.putNextEntry(new ZipEntry("4"));
      zos.write(encrypt(symKey, hostProperties));
      zos.closeEntry();

      // Entry 5 holds the raw AES key encoding, encrypted with the cipher named by mKey's
      // algorithm, which is RSA here.
      zos.putNextEntry(new ZipEntry("5"));
      byte[] encrypted = encrypt(mKey, symKey.getEncoded());
      zos.write(encrypted);
      zos.closeEntry();

      // finish writes the ZIP central directory, and the array is read only after close so the
      // archive is complete.
      zos.finish();
      zos.flush();
      zos.close();

      return bos.toByteArray();
   }

   protected byte[] encrypt(Key key, byte[] message)
      throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
      BadPaddingException, NoSuchProviderException
   {
      // The transformation is only the key's algorithm name, so mode and padding are the
      // provider's defaults.
      Cipher cipher = Cipher.getInstance(key.getAlgorithm());
      cipher.init(Cipher.ENCRYPT_MODE, key);
      return cipher.doFinal(message);
   }

   private byte[] digest(byte[] message)
      throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
      BadPaddingException, NoSuchProviderException
   {
      // Returns a 64-byte SHA-512 hash.
      MessageDigest messageDigest = MessageDigest.getInstance("SHA-512");
      return messageDigest.digest(message);
   }
}
