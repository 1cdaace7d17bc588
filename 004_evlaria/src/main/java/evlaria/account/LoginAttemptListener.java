package evlaria.account;

public interface LoginAttemptListener {
    /** A login attempt ended (the regions it tried may be tried again). */
    void onLoginAttemptDone();
}
