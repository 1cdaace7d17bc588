package net.utils.json;

/**
 * A JSON object, parsed by org.json.
 */
public class JSONObject extends org.json.JSONObject {
  
  /**
   * The constructor
   * 
   * @param source The JSON text of an object
   */
  public JSONObject(String source) {
    super(source);
  }
}
