package metabase.query_processor.streaming;

import clojure.lang.AFunction;
import clojure.lang.RT;

/** stream-options :api: the full response is read by the client, so it names no download. */
public final class json$fn__34954 extends AFunction {

    public Object invoke(Object exportFormat) {
        return RT.map(json$fn__34945.contentTypeKeyword, json$fn__34945.CONTENT_TYPE);
    }

    public Object invoke(Object exportFormat, Object filenamePrefix) {
        return invoke(exportFormat);
    }
}
