package com.telmeno.naosdk.api;

/**
 * Starts each requested thread as a plain Java thread named after its id.
 */
public abstract class JavaPlatformThreads extends IPlatformThreadFactory {

    @Override
    public void createThread(final String pcid, final ThreadFunc pff) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                pff.run();
            }
        }, pcid);
        thread.start();
    }
}
