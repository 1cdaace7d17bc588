/*
 * Gzips text and Base64-encodes it, and reverses both steps, either on plain strings or inside a
 * message JSON whose std_data.parameter is swapped for, or restored from, a {"compressed_data":
 * ...} wrapper. Bytes are converted with the platform default charset in both directions, so
 * non-ASCII text round-trips only when both sides share that default.
 */
package com.drarenor.app.log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * gzip 压缩工具类
 */
public class CompressUtil {

	private static Log log = LogFactory.getLog(CompressUtil.class);
	/**
	 * One parser instance is shared by every static method.
	 */
	private static JsonParser jsonParser = new JsonParser();

	/**
	 * 解压缩
	 * 
	 * @param compressedStr   压缩的字符串
	 * @return 解压后的字符串
	 */
	public static String uncompress(String compressedStr) {

		// On any decode or gunzip failure the error is logged and rethrown as an unchecked exception.
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		ByteArrayInputStream input = new ByteArrayInputStream(Base64.decodeBase64(compressedStr));
		try (GZIPInputStream gzipInputStream = new GZIPInputStream(input)) {
			byte[] buffer = new byte[1024];
			int n;
			// read returns -1 at end of stream; until then the data is copied in 1024-byte chunks.
			while ((n = gzipInputStream.read(buffer)) >= 0) {
				output.write(buffer, 0, n);
			}
		} catch (Exception e) {
			log.error(e);
			throw new IllegalArgumentException(e);
		}
		return new String(output.toByteArray());
	}


	/**
	 * 压缩
	 *
	 * @param str  要压缩的字符串
	 * @return 返回压缩后的字符串
	 */
	public static String compress(String str) {

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(output)) {
			gzipOutputStream.write(str.getBytes());
		} catch (Exception e) {
			// Failures are logged only, not rethrown, and the Base64 of whatever output holds at
			// that point is returned.
			log.error(e);

		}

		return Base64.encodeBase64String(output.toByteArray());
	}

	/**
	 * uncompress message body.
	 * 
	 * @param compressedBody
	 * @return uncompressed body
	 */
	public static String uncompressBody(String compressedBody) {
		// A missing key, wrong type or bad payload falls to the catch, and the input is returned
		// unchanged.
		try {
			JsonObject messageJson = jsonParser.parse(compressedBody).getAsJsonObject();

			String msg = CompressUtil.uncompress(messageJson.get("std_data").getAsJsonObject().get("parameter")
					.getAsJsonObject().get("compressed_data").getAsString());
			// The decompressed text is parsed back so that parameter is again a JSON element, not
			// a string.
			messageJson.get("std_data").getAsJsonObject().add("parameter", jsonParser.parse(msg));
			return messageJson.toString();
		} catch (Exception e) {
			log.error(e);
			return compressedBody;
		}
	}

	/**
	 * compress message body
	 * 
	 * @param body
	 * @return message string
	 */
	public static String compressBody(String body) {
		try {
			JsonObject messageJson = jsonParser.parse(body).getAsJsonObject();
			// parameter is serialized with toString, so any JSON element, not only an object, is
			// compressed.
			String compressedParameterText = CompressUtil
					.compress(messageJson.get("std_data").getAsJsonObject().get("parameter").toString());

			JsonObject compressedParameter = new JsonObject();
			compressedParameter.addProperty("compressed_data", compressedParameterText);
			messageJson.get("std_data").getAsJsonObject().add("parameter", compressedParameter);
			return messageJson.toString();
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
			return body;
		}
	}

}
