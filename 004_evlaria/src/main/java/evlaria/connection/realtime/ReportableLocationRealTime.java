package evlaria.connection.realtime;

import androidx.annotation.NonNull;

import evlaria.models.LocationReportData;

/**
 * Forwards location reports over the real time connection
 */
public interface ReportableLocationRealTime {

  /**
   * Forwards one location report; data must not be null.
   */
  void reportLocation(@NonNull LocationReportData data);

  boolean isConnected();
}
