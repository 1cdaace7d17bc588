package com.telmeno.helpers;

import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * This class copies out the files from /assets/ needed for internal operation.
 * 
 */
public class AssetCopier {

    /**
     * Constant for root of SDCard.
     */
    public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().toString() + "/";

    /**
     * Asset manager used to read /assets/, null when no context was given.
     */
    private AssetManager assetManager;

    /**
     * constructor.
     * 
     * @param myContext
     *            needed to access /assets/
     */
    public AssetCopier(ContextWrapper myContext) {
        // Without a context there is no asset manager, and every copy method below then returns at
        // once and does nothing.
        if (myContext == null) {
            Logger.error(getClass().getName(), "null reference in AssetCopier constructor");
            assetManager = null;
            return;
        }
        assetManager = myContext.getAssets();
    }

    /**
     * this function creates a directory in local file system if necessary.
     * 
     * @param dirName
     *            name of subdirectory to create
     */
    public static void createDirectory(String dirName) {
        // mkdirs also creates missing parent directories, and it returns false without throwing
        // when the directory already exists, so calling this twice is harmless.
        Logger.info(AssetCopier.class.getCanonicalName(), "creating directory : " + dirName);
        try {
            new File(dirName).mkdirs();
        } catch (Exception e) {
            Logger.error(AssetCopier.class.getCanonicalName(), "ERROR : " + e.toString() + "\n");
        }
    }

    /**
     * this function copies out a file from /assets to the local sdcard.
     * 
     * @param fileName
     *            name of input file in /assets/
     * @param subDirName
     *            subdirectory of /assets/ holding the file, or empty
     * @param outDirName
     *            name of output directory
     */
    public void copyAssetFile(String fileName, String subDirName, String outDirName) {
        if (assetManager == null) {
            return;
        }
        String inFileName;
        // An empty subDirName means the file sits at the root of /assets/, so no leading slash is
        // added. A null subDirName throws here.
        if (subDirName.length() > 0) {
            inFileName = subDirName + "/" + fileName;
        } else {
            inFileName = fileName;
        }
        InputStream inputStream = null;
        OutputStream outputStream = null;
        // The 2000-byte buffer only sets the chunk size; files of any length are copied in a loop.
        byte[] inData = new byte[2000];
        int noOfBytes;

        try {
            inputStream = assetManager.open(inFileName);
        } catch (IOException e) {
            Logger.error(getClass().getName(), "ERROR in copyAssetFile(): " + e.toString());
            return;
        }

        try {
            // The output keeps only fileName, not subDirName, so "fonts/a.ttf" is written as
            // outDirName/a.ttf.
            outputStream = new FileOutputStream(outDirName + "/" + fileName);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "ERROR in copyAssetFile(): " + e.toString());
            // The input stream is already open at this point and must be closed before returning,
            // or the asset handle stays open.
            try {
                inputStream.close();
            } catch (IOException e1) {
            }
            return;
        }

