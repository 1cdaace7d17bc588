/*
 * Streams the full API response using the helpers of json$fn__34947: begin opens the data object
 * and its rows array, each row is written as it comes with commas between, and finish closes the
 * array, then writes the other keys of :data and closes that object, then the top-level keys other
 * than :data and closes the outer object.
 */
package metabase.query_processor.streaming;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Var;

import java.io.Writer;

/**
 * streaming-results-writer :api: streams the full response, {"data":{"rows":[...], cols and the other data
 * keys}, row_count, status and the other top-level keys}.
 */
public final class json$fn__34957 extends AFunction {

    public static final Var mapToKvsVar = RT.var("metabase.query-processor.streaming.json", "map->serialized-json-kvs");
    public static final Keyword dataKeyword = RT.keyword(null, "data");
    public static final Keyword rowsKeyword = RT.keyword(null, "rows");

    public Object invoke(Object exportFormat, Object os) {
        Writer out = json$fn__34947.writerOn(os);
        // A one-element array, so the row function can increment it.
        int[] rowCount = {0};
        return json$fn__34947.resultsWriter(new AFunction() {
            public Object invoke(Object writer, Object initialMetadata) {
                return json$fn__34947.write(out, "{\"data\":{\"rows\":[");
            }
        }, new AFunction() {
            public Object invoke(Object writer, Object row) {
                json$fn__34947.write(out, rowCount[0]++ == 0 ? "" : ",");
                // Rows are written as given, not keyed by column names.
                return ((IFn) json$fn__34947.writeVar.getRawRoot()).invoke(row, out);
            }
        }, new AFunction() {
            public Object invoke(Object writer, Object finalMetadata) {
                json$fn__34947.write(out, "]");
                // E.g. data holding rows and cols writes ",", the cols pair and "}", then the
                // top-level row_count and status after another comma, and the final "}".
                writeKvs(out, RT.dissoc(RT.get(finalMetadata, dataKeyword), rowsKeyword));
                writeKvs(out, RT.dissoc(finalMetadata, dataKeyword));
                return json$fn__34947.flush(out);
            }
        });
    }

    /** Closes the object being written after the key-value pairs of m, when it has any. */
    static void writeKvs(Writer out, Object m) {
        // RT.count is 0 for an empty map or null, so only "}" is written and no stray comma
        // appears.
        String kvs = RT.count(m) == 0 ? "" : "," + ((IFn) mapToKvsVar.getRawRoot()).invoke(m);
        json$fn__34947.write(out, kvs + "}");
    }
}
