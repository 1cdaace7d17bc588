/*
 * Callback that receives a whole batch of items as one list.
 */
package evlaria.util;

import java.util.ArrayList;

public interface Reporter<TItem> {
    void report(ArrayList<TItem> item);
}
