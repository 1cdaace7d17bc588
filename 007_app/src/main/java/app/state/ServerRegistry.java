/*
 * Static list of known socket addresses plus the one currently selected.
 */
package app.state;

import com.milatro.common.SocketAddress;

import java.util.ArrayList;

public final class ServerRegistry {
  public static ArrayList<SocketAddress> addresses = new ArrayList<>();
  public static SocketAddress currentAddress;
}
