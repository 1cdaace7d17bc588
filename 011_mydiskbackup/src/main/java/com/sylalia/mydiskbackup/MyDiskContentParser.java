package com.sylalia.mydiskbackup;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.codec.binary.Base64;

/**
 * Object that's parsing the fetched data from myDisk. This object will create
 * a DirectoryModel of the server.
 * 
 */
public class MyDiskContentParser {
	/**
	 * Root of the tree built from the stream; entries are added to it on every call, so repeated
	 * updates accumulate into the same model.
	 */
	private DirectoryModel directoryModel;
	private char lastReadChar;
	private int lastReadInt;
	private String lastDirectoryPath;
	private String lastFileMD5;
	private String lastFileName;
	public long availableSpace;
	private Base64 base64;

	public MyDiskContentParser() {
		directoryModel = new DirectoryModel("root", null);
		lastDirectoryPath = "";
		lastFileMD5 = "";
		lastFileName = "";
		// Stays -1 until a '+' record has been read, so -1 means the server sent no space figure.
		availableSpace = -1;

		base64 = new Base64();
	}

	/**
	 * Update with a new layout of myDisk. The fetched directories and files are
	 * added to this parser's DirectoryModel.
	 * 
	 * @param user
	 * @param pass
	 * @return The DirectoryModel or null if unable to update
	 */
	public DirectoryModel uppdate(String user, String pass) {
		long t1 = System.currentTimeMillis();
		InputStream inputStream = null;
		try {
			URL url = new URL(
					System.getProperty("mydisk.url", "https://mydisk.se/") + "web/backup_api.php?user="
							+ URLEncoder.encode(user, "UTF-8")
							+ "&pass=" + URLEncoder.encode(pass, "UTF-8")
							+ "&formatting=md5");
			inputStream = url.openStream();

			// The stream is a flat run of records, each opened by a marker character and closed by
			// the same character: '#' directory, '|' md5, '&' file name, '+' free space. Any other
			// byte between records is skipped.
			while (readChar(inputStream)) {
				if (lastReadChar == '#') { // Means directory path comes next.
					readDirectory(inputStream);
					// Files that follow are placed under this directory until the next '#' record.
					directoryModel.mkdirs(lastDirectoryPath);
				} else if (lastReadChar == '|') { // Means md5 hash comes next.
					// The hash is only stored here; it is attached to the next file name read, so
					// a '|' record must precede its '&' record.
					readFileMD5(inputStream);
				} else if (lastReadChar == '&') { // Means file name comes next.
					readFileName(inputStream);
					// Example: directory "docs" and name "a.txt" give the path "docs/a.txt".
					directoryModel.addFile(lastDirectoryPath + "/" + lastFileName, lastFileMD5);
				} else if (lastReadChar == '+') { // Means available size (MB)
					long availableSpaceTemp;
					availableSpaceTemp = readAvailableSpace(inputStream);
					System.out.println("Available space in Mbytes: "
							+ availableSpaceTemp);
					// Example: 5 MB becomes 5 * 1024 * 1024 = 5242880 bytes; the long operand
					// keeps the product from overflowing int.
					availableSpace = availableSpaceTemp * 1024 * 1024;
					System.out.println("Available space in bytes: "
							+ availableSpace);
				}
			}

		} catch (IOException e) {
			return null;
		} catch (NullPointerException ee) {
			return null;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
		System.out.println("Uppdate of directorymodel took + "
				+ (System.currentTimeMillis() - t1) + " ms.");
		return directoryModel;
	}

	/**
	 * Reads one byte from the inputstream and make it a char. It also check for
	 * -1.
	 * 
	 * @param inputStream
	 * @return false if at EOF else true
	 * @throws IOException
	 */
	private boolean readChar(InputStream inputStream) throws IOException {
		lastReadInt = inputStream.read();
		// The cast is only meaningful while lastReadInt is not -1, which the caller checks before
		// using the char.
		lastReadChar = (char) lastReadInt;
		if (lastReadInt != -1)
			return true;
		else
			return false;
	}

	/**
	 * Read from the inputStream until the next '#'. Will store the directory
	 * path in the class global String lastDirectoryPath.
	 * 
	 * @param inputStream
	 * @throws IOException
	 */
	private void readDirectory(InputStream inputStream) throws IOException {
		lastDirectoryPath = "";
		// Loops until the closing '#'; an unclosed record at end of stream throws IOException,
		// here and in every reader below.
		while (true) {
			if (!readChar(inputStream))
				throw new IOException("Unexpected end of stream");
			if (lastReadChar == '#') {
				// The text between markers is Base64; it is decoded first and then turned back
				// into a String.
				lastDirectoryPath = new String(base64.decode(lastDirectoryPath.getBytes()));
				lastDirectoryPath = new String(lastDirectoryPath.getBytes(), "UTF8");
				return;
			} else {
				lastDirectoryPath = lastDirectoryPath
						.concat(String.valueOf(lastReadChar));
			}
		}
	}

	/**
	 * Read from inputstream until next '|'. Will store the md5 hash in the
	 * class global String lastFileMD5.
	 * 
	 * @param inputStream
	 * @throws IOException
	 */
	private void readFileMD5(InputStream inputStream) throws IOException {
		lastFileMD5 = "";
		while (true) {
			if (!readChar(inputStream))
				throw new IOException("Unexpected end of stream");
			if (lastReadChar == '|') {
				return;
			} else {
				lastFileMD5 = lastFileMD5.concat(String.valueOf(lastReadChar));
			}
		}
	}

	/**
	 * Read from inputstream until the next '&'. Will store the file name in
	 * class global String.
	 * 
	 * @param inputStream
	 * @throws IOException
	 */
	private void readFileName(InputStream inputStream) throws IOException {
		lastFileName = "";
		while (true) {
			if (!readChar(inputStream))
				throw new IOException("Unexpected end of stream");
			if (lastReadChar == '&') {
				lastFileName = new String(base64.decode(lastFileName.getBytes()));
				lastFileName = new String(lastFileName.getBytes(), "UTF8");
				return;
			} else {
				lastFileName = lastFileName.concat(String.valueOf(lastReadChar));
			}
		}
	}

	/**
	 * Read from inputstream until the next '+' which hopefully contain the
	 * available space on the server.
	 * 
	 * @param inputStream
	 * @return The available space on the server
	 * @throws IOException
	 */
	private int readAvailableSpace(InputStream inputStream) throws IOException {
		String temp = "";
		while (true) {
			if (!readChar(inputStream))
				throw new IOException("Unexpected end of stream");
			if (lastReadChar == '+') {
				System.out.println("Available size in mb = " + temp);
				// Throws NumberFormatException on non-digits; that exception is not caught in
				// uppdate.
				return Integer.parseInt(temp);
			} else {
				temp = temp.concat(String.valueOf(lastReadChar));
			}
		}
	}

	public static void main(String args[]) {

		MyDiskContentParser parser = new MyDiskContentParser();
		DirectoryModel dirModel = parser.uppdate("alice", "alice");
		System.out.println(parser.availableSpace);

		dirModel.printStructure();

	}
}
