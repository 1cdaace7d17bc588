package net.utils;

import java.io.File;

/**
 * A directory of this machine: an absolute path as given, a relative one in the user's home.
 */
public class LocalDirectory {
  
  /**
   * The directory
   */
  private File dir;
  
  /**
   * The constructor
   * 
   * @param name The path of the directory
   */
  public LocalDirectory(String name) {
    File file = new File(name);
    dir = file.isAbsolute() ? file : new File(System.getProperty("user.home"), name);
  }
  
  /**
   * @return The directory
   */
  public File getDir() {
    return dir;
  }
}
