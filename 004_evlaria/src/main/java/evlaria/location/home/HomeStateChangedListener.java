package evlaria.location.home;

/**
 * Told when the driver got home or left home.
 */
public interface HomeStateChangedListener {
    void onGotHome();

    void onLeftHome();
}
