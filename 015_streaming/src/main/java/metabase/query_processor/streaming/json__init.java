/*
 * Loads the Clojure namespace metabase.query-processor.streaming.json when the class initializes.
 * __init0 first fills the static fields with the vars, keywords, symbols and metadata maps that
 * load then reads. load switches into the namespace, sets its docstring and registers the :json
 * and :api methods on the stream-options and streaming-results-writer multimethods. It also binds
 * the private map->serialized-json-kvs var.
 */
package metabase.query_processor.streaming;

import clojure.lang.AFn;
import clojure.lang.AReference;
import clojure.lang.IFn;
import clojure.lang.IObj;
import clojure.lang.IPersistentMap;
import clojure.lang.Keyword;
import clojure.lang.LockingTransaction;
import clojure.lang.MultiFn;
import clojure.lang.Namespace;
import clojure.lang.PersistentList;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Tuple;
import clojure.lang.Var;

import java.util.Arrays;

public class json__init {

    public static AFn nsMeta;
    public static Var mapVar;
    public static Keyword jsonKeyword;
    public static Keyword apiKeyword;
    public static AFn clojureCoreSymbol;
    public static Var streamingResultsWriterVar;
    public static Var inNsVar;
    public static AFn nsName;
    public static Var streamOptionsVar;
    public static AFn mapVarMeta;

    static {
        __init0();
        // Pushes the current namespace and this class's loader as thread bindings so that code run
        // by load resolves against them; the finally pops them even when load throws.
        clojure.lang.Compiler.pushNSandLoader(RT.classForName("metabase.query_processor.streaming.json__init").getClassLoader());
        try {
            load();
        } finally {
            Var.popThreadBindings();
        }
    }

    public static void load() {
        try {
            IFn inNs = (IFn) inNsVar.getRawRoot();
            inNs.invoke(nsName);
            ((AReference) Namespace.find((Symbol) nsName)).resetMeta((IPersistentMap) nsMeta);
            new json$loading__6721__auto____34941().invoke();
            // The transaction is skipped only when the namespace being loaded is clojure.core
            // itself; nsName never equals that symbol here, so it always runs.
            if (((Symbol) nsName).equals(clojureCoreSymbol)) {
            } else {
                LockingTransaction.runInTransaction(new json$fn__34943());
            }

            ((MultiFn) streamOptionsVar.getRawRoot()).addMethod(jsonKeyword, new json$fn__34945());

            ((MultiFn) streamingResultsWriterVar.getRawRoot()).addMethod(jsonKeyword, new json$fn__34947());

            ((MultiFn) streamOptionsVar.getRawRoot()).addMethod(apiKeyword, new json$fn__34954());
            // The metadata goes on before the root is bound; it marks the var private and records
            // a single arglist [m] tagged as returning String.
            mapVar.setMeta((IPersistentMap) mapVarMeta);
            mapVar.bindRoot(new json$map__GT_serialized_json_kvs());

            ((MultiFn) streamingResultsWriterVar.getRawRoot()).addMethod(apiKeyword,
                    new json$fn__34957());
        } catch (Throwable thrown) {
            // Checked and unchecked failures alike leave load unwrapped, so they also escape the
            // static initializer.
            throw sneakyThrow(thrown);
        }
    }

    public static void __init0() {

        inNsVar = RT.var("clojure.core", "in-ns");
        nsName = (AFn) ((IObj) Symbol.intern(null, "metabase.query-processor.streaming.json")).withMeta(RT.map(RT.keyword(null, "doc"),
                "Impls for JSON-based QP streaming response types. `:json` streams a simple array of maps as opposed to the full\n  response with all the metadata for `:api`."));
        nsMeta = (AFn) RT.map(RT.keyword(null, "doc"),
                "Impls for JSON-based QP streaming response types. `:json` streams a simple array of maps as opposed to the full\n  response with all the metadata for `:api`.");
        clojureCoreSymbol = Symbol.intern(null, "clojure.core");
        streamOptionsVar = RT.var("metabase.query-processor.streaming.interface", "stream-options");
        jsonKeyword = RT.keyword(null, "json");
        streamingResultsWriterVar = RT.var("metabase.query-processor.streaming.interface", "streaming-results-writer");
        apiKeyword = RT.keyword(null, "api");
        mapVar = RT.var("metabase.query-processor.streaming.json", "map->serialized-json-kvs");
        mapVarMeta = (AFn) RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{
                        ((IObj) Tuple.create(Symbol.intern(null, "m"))).withMeta(RT.map(RT.keyword(null, "tag"), Symbol.intern(null, "java.lang.String")))
                })), RT.keyword(null, "doc"), "{:a 100, :b 200} ; -> \"a\":100,\"b\":200", RT.keyword(null, "line"),
                45, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "metabase/query_processor/streaming/json.clj");
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged; the
        // declared return type only lets callers write throw in front of the call.
        throw (T) thrown;
    }

}
