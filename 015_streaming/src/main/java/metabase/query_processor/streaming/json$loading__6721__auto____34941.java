package metabase.query_processor.streaming;

import clojure.lang.AFunction;
import clojure.lang.Compiler;
import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Var;

/** The body of the namespace's ns form: refers clojure.core and requires what the methods use. */
public final class json$loading__6721__auto____34941 extends AFunction {

    public static final Var referVar = RT.var("clojure.core", "refer");
    public static final Var requireVar = RT.var("clojure.core", "require");

    public Object invoke() {
        // Like with-loading-context: the namespaces required here load through this class's loader.
        Var.pushThreadBindings(RT.mapUniqueKeys(Compiler.LOADER, getClass().getClassLoader()));
        try {
            ((IFn) referVar.getRawRoot()).invoke(Symbol.intern("clojure.core"));
            return ((IFn) requireVar.getRawRoot()).invoke(Symbol.intern("metabase.query-processor.streaming.interface"),
                    Symbol.intern("clojure.data.json"));
        } finally {
            Var.popThreadBindings();
        }
    }
}
