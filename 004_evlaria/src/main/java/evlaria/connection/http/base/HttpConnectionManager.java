package evlaria.connection.http.base;

import evlaria.connection.http.callbacks.ConnectionExecutor;

/**
 * The transport the API managers send their requests through.
 */
public interface HttpConnectionManager extends ConnectionExecutor {
}
