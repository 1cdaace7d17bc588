/*
 * Callback that receives the updated JSON of one record, identified by its model kind and id.
 */
package evlaria.storage.db

import org.json.JSONObject

interface DbJsonListener {
    fun onJsonUpdated(dbModel: Models, id: Long, jsonObject: JSONObject)
}
