/*
 * Implements ExceptionLogger with a log method that ignores its exception argument. Instead, log
 * runs nested spin loops driven by the shared static fields seed and state, and then returns or
 * throws. The static initializer and the constructor both compare the clock with a fixed cutoff
 * and throw a NullPointerException once it has passed, so from then on the class cannot load and
 * no instance can be made. Calls into the static methods of mba, max and mau go through call sites
 * built at run time. Each site and its bootstrap handle, or the LinkageError raised while
 * resolving them, is stored once in the six atomic cells of the nested Linkage holder.
 */
package org.apache.http;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import mat.mau;

import maw.max;

import maz.mba;

/**
 * The constructor has no access modifier, so instances can only be created by code in the
 * org.apache.http package.
 */
final class ExceptionLoggerImpl implements ExceptionLogger {
    /**
     * Read by log, which squares it into int checks where overflow wraps; the initializer stores
     * the same value again.
     */
    private static int seed = 199230304;
    /**
     * Never assigned in this class, so it keeps its initial zero; every spin loop in log starts
     * from its current value.
     */
    private static long state = 0L;

    static {
        seed = 199230304;
        MethodType probe;
        // intType always returns a MethodType, so first and copy are non-null and neither of the
        // two null checks below enters its empty endless loop.
        MethodType first = probe = intType();
        if (-149 >= 0) {
            callMay();
        }
        MethodType copy = first;
        if (copy == null) {
            while (true) {}
        }
        if (copy == null) {
            while (true) {}
        }
        if (-537 >= 0) {
            callMav();
        }
        // Refuses to load after a fixed point in time.
        if (System.currentTimeMillis() > 1667067045000L) {
            // throw null raises a NullPointerException here, which fails class initialization with
            // ExceptionInInitializerError; after that, each later use of the class fails with
            // NoClassDefFoundError.
            throw null;
        }
        if (System.currentTimeMillis() > 1667067045000L) {
            throw null;
        }
    }

