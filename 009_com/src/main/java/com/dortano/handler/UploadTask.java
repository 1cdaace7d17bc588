/*
 * Runnable that fetches the records not yet uploaded from SessionStore and hands them to
 * CloudClient in one call.
 */
package com.dortano.handler;

import com.dortano.cloud.CloudClient;
import com.dortano.cloud.SessionStore;

import java.util.ArrayList;

class UploadTask implements Runnable {
    final SN_MainHandler handler;

    UploadTask(SN_MainHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        ArrayList records = SessionStore.getUnuploaded();
        // A null or empty list ends the run without contacting the cloud client.
        if ((records == null) || (records.size() == 0))
            return;
        CloudClient.uploadData(records);
    }
}
