package com.dortano.handler;

import com.dortano.cloud.CloudClient;
import com.dortano.cloud.SessionStore;

import java.util.ArrayList;

class UploadTask implements Runnable {
    final SN_MainHandler handler;

    UploadTask(SN_MainHandler sn_MainHandler) {
        this.handler = sn_MainHandler;
    }

    @Override
    public void run() {
        // Nothing is uploaded when the store returns null or an empty list.
        ArrayList localArrayList = SessionStore.getUnuploaded();
        if ((localArrayList == null) || (localArrayList.size() == 0))
            return;
        // Only a non-empty list of unuploaded records reaches the cloud client.
        CloudClient.uploadData(localArrayList);
    }
}
