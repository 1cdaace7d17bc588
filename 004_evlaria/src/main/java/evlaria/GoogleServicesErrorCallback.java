package evlaria;

/**
 * Told when Google Play services can't serve a request (the services' status code).
 */
public interface GoogleServicesErrorCallback {
    void onGoogleServicesError(int statusCode);
}
