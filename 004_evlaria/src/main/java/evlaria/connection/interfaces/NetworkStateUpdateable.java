/*
 * Lets a caller push a new network state to an implementer.
 */
package evlaria.connection.interfaces;

import evlaria.connection.enums.StateNetwork;

public interface NetworkStateUpdateable {
    void updateState(StateNetwork newState);
}
