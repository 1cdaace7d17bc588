/*
 * Supplies the ETAHomeSender instance, which is declared never to be null.
 */
package evlaria.providers;

import androidx.annotation.NonNull;

import evlaria.controllers.eta_to_home.ETAHomeSender;

public interface ETAHomeSenderProvider {

    @NonNull
    ETAHomeSender getEtaHomeSender();

}
