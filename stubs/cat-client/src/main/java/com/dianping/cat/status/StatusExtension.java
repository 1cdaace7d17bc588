// Stand-in for the CAT monitoring client: extra figures for the heartbeat.
package com.dianping.cat.status;

import java.util.Map;

public interface StatusExtension {

    String getId();

    String getDescription();

    Map<String, String> getProperties();
}
