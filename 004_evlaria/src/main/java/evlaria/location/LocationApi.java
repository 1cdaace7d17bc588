/*
 * One-method contract for refreshing the location request; implementations decide what that
 * involves.
 */
package evlaria.location;

public interface LocationApi {

    void updateLocationRequest();
}
