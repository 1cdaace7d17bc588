package net.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An input stream that informs its listeners about the bytes read.
 */
public class DownloadStream extends FilterInputStream {
  
  /**
   * The length of the content
   */
  private long contentLength;
  
  /**
   * The bytes read so far
   */
  private long trafic;
  
  /**
   * The download listeners
   */
  private List<IDownloadListener> listeners = new ArrayList<IDownloadListener>();
  
  /**
   * The constructor
   * 
   * @param in The stream to read from
   * @param contentLength The length of the content, or a negative value if unknown
   */
  public DownloadStream(InputStream in, long contentLength) {
    super(in);
    this.contentLength = contentLength;
  }
  
  @Override
  public int read() throws IOException {
    int b = super.read();
    if (b != -1)
      progress(1);
    return b;
  }
  
  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int read = super.read(b, off, len);
    if (read > 0)
      progress(read);
    return read;
  }
  
  /**
   * Informs the listeners about the bytes read.
   * 
   * @param read The bytes read now
   */
  private void progress(int read) {
    trafic += read;
    int percent = contentLength > 0 ? (int) (trafic * 100 / contentLength) : 0;
    synchronized (listeners) {
      for (IDownloadListener listener : listeners)
        listener.progress(trafic, contentLength, percent);
    }
  }
  
  /**
   * Adds a listener to the list of listeners.
   * 
   * @param listener The listener to add to the list
   */
  public void addListener(IDownloadListener listener) {
    synchronized (listeners) {
      listeners.add(listener);
    }
  }
  
  /**
   * Removes all listeners from the list.
   */
  public void clearListeners() {
    synchronized (listeners) {
      listeners.clear();
    }
  }
}