    /**
     * The exception argument is never read. On the first pass of the outer loop guard still holds
     * booleanType's result, so control falls to the bottom, clears guard and loops, and the nested
     * checks run from the second pass on.
     */
    @Override
    public final void log(Exception e) {
        MethodType guard = booleanType();
        int seedA = seed;
        int squareA = seedA * seedA;
        // Integer division makes this 1, so squareA < limitA holds only when seed squared, wrapped
        // to int, is zero or negative.
        int limitA = 22012 / 12099;
        while (true) {
            long probeA = state;
            long maskA = 6158998067424132245L;
            // The loop has no body: it starts from state and swaps in fixed probe and mask pairs
            // until their XOR equals the target value.
            for (; (probeA ^ maskA) != -6970759570402064742L; probeA = -1503513421599603414L, maskA = 8385862589141337008L) {}
            if (guard == null) {
                if (squareA < limitA) {
                    throw null;
                }
                int seedB = seed;
                int squareB = seedB * seedB;
                // 32114 / 12719 truncates to 2, so squareB must be at least 2 to get past the
                // check below.
                int limitB = 32114 / 12719;
                while (true) {
                    long probeB = state;
                    long maskB = 7461869906758517273L;
                    while (true) {
                        // Three-way compare giving -1, 0 or 1. With 0 this loop ends and the
                        // enclosing loop reloads probeB from state; with -1 the deeper checks run;
                        // with 1 a fixed pair is swapped in and compared again.
                        int orderB = probeB < maskB ? -1 : probeB == maskB ? 0 : 1;
                        if (orderB == 0) {
                            break;
                        }
                        if (orderB == -1) {
                            if (squareB < limitB) {
                                throw null;
                            }
                            MethodType current;
                            // initial is assigned only here and keeps the non-null result of
                            // longType; only current is ever cleared.
                            MethodType initial = current = longType();
                            while (true) {
                                long probeC = state;
                                long maskC = 1601110668450236542L;
                                for (; (probeC ^ maskC) != -7201649408006167151L; probeC = 1642507878688416000L, maskC = -8447127606186015599L) {}
                                // current is non-null on the first pass, so control drops to the
                                // assignment at the bottom, which clears it and loops; the second
                                // pass enters this branch.
                                if (current == null) {
                                    if (initial == null) {
                                        spinOuter: while (true) {
                                            int seedD = seed;
                                            int squareD = seedD * seedD;
                                            // 14500 * 17252 is 250,154,000, which fits in an int,
                                            // so this limit does not wrap the way the squared seed
                                            // can.
                                            int limitD = 14500 * 17252;
                                            while (true) {
                                                long probeD = state;
                                                long maskD = 4137057702303556008L;
                                                while (true) {
                                                    // Same three-way compare as above, except that -1
                                                    // either throws or restarts from the labelled outer
                                                    // loop and reloads seed.
                                                    int orderD = probeD < maskD ? -1 : probeD == maskD ? 0 : 1;
                                                    if (orderD == 0) {
                                                        break;
                                                    }
                                                    if (orderD == -1) {
                                                        if (squareD < limitD) {
                                                            throw null;
                                                        }
                                                        continue spinOuter;
                                                    }
                                                    probeD = 287369446462288309L;
                                                    maskD = 70022524895026823L;
                                                }
                                            }
                                        }
                                    }
                                    long probeE = state;
                                    long maskE = 3390733111224241700L;
                                    // Spins while probeE and maskE share any set bit, replacing
                                    // both with a fixed pair on each turn.
                                    for (; (probeE & maskE) != 0L; probeE = -5896371438350695868L, maskE = -2124037854231039730L) {}
                                    if (initial == null) {
                                        long stateF = state;
                                        // Throws when state is negative; the sign test uses the
                                        // same -1, 0 or 1 compare form as the loops.
                                        if ((stateF < 0L ? -1 : stateF == 0L ? 0 : 1) == -1) {
                                            throw null;
                                        }
                                        spinInner: while (true) {
                                            // seed / -seed is -1 for any nonzero seed other than
                                            // Integer.MIN_VALUE, where negation wraps and the
                                            // result is 1. A zero seed raises ArithmeticException.
                                            // With 94 / 19245 truncating to 0, ratioG >= limitG is
                                            // false for the current seed.
                                            int ratioG = seed / -seed;
                                            int limitG = 94 / 19245;
                                            while (true) {
                                                long probeG = state;
                                                long maskG = 971736280499561314L;
                                                while (true) {
                                                    int orderG = probeG < maskG ? -1 : probeG == maskG ? 0 : 1;
                                                    if (orderG == 0) {
                                                        break;
                                                    }
                                                    if (orderG == -1) {
                                                        if (ratioG >= limitG) {
                                                            throw null;
                                                        }
                                                        continue spinInner;
                                                    }
                                                    probeG = 4438487591675261767L;
                                                    maskG = -6859228616351923584L;
                                                }
                                            }
                                        }
                                    }
                                    while (true) {
                                        long probeH = state;
                                        long maskH = 1451795649030813507L;
                                        for (; (probeH ^ maskH) != -2339715333201823566L; probeH = -6828752900455345472L, maskH = 9132398615858817650L) {}
                                        if (current == null) {
                                            if (-680 >= 0) {
                                                callMas();
                                            }
                                            // The clock is read once here, and its order against
                                            // the cutoff shared with the initializer and
                                            // constructor is kept in clockOrder for the check
                                            // below.
                                            long now = System.currentTimeMillis();
                                            int clockOrder = now < 1667067045000L ? -1
                                                    : now == 1667067045000L ? 0 : 1;
                                            while (true) {
                                                long probeI = state;
                                                long maskI = 2054805698445699003L;
                                                for (; (probeI ^ maskI) != -6861159052237249066L; probeI = 5806289950057026220L, maskI = -1126935904630294662L) {}
                                                if (current == null) {
                                                    // Once the clock is past the cutoff this throws
                                                    // before the return further in can be reached.
                                                    if (clockOrder > 0) {
                                                        throw null;
                                                    }
                                                    int seedJ = seed;
                                                    int squareJ = seedJ * seedJ;
                                                    while (true) {
                                                        long probeK = state;
                                                        long maskK = 3326006368581893597L;
                                                        for (; (probeK ^ maskK) != 4161919001259106405L; probeK = 2294988374382125571L, maskK = 2745916506072007270L) {}
                                                        if (current == null) {
                                                            // current is already null here, so the first pass
                                                            // reaches this check. log returns only if squareJ,
                                                            // the wrapped square of seed, is at least 1490; any
                                                            // smaller value throws.
                                                            if (squareJ < 1490) {
                                                                throw null;
                                                            }
                                                            return;
                                                        }
                                                        current = null;
                                                    }
                                                }
                                                current = null;
                                            }
                                        }
                                        current = null;
                                    }
                                }
                                current = null;
                            }
                        }
                        probeB = 3740447964772430219L;
                        maskB = 550040269095512421L;
                    }
                }
            }
            guard = null;
        }
    }

