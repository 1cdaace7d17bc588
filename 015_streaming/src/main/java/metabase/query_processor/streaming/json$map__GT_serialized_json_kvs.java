package metabase.query_processor.streaming;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Var;

/** map->serialized-json-kvs: the JSON key-value pairs of map m without the surrounding braces. */
public final class json$map__GT_serialized_json_kvs extends AFunction {

    public static final Var writeStrVar = RT.var("clojure.data.json", "write-str");

    public Object invoke(Object m) {
        String json = (String) ((IFn) writeStrVar.getRawRoot()).invoke(m);
        return json.substring(1, json.length() - 1);
    }
}
