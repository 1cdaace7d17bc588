package net.utils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.List;

public final class Utils {
  
  /**
   * The locks held while this program runs
   */
  private static final List<FileLock> LOCKS = new ArrayList<FileLock>();
  
  /**
   * The constructor
   */
  private Utils() {
    
  }
  
  /**
   * Locks the given file for this program, so that only one instance runs at a time.
   * 
   * @param file The lock file
   * 
   * @return True if the lock was taken, false if another instance holds it
   */
  public static boolean lockInstance(File file) {
    RandomAccessFile raf = null;
    try {
      raf = new RandomAccessFile(file, "rw");
      FileLock lock = raf.getChannel().tryLock();
      if (lock != null) {
        synchronized (LOCKS) {
          LOCKS.add(lock);
        }
        return true;
      }
    } catch (IOException | OverlappingFileLockException ex) {
      // held by another instance or not lockable
    }
    close(raf);
    return false;
  }
  
  /**
   * Closes the given object quietly.
   * 
   * @param closeable The object to close, may be null
   */
  public static void close(Closeable closeable) {
    if (closeable == null)
      return;
    try {
      closeable.close();
    } catch (IOException ioex) {
      
    }
  }
  
  /**
   * Copies the input stream into the output stream.
   * 
   * @param in The stream to read from
   * @param out The stream to write to
   * 
   * @throws IOException If an error occurred while copying
   */
  public static void copyStream(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    int read;
    while ((read = in.read(buffer)) != -1)
      out.write(buffer, 0, read);
  }
}
