/*
 * Declares the diagnostics endpoint paths, the codes naming each check and the report result
 * codes. It also declares operations that run each check and return pass or fail, send a report,
 * and fetch the configuration as JSON.
 */
package evlaria.diagnostics;

import org.json.JSONObject;

/**
 * Grouping of the diagnostics API paths, codes and test operations
 */
public interface DiagnosticsApi {

    //region API DIAGNOSTICS
    String END_POINT_API_TEST = "/test";
    String END_POINT_REAL_TIME_TEST = "/api/test";
    String END_POINT_API_CREATE_EVENT = "/test/create_event";
    String END_POINT_DIAGNOSTICS = "/diagnostics";
    String END_POINT_API_GET_DIAGNOSTICS_CONFIG = "/diagnostics/get_config";

    int DIAGNOSE_TASK_REST_RAILS = 1;
    int DIAGNOSE_TASK_REST_NODE = 2;
    int DIAGNOSE_TASK_WEB_SOCKET = 3;
    int DIAGNOSE_TASK_PUSH_RAILS = 4;
    int DIAGNOSE_TASK_PUSH_NODE = 5;
    int DIAGNOSE_TASK_REST_RAILS_TO_WEB_SOCKET = 6;
    /**
     * A code of its own, not a bit combination of the codes above.
     */
    int DIAGNOSE_TASK_ALL = 7;

    int RC_REPORT_SUCCESS = 0;
    int RC_REPORT_FAILED_CONNECTION = 1;
    int RC_REPORT_FAILED_API = 2;

    boolean testRestApi();

    boolean testPushFromApi();

    boolean testWebSocket();

    boolean testPushFromRealTime();

    boolean testRestRealTime();

    boolean testRestApiToWebsocket();

    JSONObject reportDiagnosticResult(BringgDiagnosticReport bringgDiagnosticReport);

    JSONObject getDiagnoseConfig();
    //endregion
}
