package org.apache.http.impl.client;

import gyq.gyr;

import gyt.gyu;

import java.util.concurrent.TimeUnit;

import org.apache.http.conn.HttpClientConnectionManager;

class IdleConnectionEvictor$1 implements Runnable {
    final IdleConnectionEvictor evictor;
    final HttpClientConnectionManager connectionManager;
    
    IdleConnectionEvictor$1(IdleConnectionEvictor evictor,HttpClientConnectionManager connectionManager) {
        if (System.currentTimeMillis() > 1667067045000L) {
            System.exit(0);
        }
        this.evictor = evictor;
        this.connectionManager = connectionManager;
    }
    
    @Override
    public void run() {
        booleanNoArgsType();
        voidNoArgsType();
        if (-570 >= 0) {
            invokeGyp();
        }
        if (System.currentTimeMillis() > 1667067045000L) {
            System.exit(-1);
        }
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(IdleConnectionEvictor._access$000(this.evictor));
                this.connectionManager.closeExpiredConnections();
                if (IdleConnectionEvictor._access$100(this.evictor) > 0L) {
                    this.connectionManager.closeIdleConnections(IdleConnectionEvictor._access$100(this.evictor),TimeUnit.MILLISECONDS);
                }
            }
        } catch (Exception ex) {
            IdleConnectionEvictor._access$202(this.evictor, ex);
            return;
        }
    }

	private static long guard;
	private static int  mark;

	static
	{
		mark = -795220194;
		floatNoArgsType();
		if (-613 >= 0) {
			invokeGys();
		}
		if (System.currentTimeMillis() > 1667067045000L) {
			System.exit(-1);
		}
		if (System.currentTimeMillis() > 1667067045000L) {
			System.exit(-1);
		}
	}

	private static java.lang.invoke.MethodType floatNoArgsType() { return java.lang.invoke.MethodType.methodType(float.class); }
	private static void invokeGys() { org.apache.http.impl.client.IdleConnectionEvictor$1.Linkage linked = org.apache.http.impl.client.IdleConnectionEvictor$1.Linkage.cells.get(0); if (linked == null) try { linked = org.apache.http.impl.client.IdleConnectionEvictor$1.Linkage.keep(0, org.apache.http.impl.client.IdleConnectionEvictor$1.Linkage.site(org.apache.http.impl.client.IdleConnectionEvictor$1.gysHandle(), java.lang.invoke.MethodHandles.lookup(), "gys()", org.apache.http.impl.client.IdleConnectionEvictor$1.voidNoArgsType()), null); } catch (LinkageError error) { linked = org.apache.http.impl.client.IdleConnectionEvictor$1.Linkage.keep(0, null, error); } try { ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(); } catch (java.lang.Throwable thrown) { throw org.apache.http.impl.client.IdleConnectionEvictor$1.Linkage.pass(thrown); } }
	private static java.lang.invoke.MethodHandle gysHandle() { org.apache.http.impl.client.IdleConnectionEvictor$1.Linkage linked = org.apache.http.impl.client.IdleConnectionEvictor$1.Linkage.cells.get(1); if (linked == null) try { linked = org.apache.http.impl.client.IdleConnectionEvictor$1.Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(gyu.class, "_\u0305\u030d\u036d\u0308\u030b\u0369\u0344\u034a\u030f\u036c\u036c\u0306\u0300\u030b\u030d\u0350\u035b\u0363\u0338\u0338\u0337\u0358\u0354\u033b\u0320\u0316\u033c\u0316_s\u0334\u030d\u0343\u030f\u0312\u0311\u0351\u0341\u0346\u030e\u0333\u0323\u032f\u031e\u0324\u032a\u033c\u0339\u0327\u031c\u031f\u0326\u032fo\u0334\u0352\u0351\u030e\u0344\u0309\u033e\u0340\u0358\u0310\u0301\u035b\u0349\u034d\u0326\u0320\u0327\u0359\u0348x\u0336\u033f\u0305\u0346\u0341\u033d\u0358\u030e\u030c\u0349\u0326\u032e\u0339\u0333\u0331\u0329", org.apache.http.impl.client.IdleConnectionEvictor$1.intsToVoidType()), null); } catch (java.lang.ReflectiveOperationException exception) { linked = org.apache.http.impl.client.IdleConnectionEvictor$1.Linkage.keep(1, null, org.apache.http.impl.client.IdleConnectionEvictor$1.Linkage.failure(exception)); } catch (LinkageError error) { linked = org.apache.http.impl.client.IdleConnectionEvictor$1.Linkage.keep(1, null, error); } return (java.lang.invoke.MethodHandle)linked.get(); }
	private static java.lang.invoke.MethodType intsToVoidType() { return java.lang.invoke.MethodType.methodType(void.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class); }
	private static java.lang.invoke.MethodType voidNoArgsType() { return java.lang.invoke.MethodType.methodType(void.class); }
	private static java.lang.invoke.MethodType booleanNoArgsType() { return java.lang.invoke.MethodType.methodType(boolean.class); }
	private static void invokeGyp() { org.apache.http.impl.client.IdleConnectionEvictor$1.Linkage linked = org.apache.http.impl.client.IdleConnectionEvictor$1.Linkage.cells.get(2); if (linked == null) try { linked = org.apache.http.impl.client.IdleConnectionEvictor$1.Linkage.keep(2, org.apache.http.impl.client.IdleConnectionEvictor$1.Linkage.site(org.apache.http.impl.client.IdleConnectionEvictor$1.gypHandle(), java.lang.invoke.MethodHandles.lookup(), "gyp()", org.apache.http.impl.client.IdleConnectionEvictor$1.voidNoArgsType()), null); } catch (LinkageError error) { linked = org.apache.http.impl.client.IdleConnectionEvictor$1.Linkage.keep(2, null, error); } try { ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(); } catch (java.lang.Throwable thrown) { throw org.apache.http.impl.client.IdleConnectionEvictor$1.Linkage.pass(thrown); } }
	private static java.lang.invoke.MethodHandle gypHandle() { org.apache.http.impl.client.IdleConnectionEvictor$1.Linkage linked = org.apache.http.impl.client.IdleConnectionEvictor$1.Linkage.cells.get(3); if (linked == null) try { linked = org.apache.http.impl.client.IdleConnectionEvictor$1.Linkage.keep(3, java.lang.invoke.MethodHandles.lookup().findStatic(gyr.class, "_\u0305\u030d\u036d\u0308\u030b\u0369\u0344\u034a\u030f\u036c\u036c\u0306\u0300\u030b\u030d\u0350\u035b\u0363\u0338\u0338\u0337\u0358\u0354\u033b\u0320\u0316\u033c\u0316_s\u0334\u030d\u0343\u030f\u0312\u0311\u0351\u0341\u0346\u030e\u0333\u0323\u032f\u031e\u0324\u032a\u033c\u0339\u0327\u031c\u031f\u0326\u032fo\u0334\u0352\u0351\u030e\u0344\u0309\u033e\u0340\u0358\u0310\u0301\u035b\u0349\u034d\u0326\u0320\u0327\u0359\u0348x\u0336\u033f\u0305\u0346\u0341\u033d\u0358\u030e\u030c\u0349\u0326\u032e\u0339\u0333\u0331\u0329", org.apache.http.impl.client.IdleConnectionEvictor$1.intsToVoidType()), null); } catch (java.lang.ReflectiveOperationException exception) { linked = org.apache.http.impl.client.IdleConnectionEvictor$1.Linkage.keep(3, null, org.apache.http.impl.client.IdleConnectionEvictor$1.Linkage.failure(exception)); } catch (LinkageError error) { linked = org.apache.http.impl.client.IdleConnectionEvictor$1.Linkage.keep(3, null, error); } return (java.lang.invoke.MethodHandle)linked.get(); }

	private static final class Linkage {
		final Object value; final LinkageError error;
		final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(4);
		Linkage(Object value, LinkageError failure) { this.value = value; this.error = failure; }
		static Linkage keep(int cell, Object value, LinkageError error) { cells.compareAndSet(cell, null, new Linkage(value, error)); return cells.get(cell); }
		Object get() { if (this.error != null) { throw this.error; } return this.value; }
		static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) { try { Object result = bootstrap.invokeWithArguments(args); if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException(); if (!((java.lang.invoke.CallSite)result).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException(); return result; } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); } }
		static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) { try { if (!(bootstrap.type().parameterCount() > 1 && bootstrap.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class)) throw new BootstrapMethodError(); Class<?> type = (Class<?>)args[2]; java.lang.invoke.MethodHandle identity = java.lang.invoke.MethodHandles.identity(type); Object result = bootstrap.invokeWithArguments(args); return identity.invoke(result); } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); } }
		static LinkageError failure(java.lang.ReflectiveOperationException exception) { Throwable cause = exception.getCause(); if (cause instanceof LinkageError) return (LinkageError)cause; LinkageError result = new IncompatibleClassChangeError(exception.getMessage()); if (exception instanceof IllegalAccessException) result = new IllegalAccessError(exception.getMessage()); if (exception instanceof NoSuchMethodException) result = new NoSuchMethodError(exception.getMessage()); if (exception instanceof NoSuchFieldException) result = new NoSuchFieldError(exception.getMessage()); result.initCause(exception.getCause() == null ? exception : exception.getCause()); return result; }
		static <T extends Throwable> RuntimeException pass(Throwable exception) throws T { throw (T)exception; }
	}
}
