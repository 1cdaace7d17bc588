package it.oberon.eem.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the files of a folder for upload.
 */
final class ZipArchiver {

	/** Zips the files directly inside dir (not its sub-folders) into zipPath. */
	static void zipFolder(String dir, String zipPath) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath));
		try {
			for (File file : new File(dir).listFiles()) {
				if (file.isFile()) {
					zip.putNextEntry(new ZipEntry(file.getName()));
					Files.copy(file.toPath(), zip);
					zip.closeEntry();
				}
			}
		} finally {
			zip.close();
		}
	}
}
