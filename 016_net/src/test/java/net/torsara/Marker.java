package net.torsara;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * The made-up application the tests install: writes its arguments to the file "marker" in its directory.
 */
public class Marker {

  public static void main(String[] args) throws Exception {
    Path temp = Files.write(Paths.get("marker.tmp"), String.join(" ", args).getBytes("UTF-8"));
    Files.move(temp, Paths.get("marker"), StandardCopyOption.ATOMIC_MOVE);
  }
}
