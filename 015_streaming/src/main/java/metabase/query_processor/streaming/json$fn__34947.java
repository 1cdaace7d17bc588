/*
 * Builds a results writer whose three functions share one UTF-8 writer, a list of column names and
 * a row counter, and must be called begin, rows, finish. begin takes the :name of each :cols entry
 * and writes the opening bracket; each row is paired by index with those names into a map that
 * clojure.data.json/write prints; finish closes the array and flushes. writerOn, resultsWriter,
 * write and flush are reused by the :api writer.
 */
package metabase.query_processor.streaming;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.ISeq;
import clojure.lang.Keyword;
import clojure.lang.PersistentArrayMap;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Util;
import clojure.lang.Var;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** streaming-results-writer :json: streams the rows as a JSON array of maps keyed by column name. */
public final class json$fn__34947 extends AFunction {

    public static final Var writeVar = RT.var("clojure.data.json", "write");
    public static final Keyword colsKeyword = RT.keyword(null, "cols");
    public static final Keyword nameKeyword = RT.keyword(null, "name");

    public Object invoke(Object exportFormat, Object os) {
        Writer out = writerOn(os);
        List<Object> names = new ArrayList<>();
        // A one-element array, because locals captured by the anonymous functions cannot be
        // reassigned.
        int[] rowCount = {0};
        return resultsWriter(new AFunction() {
            public Object invoke(Object writer, Object initialMetadata) {
                for (ISeq s = RT.seq(RT.get(initialMetadata, colsKeyword)); s != null; s = s.next()) {
                    // Names keep the order of :cols, which is the order row values are matched in.
                    names.add(RT.get(s.first(), nameKeyword));
                }
                return write(out, "[");
            }
        }, new AFunction() {
            public Object invoke(Object writer, Object row) {
                // Keys and values alternate: columns id and name with row [1 "a"] give [id 1 name
                // "a"], written as {"id":1,"name":"a"}.
                Object[] kvs = new Object[2 * names.size()];
                for (int i = 0; i < names.size(); i++) {
                    kvs[2 * i] = names.get(i);
                    kvs[2 * i + 1] = RT.nth(row, i);
                }
                // A comma goes before every row but the first, so the array never ends with one.
                write(out, rowCount[0]++ == 0 ? "" : ",");
                return ((IFn) writeVar.getRawRoot()).invoke(new PersistentArrayMap(kvs), out);
            }
        }, new AFunction() {
            public Object invoke(Object writer, Object finalMetadata) {
                write(out, "]");
                // Flushed, not closed, so os stays open for its owner.
                return flush(out);
            }
        });
    }

    /** A UTF-8 writer on the OutputStream os. */
    static Writer writerOn(Object os) {
        // Buffered, so nothing reaches os until flush is called in finish.
        return new BufferedWriter(new OutputStreamWriter((OutputStream) os, StandardCharsets.UTF_8));
    }

    /** A StreamingResultsWriter made of its three functions, through its metadata. */
    static Object resultsWriter(IFn begin, IFn writeRow, IFn finish) {
        String protocolNs = "metabase.query-processor.streaming.interface";
        // The returned map has no entries; the three functions are reached only through its
        // metadata, under the qualified symbols begin!, write-row! and finish!.
        return PersistentArrayMap.EMPTY.withMeta(RT.map(Symbol.intern(protocolNs, "begin!"), begin,
                Symbol.intern(protocolNs, "write-row!"), writeRow, Symbol.intern(protocolNs, "finish!"), finish));
    }

    static Object write(Writer out, String s) {
        try {
            out.write(s);
            return null;
        } catch (IOException e) {
            // sneakyThrow throws the IOException unchecked, so callers need no throws clause; the
            // throw statement itself is never reached.
            throw Util.sneakyThrow(e);
        }
    }

    static Object flush(Writer out) {
        try {
            out.flush();
            return null;
        } catch (IOException e) {
            throw Util.sneakyThrow(e);
        }
    }
}
