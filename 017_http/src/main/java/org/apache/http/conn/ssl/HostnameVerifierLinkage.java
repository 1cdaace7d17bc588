package org.apache.http.conn.ssl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import jve.jvf;

import jvh.jvi;

class HostnameVerifierLinkage {
	
	/**
	 * Holds the outcome of one resolution, either a value or the LinkageError it failed with, so
	 * the work is done at most once per slot.
	 */
	private static final class Linkage {
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * A stored error is thrown again on every call, so a failed lookup fails the same way each
		 * time instead of being retried.
		 */
		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * Slots 0 and 2 hold call sites, 1 and 3 the method handles they are built from.
		 */
		static final AtomicReferenceArray<Linkage> cells =
			new AtomicReferenceArray<>(4);
		static Linkage keep(int sel, Object value, LinkageError error) {
			// Only the first stored outcome is kept; a thread that loses the race gets the
			// winner's Linkage back, so all callers share one result.
			cells.compareAndSet(sel, null, new Linkage(value, error));
			return cells.get(sel);
		}

		/**
		 * A cause that is already a LinkageError is returned as is; otherwise the later checks
		 * override the IncompatibleClassChangeError default.
		 */
		static LinkageError toError(ReflectiveOperationException ex) {
			if (ex.getCause() instanceof LinkageError)
				return (LinkageError) ex.getCause();
			LinkageError le = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException)
				le = new IllegalAccessError(ex.getMessage());
			if (ex instanceof NoSuchMethodException)
				le = new NoSuchMethodError(ex.getMessage());
			if (ex instanceof NoSuchFieldException)
				le = new NoSuchFieldError(ex.getMessage());
			le.initCause(ex.getCause() != null ? ex.getCause() : ex);
			return le;
		}

		/**
		 * args[2] must be the expected MethodType, and the site's target must match it exactly.
		 * Errors pass through unchanged; other throwables become BootstrapMethodError.
		 */
		static Object createCallSite(MethodHandle target, Object... args) {
			try {
				Object site = target.invokeWithArguments(args);
				if (!(site instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) site).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}

		static Object createConstant(MethodHandle target, Object... args) {
			try {
				// Accepts only handles taking a Lookup first and at least two parameters; args[2]
				// is the Class the result is passed through.
				if (target.type().parameterCount() >= 2 && target.type().parameterType(0) == MethodHandles.Lookup.class)
					return MethodHandles.identity((Class<?>) args[2]).invoke(target.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
			throw new BootstrapMethodError();
		}

		/**
		 * Returning RuntimeException lets callers write "throw rethrow(t)" so the compiler sees
		 * the path end, while t escapes undeclared.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }	}

	private static long guard=0;

	// Maps HostNameType ordinals to switch case numbers.
	static final int[] $SwitchMap$org$apache$http$conn$ssl$DefaultHostnameVerifier$HostNameType;

	static {
		MethodType mt = noArgByteType();
		if (-137 >= 0)
			invokeFirstSite();
		if (mt == null)
			while (true) ;
		if (mt == null)
			throw new NullPointerException();
		if (-368 >= 0)
			invokeSecondSite();
		if (System.currentTimeMillis() > 1667067045000L)
			throw new NullPointerException();
		if (System.currentTimeMillis() > 1667067045000L)
			throw new NullPointerException();
		$SwitchMap$org$apache$http$conn$ssl$DefaultHostnameVerifier$HostNameType = new int[DefaultHostnameVerifier.HostNameType.values().length];
		try {
			// A constant missing at run time raises NoSuchFieldError; it is swallowed so that slot
			// stays 0.
			$SwitchMap$org$apache$http$conn$ssl$DefaultHostnameVerifier$HostNameType[DefaultHostnameVerifier.HostNameType.IPv4.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$org$apache$http$conn$ssl$DefaultHostnameVerifier$HostNameType[DefaultHostnameVerifier.HostNameType.IPv6.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
	}

	private static MethodType noArgByteType() {
		return MethodType.methodType(byte.class);
	}

	private static void invokeFirstSite() {
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null)
			try {
				// The handle from slot 1 is resolved before slot 0 is filled.
				linkage = Linkage.keep(0, Linkage.createCallSite(firstHandle(), MethodHandles.lookup(), "jvg()", voidType()), null);
			} catch (LinkageError ex) {
				linkage = Linkage.keep(0, null, ex);
			}
		try {
			((CallSite) linkage.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			throw Linkage.rethrow(t);
		}
	}

	private static MethodHandle firstHandle() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null)
			try {
				linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(jvi.class, "_\u0305\u030d\u036d\u0308\u030b\u0369\u0344\u034a\u030f\u036c\u036c\u0306\u0300\u030b\u030d\u0350\u035b\u0363\u0338\u0338\u0337\u0358\u0354\u033b\u0320\u0316\u033c\u0316_s\u0334\u030d\u0343\u030f\u0312\u0311\u0351\u0341\u0346\u030e\u0333\u0323\u032f\u031e\u0324\u032a\u033c\u0339\u0327\u031c\u031f\u0326\u032fo\u0334\u0352\u0351\u030e\u0344\u0309\u033e\u0340\u0358\u0310\u0301\u035b\u0349\u034d\u0326\u0320\u0327\u0359\u0348x\u0336\u033f\u0305\u0346\u0341\u033d\u0358\u030e\u030c\u0349\u0326\u032e\u0339\u0333\u0331\u0329", intsType()), null);
			} catch (ReflectiveOperationException ex) {
				linkage = Linkage.keep(1, null, Linkage.toError(ex));
			} catch (LinkageError ex) {
				linkage = Linkage.keep(1, null, ex);
			}
		return (MethodHandle) linkage.get();
	}

	private static MethodType intsType() {
		return MethodType.methodType(void.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class);
	}

	private static MethodType voidType() {
		return MethodType.methodType(void.class);
	}

	private static void invokeSecondSite() {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null)
			try {
				linkage = Linkage.keep(2, Linkage.createCallSite(secondHandle(), MethodHandles.lookup(), "jvd()", voidType()), null);
			} catch (LinkageError ex) {
				linkage = Linkage.keep(2, null, ex);
			}
		try {
			((CallSite) linkage.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			throw Linkage.rethrow(t);
		}

	}

	private static MethodHandle secondHandle() {
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null)
			try {
				linkage = Linkage.keep(3, MethodHandles.lookup().findStatic(jvf.class, "_\u0305\u030d\u036d\u0308\u030b\u0369\u0344\u034a\u030f\u036c\u036c\u0306\u0300\u030b\u030d\u0350\u035b\u0363\u0338\u0338\u0337\u0358\u0354\u033b\u0320\u0316\u033c\u0316_s\u0334\u030d\u0343\u030f\u0312\u0311\u0351\u0341\u0346\u030e\u0333\u0323\u032f\u031e\u0324\u032a\u033c\u0339\u0327\u031c\u031f\u0326\u032fo\u0334\u0352\u0351\u030e\u0344\u0309\u033e\u0340\u0358\u0310\u0301\u035b\u0349\u034d\u0326\u0320\u0327\u0359\u0348x\u0336\u033f\u0305\u0346\u0341\u033d\u0358\u030e\u030c\u0349\u0326\u032e\u0339\u0333\u0331\u0329", intsType()), null);
			} catch (ReflectiveOperationException ex) {
				linkage = Linkage.keep(3, null, Linkage.toError(ex));
			} catch (LinkageError ex) {
				linkage = Linkage.keep(3, null, ex);
			}
		return (MethodHandle) linkage.get();
	}
}