        try {
            // The loop stops on -1 at end of stream. It would also stop on a zero-length read.
            while ((noOfBytes = inputStream.read(inData)) > 0) {
                outputStream.write(inData, 0, noOfBytes);
            }
            // The streams are closed here on the success path. If read or write throws, the catch
            // below closes both.
            inputStream.close();
            outputStream.close();

        } catch (IOException e) {
            Logger.error(getClass().getName(), "ERROR in copyAssetFile(): " + e.toString());
            try {
                inputStream.close();
            } catch (IOException e1) {
            }
            try {
                outputStream.close();
            } catch (IOException e1) {
            }
            new File(outDirName + "/" + fileName).delete();
        }
    }

    /**
     * this function copies out a file from /assets to the local sdcard.
     * 
     * @param fileName
     *            name of input file in /assets/
     * @param outDirName
     *            name of output directory
     */
    public void copyAssetFile(String fileName, String outDirName) {
        // This overload has no subdirectory, so fileName is used both as the asset path and as the
        // output name. A nested name like "a/b.txt" also needs outDirName/a to exist.
        copyAssetFile(fileName, "", outDirName);
    }

    /**
     * This copies a plain file to another path, creating or truncating the target. If the source
     * cannot be opened, the method only logs and returns without creating the target.
     */
    public static void copyFile(String inFileName, String outFileName) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        byte[] inData = new byte[2000];

        int noOfBytes;
        try {
            inputStream = new FileInputStream(inFileName);
        } catch (IOException e) {
            Logger.error(AssetCopier.class.getCanonicalName(), "ERROR in copyFile: " + e.toString());
            return;
        }
        try {
            outputStream = new FileOutputStream(outFileName);
        } catch (Exception e) {
            Logger.error(AssetCopier.class.getCanonicalName(), "ERROR in copyFile: " + e.toString());
            try {
                inputStream.close();
            } catch (IOException e1) {
            }
            return;
        }
        try {
            while ((noOfBytes = inputStream.read(inData)) > 0) {
                outputStream.write(inData, 0, noOfBytes);
            }
            inputStream.close();
            outputStream.close();

        } catch (IOException e) {
            Logger.error(AssetCopier.class.getCanonicalName(), "ERROR in copyFile: " + e.toString());
            try {
                inputStream.close();
            } catch (IOException e1) {
            }
            try {
                outputStream.close();
            } catch (IOException e1) {
            }
        }

    }

    /**
     * this function copies out a directory from /assets to the local sdcard.
     * 
     * @param dirName
     *            name of directory in /assets/
     * @param parentDir
     *            directory under which the output directory is created
     * @param overwrite
     *            true to overwrite existing files
     */
    public void copyAssetDirectory(String dirName, String parentDir, boolean overwrite) {
        // This copies a single level only. Each entry is copied as a file, and subdirectories are
        // not descended into.
        if (assetManager == null) {
            return;
        }
        // The output directory mirrors the asset name under parentDir. For example, "maps" with
        // parentDir "/sdcard/app" becomes "/sdcard/app/maps".
        String outDirName = parentDir + "/" + dirName;
        createDirectory(outDirName);
        try {
            String[] files = assetManager.list(dirName);
            for (int i = 0; i < files.length; i++) {
                File sdcardFileName = new File(outDirName, files[i]);
                // Existing files are kept unless overwrite is true, so repeated calls copy only
                // what is missing.
                if (!sdcardFileName.exists() || overwrite) {
                    copyAssetFile(files[i], dirName, outDirName);
                }
            }
        } catch (IOException e) {
            Logger.error(getClass().getName(), "ERROR in copyAssetDirectory : " + e.toString());
        }
    }

    /**
     * Copies all documents from one directory to another. (including subdirectories).
     * 
     * @param dirName
     *            name of directory in /assets/
     * @param outDirName
     *            name of output directory
     * @param overwrite
     *            true if overwrite
     * @param level
     *            level of recursion
     */
    public void copyAssetAllDirectories(String dirName, String outDirName, boolean overwrite, int level) {
        // Level 0 means dirName is a top-level asset. Deeper levels carry the full relative path
        // in dirName, so output paths keep the asset tree shape under outDirName.
        if (assetManager == null) {
            return;
        }
        try {
            // list() returns an empty array both for a file and for an empty directory. Both cases
            // take the file branch, where opening an empty directory fails and is only logged.
            String[] files = assetManager.list(dirName);
            // an entry without children is treated as a file
            if (files.length == 0) {
                // create file if it does not exist
                File sdcardFileName = new File(outDirName, dirName);
                if (!sdcardFileName.exists() || overwrite) {
                    Logger.debug(this.getClass().getName(), "copyAssetFile : " + dirName);
                    copyAssetFile(dirName, outDirName);
                }
            } else { // directory has files
                createDirectory(outDirName + "/" + dirName);
                // copy all files under the directory
                for (int i = 0; i < files.length; i++) {
                    // Filter out filenames that we don't want

                    if (files[i].equals("webkit") || files[i].equals("images") || files[i].equals("sounds")
                            || files[i].contains(".jar")) {
                        // dont copy these files
                    } else {
                        Logger.debug(getClass().getName(), "copyAssetDirectory : " + dirName + "/" + files[i]);
                        // The child name alone is used only at level 0 when dirName is the
                        // assets root "".
                        if (level >= 1 || dirName.length() > 0) {
                            // not top level; append the dirName to path
                            copyAssetAllDirectories(dirName + "/" + files[i], outDirName, overwrite, level + 1);
                        } else {
                            // top level
                            copyAssetAllDirectories(files[i], outDirName, overwrite, level + 1);
                        }
                    }
                }
            } // end check for zero files
        } catch (IOException e) {
            Logger.error(getClass().getName(), "ERROR in copyAssetDirectory : " + e.toString());
        }
    }

    /**
     * Only the direct children of stackerDir are deleted. Any child that is itself a non-empty
     * directory fails to delete, which then makes the delete of stackerDir fail too.
     */
    public static void deleteAllAssetsFromSDCard(File assetsDir, File stackerDir) {

        try {
            // stackerDir may be null, but assetsDir must not be. A null assetsDir throws at delete
            // and ends up in the catch below.
            if (null != stackerDir) {
                if (stackerDir.exists()) {
                    if (stackerDir.isDirectory()) {
                        // go through its contents and delete the files
                        String[] stackerContents = stackerDir.list();
                        for (String fileName : stackerContents) {
                            String path = stackerDir.getCanonicalPath() + "/" + fileName;
                            File file = new File(path);
                            if (file == null || false == file.delete()) {
                                Logger.info(AssetCopier.class.getName(), "Error deleting file in "
                                        + stackerDir.getCanonicalPath());
                            }
                        }
                    }
                    // now delete the folder

                    if (false == stackerDir.delete()) {
                        Logger.info(AssetCopier.class.getName(), "Error deleting " + stackerDir.getCanonicalPath());
                    }
                }
            }

            // now delete the assets folder
            if (false == assetsDir.delete()) {
                Logger.info(AssetCopier.class.getName(),
                        "Error deleting " + assetsDir.getCanonicalPath() + " (directory is probably not empty)");
            }
        } catch (Exception ex) {
            Logger.info(AssetCopier.class.getName(), "Error managing data: " + ex.getMessage());
        }
    }
}
