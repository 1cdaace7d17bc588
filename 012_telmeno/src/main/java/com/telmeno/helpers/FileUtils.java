package com.telmeno.helpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;

public class FileUtils implements FilenameFilter {

    /**
     * extension is never set here, so accept() accepts every name while it is null.
     */
    private String extension;

    /**
     * Returns true if filePath exists.
     * 
     * @param filePath
     *            complete filePath
     * @return true if the file path exists
     */
    public static boolean fileExists(String filePath) {
        File f = new File(filePath);
        return f.exists();
    }

    /**
     * Deletes the file.
     * 
     * @param filePath
     *            complete filePath
     * @return true if file is deleted
     * @throws Exception
     *             if the deletion fails with an error
     */
    public static boolean deleteFile(String filePath) throws Exception {
        File file = new File(filePath);
        return deleteRecursively(file);
    }

    /**
     * Children are deleted before the directory, because File.delete fails on a non-empty
     * directory. Failures of the children are ignored, and only the result for path itself is
     * returned.
     */
    public static boolean deleteRecursively(File path) throws IOException {
        if (path.isDirectory()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursively(child);
                }
            }
        }
        return path.delete();
    }

    @Override
    public boolean accept(File dir, String name) {
        return extension == null || name.endsWith(extension);
    }

    public static final void ensureDirectory(String path) {
        if (!new File(path).exists()) {
            // mkdirs creates any missing parents. A failure is silent, so callers cannot tell if
            // the directory exists afterwards.
            new File(path).mkdirs();
        }
    }
    
    /**
     * Helper to read a file contents
     * @param filePath
     *            complete filePath of the file to read
     */
    public static String readFileToString(String filePath) throws IOException{
    	StringBuffer fileData = new StringBuffer();
    	BufferedReader reader = null;
		 // FileReader uses the platform default charset. If a read throws, the reader is not
		 // closed.
		 reader = new BufferedReader(new FileReader(filePath));
		 char[] buf = new char[1024];
		 int numRead=0;
		 // Only numRead characters are appended, so a short final read does not repeat stale
		 // buffer content.
		 while((numRead=reader.read(buf)) != -1){
		     String readData = String.valueOf(buf, 0, numRead);
		     fileData.append(readData);
		 }
		 reader.close();
		 return fileData.toString();
    }
}
