/*
 * Reports the current activity and its confidence, each as an int.
 */
package evlaria.providers;

public interface LastUserActivityProvider {

    int getCurrentActivity();

    int getCurrentActivityConfidence();
}
