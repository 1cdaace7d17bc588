/*
 * Callback that receives one Double value for each pathway name.
 */
package com.telvizo.labs.enviz.data;

public interface ValueConsumer {
	void accept(String pathwayName, Double value);
}
