/*
 * Callback for home-region events: arriving, leaving, and exit-region triggers carrying an int
 * state.
 */
package evlaria.location.home;

public interface HomeRegionInteractionCallback {

    void onTriggerForExitRegion(int goingState);

    void onGotHome();

    void onLeftHome();

}
