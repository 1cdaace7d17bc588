/*
 * Operations a request cache offers: load all through a callback, clear, add, delete.
 */
package evlaria.storage.cachestorage;

import evlaria.connection.http.models.WrappedRequest;

public interface Storeable {
    void getAllRequests(RequestCacheDB.DataBaseCallBack callBack);

    void clear();

    void add(WrappedRequest request);

    void delete(WrappedRequest request);
}
