/*
 * Gives the JSON content type from the one-argument form; the two-argument form adds a
 * Content-Disposition header, e.g. a prefix of report gives attachment; filename="report.json".
 */
package metabase.query_processor.streaming;

import clojure.lang.AFunction;
import clojure.lang.Keyword;
import clojure.lang.RT;

/** stream-options :json: a JSON download, named after filename-prefix when one is given. */
public final class json$fn__34945 extends AFunction {

    public static final Keyword contentTypeKeyword = RT.keyword(null, "content-type");
    public static final Keyword headersKeyword = RT.keyword(null, "headers");
    public static final String CONTENT_TYPE = "application/json; charset=utf-8";

    public Object invoke(Object exportFormat) {
        return RT.map(contentTypeKeyword, CONTENT_TYPE);
    }

    public Object invoke(Object exportFormat, Object filenamePrefix) {
        // The prefix goes into the header through string conversion, so any object's toString is
        // used.
        return RT.map(contentTypeKeyword, CONTENT_TYPE, headersKeyword,
                RT.map("Content-Disposition", "attachment; filename=\"" + filenamePrefix + ".json\""));
    }
}
