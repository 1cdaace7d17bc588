/*
 * Static helpers that work on path strings: existence checks, deletion, extension stripping, and
 * wildcard listing or deletion through WildcardFilenameFilter. Listings are sorted by name, and a
 * directory that cannot be listed counts as empty.
 */
package it.oberon.eem.file;

import it.oberon.eem.http.WildcardFilenameFilter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;

public final class FileUtils {

	static {
		new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");
	}


	public static boolean exists(String fileName){
		File file = new File(fileName);
		if(file.exists()){
			return true;
		}
		else
			return false;
	}

	public static boolean deleteFile(String filePath){
		File f = new File(filePath);
		if( f.exists() ){
			// The result of delete is ignored, so true only means the file existed.
			f.delete();
			return true;
		}
		else
			return false;
	}

	public static String removeExtension(String fileName){
		File f = new File(fileName);
		String name = f.getName();
		// Only the last path element is examined, so a/b/report.tar.gz gives report.tar without
		// its directory. A name with no dot returns the full input path instead.
		if(name.lastIndexOf(".")!=-1){
			return name.substring(0, name.lastIndexOf("."));
		}
		else {
			return fileName; // no extension, return original name
		}
	}

	public static String[] listFiles(String dirPath, String pattern) {
		File   dir = new File(dirPath);
		WildcardFilenameFilter filter = new WildcardFilenameFilter();
		filter.pattern = pattern;
		// File.list returns null when the directory is missing or unreadable; that counts as no
		// files.
		String[] children = dir.list(filter);
		if (children == null) return new String[0];
		Arrays.sort(children);
		return children;
	}

       	public static void createDirectory(String directory) {
       		File basedir = new File(directory);
                // Unlike mkdirs, mkdir creates nothing when a parent directory is missing.
                if (basedir.exists() == false) basedir.mkdir();
       	}

	public static void sortMatching(String outPutDir, String pattern) {
                File   dir = new File(outPutDir);
                WildcardFilenameFilter filter = new WildcardFilenameFilter();
                filter.pattern = pattern;
                String[] children = dir.list(filter);
                if (children == null) return;
               	Arrays.sort(children);
	}

        public static void deleteMatching(String outPutDir, String pattern) {
                File   dir = new File(outPutDir);
                WildcardFilenameFilter filter = new WildcardFilenameFilter();
                filter.pattern = pattern;
                String[] children = dir.list(filter);
                if (children == null) return;
                Arrays.sort(children);
		if (children.length > 0) {
			for (int h = 0; h < children.length; h++)
			{
				// list returns bare names, so each one is rejoined to the directory before
				// deletion; failed deletions are ignored.
				File f = new File(outPutDir + "/" + children[h]);
				if( f.exists()){
					f.delete();
				}
			}
		}
        }
}
