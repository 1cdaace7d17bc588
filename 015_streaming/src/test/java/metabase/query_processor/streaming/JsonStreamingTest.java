/*
 * Checks the JSON export namespace from Java through Clojure's API. Requiring the namespace once
 * must register json and api methods on the interface multimethods, and the tests then call those
 * methods as a caller would. The stream helper drives a writer through begin!, write-row! and
 * finish! in that order over an in-memory stream. Results are compared after parsing the text
 * back, so key order and whitespace only matter where a test compares exact text.
 */
package metabase.query_processor.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import clojure.java.api.Clojure;
import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.MultiFn;
import clojure.lang.RT;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

public class JsonStreamingTest {

    static final String INTERFACE = "metabase.query-processor.streaming.interface";

    @BeforeClass
    public static void requireNamespace() {
        // Loading the namespace is what adds its methods to the interface multimethods and defines
        // the private var, so the tests below depend on this having run first.
        Clojure.var("clojure.core", "require").invoke(Clojure.read("metabase.query-processor.streaming.json"));
    }

    static Object kw(String name) {
        // A keyword with no namespace, e.g. kw("cols") gives :cols.
        return RT.keyword(null, name);
    }

    /** Streams rows through the export format's writer as a caller of the interface does, returning the text. */
    static String stream(String exportFormat, Object cols, Object finalMetadata, Object... rows) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Object writer = Clojure.var(INTERFACE, "streaming-results-writer").invoke(kw(exportFormat), os);
        Clojure.var(INTERFACE, "begin!").invoke(writer, RT.map(kw("cols"), cols));
        for (Object row : rows) {
            Clojure.var(INTERFACE, "write-row!").invoke(writer, row);
        }
        Clojure.var(INTERFACE, "finish!").invoke(writer, finalMetadata);
        // The bytes are decoded as UTF-8, so a value such as Zürich comes back intact only if the
        // writer wrote UTF-8.
        return os.toString(StandardCharsets.UTF_8);
    }

    static Object parse(String json) {
        // read-str gives string keys and Long integers, which is why the expected maps below use
        // "id" and 1L.
        return Clojure.var("clojure.data.json", "read-str").invoke(json);
    }

    @Test
    public void requireRegistersTheMethodsAndTheNamespace() {
        for (String multi : new String[]{"stream-options", "streaming-results-writer"}) {
            IPersistentMap methods = ((MultiFn) RT.var(INTERFACE, multi).deref()).getMethodTable();
            assertTrue(multi, methods.containsKey(kw("json")) && methods.containsKey(kw("api")));
        }
        assertEquals(Boolean.TRUE, RT.var("metabase.query-processor.streaming.json", "map->serialized-json-kvs").meta()
                .valAt(kw("private")));
    }

    @Test
    public void streamOptionsGiveTheContentTypeAndNameOnlyTheJsonDownload() {
        IFn options = Clojure.var(INTERFACE, "stream-options");
        IPersistentMap json = (IPersistentMap) options.invoke(kw("json"), "query_result");
        assertEquals("application/json; charset=utf-8", json.valAt(kw("content-type")));
        assertEquals("attachment; filename=\"query_result.json\"",
                ((IPersistentMap) json.valAt(kw("headers"))).valAt("Content-Disposition"));
        // Without a filename argument, the json options have no :headers entry at all.
        assertNull(((IPersistentMap) options.invoke(kw("json"))).valAt(kw("headers")));
        IPersistentMap api = (IPersistentMap) options.invoke(kw("api"), "query_result");
        // For api the whole options map must be just the content type, so any extra key fails this
        // equality.
        assertEquals(RT.map(kw("content-type"), "application/json; charset=utf-8"), api);
    }

    @Test
    public void jsonWriterStreamsAnArrayOfRowMaps() {
        Object cols = RT.vector(RT.map(kw("name"), "id"), RT.map(kw("name"), kw("city")));
        String out = stream("json", cols, RT.map(), RT.vector(1, "Zürich"), RT.vector(2, null));
        // Each row becomes an object keyed by column name: the keyword name :city comes out as the
        // string "city", and a nil cell as JSON null.
        assertEquals(RT.vector(RT.map("id", 1L, "city", "Zürich"), RT.map("id", 2L, "city", null)), parse(out));
    }

    @Test
    public void apiWriterStreamsTheFullResponseWithItsMetadata() {
        Object cols = RT.vector(RT.map(kw("name"), "id"), RT.map(kw("name"), "name"));
        // The expected output puts the streamed rows inside data next to the cols from this final
        // metadata, with row_count and status at the top level.
        Object finalMetadata = RT.map(kw("data"), RT.map(kw("cols"), cols), kw("row_count"), 2, kw("status"), kw("completed"));
        String out = stream("api", cols, finalMetadata, RT.vector(1, "Ada"), RT.vector(2, "Grace"));
        assertEquals(RT.map("data", RT.map("rows", RT.vector(RT.vector(1L, "Ada"), RT.vector(2L, "Grace")),
                        "cols", RT.vector(RT.map("name", "id"), RT.map("name", "name"))),
                "row_count", 2L, "status", "completed"), parse(out));
        // No rows and no metadata beside them still close both objects.
        assertEquals("{\"data\":{\"rows\":[]}}", stream("api", RT.vector(), RT.map()));
    }

    @Test
    public void mapToSerializedJsonKvsDropsTheBraces() {
        IFn kvs = (IFn) RT.var("metabase.query-processor.streaming.json", "map->serialized-json-kvs").deref();
        // A two-entry RT.map keeps insertion order, so the text has the fixed order a then b,
        // without the outer braces.
        assertEquals("\"a\":100,\"b\":200", kvs.invoke(RT.map(kw("a"), 100, kw("b"), 200)));
    }
}
