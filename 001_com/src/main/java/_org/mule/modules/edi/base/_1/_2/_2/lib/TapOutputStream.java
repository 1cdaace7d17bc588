/*
 * Each write and flush goes to out first, then to tap, so an exception from out leaves tap without
 * those bytes.
 */
package _org.mule.modules.edi.base._1._2._2.lib;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes everything to the output and a copy to the tap; closing closes both.
 */
public class TapOutputStream extends OutputStream {

  private final OutputStream out;
  private final OutputStream tap;

  public TapOutputStream(OutputStream out, OutputStream tap) {
    this.out = out;
    this.tap = tap;
  }

  @Override
  public void write(int b) throws IOException {
    out.write(b);
    tap.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    out.write(b, off, len);
    tap.write(b, off, len);
  }

  @Override
  public void flush() throws IOException {
    out.flush();
    tap.flush();
  }

  @Override
  public void close() throws IOException {
    // The finally closes tap even when out.close() throws; if both throw, the caller sees tap's
    // exception, which replaces out's.
    try {
      out.close();
    } finally {
      tap.close();
    }
  }
}
