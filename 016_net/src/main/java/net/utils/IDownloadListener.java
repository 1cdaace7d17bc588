package net.utils;

public interface IDownloadListener {

  /**
   * Informs about the progress of a download.
   * 
   * @param trafic The bytes read so far
   * @param contentLength The length of the content, or a negative value if unknown
   * @param percent The percentage read so far
   */
  public void progress(long trafic, long contentLength, int percent);
}
