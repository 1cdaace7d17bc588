package metabase.query_processor.streaming;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Var;

/** Run in a transaction by load: records the namespace in clojure.core/*loaded-libs*. */
public final class json$fn__34943 extends AFunction {

    public static final Var commuteVar = RT.var("clojure.core", "commute");
    public static final Var loadedLibsVar = RT.var("clojure.core", "*loaded-libs*");
    public static final Var conjVar = RT.var("clojure.core", "conj");

    public Object invoke() {
        // commute applies conj to the Ref's set and the symbol, so the call amounts to (commute
        // *loaded-libs* conj 'sym).
        return ((IFn) commuteVar.getRawRoot()).invoke(loadedLibsVar.deref(), conjVar.getRawRoot(),
                Symbol.intern("metabase.query-processor.streaming.json"));
    }
}