    /**
     * Uses the same clock cutoff as the initializer, so construction fails with a
     * NullPointerException once that time has passed.
     */
    ExceptionLoggerImpl() {
        if (System.currentTimeMillis() > 1667067045000L) {
            throw null;
        }
    }

    /**
     * Builds the ()int method type, whose only use is as a non-null value in the static
     * initializer.
     */
    private static MethodType intType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Links and invokes a ()void call site. The first caller resolves it through mayBootstrap into
     * cell 0, or records the LinkageError there, so later calls reuse the site or rethrow the same
     * error without resolving again.
     */
    private static void callMay() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The trailing arguments are the lookup, name and type that the bootstrap
                // receives; site rejects a target whose type differs from voidType.
                linked = Linkage.keep(0, Linkage.site(mayBootstrap(), MethodHandles.lookup(), "may()", voidType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the target type to be exactly ()void, which site has already checked;
        // any throwable it raises, checked or not, is rethrown unchanged through pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up a static method in mba with the given name and the fifteen-int void signature, and
     * caches either the handle or the mapped error in cell 1.
     */
    private static MethodHandle mayBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(mba.class,
                        "_\u0305\u030d\u036d\u0308\u030b\u0369\u0344\u034a\u030f\u036c\u036c\u0306\u0300\u030b\u030d\u0350\u035b\u0363\u0338\u0338\u0337\u0358\u0354\u033b\u0320\u0316\u033c\u0316_s\u0334\u030d\u0343\u030f\u0312\u0311\u0351\u0341\u0346\u030e\u0333\u0323\u032f\u031e\u0324\u032a\u033c\u0339\u0327\u031c\u031f\u0326\u032fo\u0334\u0352\u0351\u030e\u0344\u0309\u033e\u0340\u0358\u0310\u0301\u035b\u0349\u034d\u0326\u0320\u0327\u0359\u0348x\u0336\u033f\u0305\u0346\u0341\u033d\u0358\u030e\u030c\u0349\u0326\u032e\u0339\u0333\u0331\u0329",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to the matching LinkageError, so a cell only
                // ever holds that error type.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get rethrows a cached error, so a failed lookup fails in the same way on every later
        // call.
        return (MethodHandle) linked.get();
    }

    /**
     * Fifteen int parameters and a void return, the signature that all three bootstrap lookups
     * search for.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class,
                int.class, int.class, int.class, int.class, int.class, int.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * ()void, the type that site requires of every call-site target in this class.
     */
    private static MethodType voidType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same linking pattern as callMay, using cell 2 for the site and the bootstrap handle that
     * mavBootstrap stores in cell 3.
     */
    private static void callMav() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(mavBootstrap(), MethodHandles.lookup(), "mav()", voidType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lookup as mayBootstrap, but against max, with the result cached in cell 3.
     */
    private static MethodHandle mavBootstrap() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        MethodHandles.lookup()
                        .findStatic(max.class,
                        "_\u0305\u030d\u036d\u0308\u030b\u0369\u0344\u034a\u030f\u036c\u036c\u0306\u0300\u030b\u030d\u0350\u035b\u0363\u0338\u0338\u0337\u0358\u0354\u033b\u0320\u0316\u033c\u0316_s\u0334\u030d\u0343\u030f\u0312\u0311\u0351\u0341\u0346\u030e\u0333\u0323\u032f\u031e\u0324\u032a\u033c\u0339\u0327\u031c\u031f\u0326\u032fo\u0334\u0352\u0351\u030e\u0344\u0309\u033e\u0340\u0358\u0310\u0301\u035b\u0349\u034d\u0326\u0320\u0327\u0359\u0348x\u0336\u033f\u0305\u0346\u0341\u033d\u0358\u030e\u030c\u0349\u0326\u032e\u0339\u0333\u0331\u0329",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(3, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Its non-null result becomes log's initial guard, which forces the first pass of log's outer
     * loop to skip the nested checks.
     */
    private static MethodType booleanType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Its non-null result sets both initial and current in log.
     */
    private static MethodType longType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(long.class, parameters);
    }

    /**
     * Same linking pattern as callMay, using cell 4 for the site and the bootstrap handle that
     * masBootstrap stores in cell 5.
     */
    private static void callMas() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(masBootstrap(), MethodHandles.lookup(), "mas()", voidType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lookup as mayBootstrap, but against mau, with the result cached in cell 5.
     */
    private static MethodHandle masBootstrap() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        MethodHandles.lookup()
                        .findStatic(mau.class,
                        "_\u0305\u030d\u036d\u0308\u030b\u0369\u0344\u034a\u030f\u036c\u036c\u0306\u0300\u030b\u030d\u0350\u035b\u0363\u0338\u0338\u0337\u0358\u0354\u033b\u0320\u0316\u033c\u0316_s\u0334\u030d\u0343\u030f\u0312\u0311\u0351\u0341\u0346\u030e\u0333\u0323\u032f\u031e\u0324\u032a\u033c\u0339\u0327\u031c\u031f\u0326\u032fo\u0334\u0352\u0351\u030e\u0344\u0309\u033e\u0340\u0358\u0310\u0301\u035b\u0349\u034d\u0326\u0320\u0327\u0359\u0348x\u0336\u033f\u0305\u0346\u0341\u033d\u0358\u030e\u030c\u0349\u0326\u032e\u0339\u0333\u0331\u0329",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(5, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Caches each resolved call site or handle, or the linkage error raised while resolving it.
     */
    private static final class Linkage {
        /**
         * Cells 0, 2 and 4 hold call sites and cells 1, 3 and 5 hold bootstrap handles; each cell
         * is written at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        /**
         * Every caller in this class passes either a non-null value with a null error, or a null
         * value with an error.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first writer wins: compareAndSet stores only into an empty cell, and the cell is
         * read back afterwards, so a thread that loses a race uses the winner's result and all
         * threads agree on one outcome.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on each call, so a failed link stays failed instead of
         * being retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        // Runs a bootstrap method and checks the produced call site against the expected type.
        static Object site(MethodHandle bootstrap, Object... arguments) {
            // Errors pass through unchanged; any other throwable, including the cast and type
            // exceptions below, is wrapped in BootstrapMethodError.
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the expected MethodType. A target of any other type is rejected
                // here rather than failing later inside invokeExact.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters, the first being a Lookup;
                // otherwise BootstrapMethodError is thrown.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in arguments[2] converts the bootstrap result
                // to that class when invoked, unboxing if the class is primitive.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Uses a LinkageError cause if there is one. Otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their Error counterparts, falls back
         * to IncompatibleClassChangeError, and keeps the message.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause becomes the original cause when one exists, otherwise the exception
            // itself, so the lookup failure stays reachable from the error.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so the original throwable leaves unwrapped and undeclared;
            // the RuntimeException return type only lets callers write throw pass(...).
            throw (T) thrown;
        }
    }
}
