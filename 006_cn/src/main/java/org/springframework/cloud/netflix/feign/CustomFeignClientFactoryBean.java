/*
 * Hands out each Feign client wrapped in a JDK proxy whose handler surrounds every business call
 * with CAT monitoring. The handler first stores the method and arguments in RpcContext. When CAT
 * is enabled it opens a "PigeonCall" transaction, copies the CAT message ids and the caller's
 * application name into RpcContext attachments, and invokes the real client. In all cases it then
 * adds app and server cross events and completes the transaction. Exceptions are unwrapped so
 * callers see the client's own exception, and a BizException hidden inside a
 * HystrixBadRequestException is surfaced directly.
 */
package org.springframework.cloud.netflix.feign;

import cn.com.duiba.boot.cat.CatWithArgs;
import cn.com.duiba.boot.exception.BizException;
import cn.com.belrezo.ext.autoconfigure.core.rpc.RpcContext;
import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Event;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.Transaction;
import com.dianping.cat.message.internal.AbstractMessage;
import com.google.common.annotations.VisibleForTesting;
import com.netflix.hystrix.exception.HystrixBadRequestException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public class CustomFeignClientFactoryBean extends FeignClientFactoryBean {

	private String springApplicationName;

	@Override
	public Object getObject() throws Exception {
		// The proxy implements only the client interface reported by the parent, uses that
		// interface's class loader, and forwards to the object the parent built.
		Class classType = super.getObjectType();
		Object original = super.getObject();
		return Proxy.newProxyInstance(classType.getClassLoader(), new Class[]{classType}, new FeignClientInvocationHandler(springApplicationName,original, getName()));
	}

	public void setSpringApplicationName(String springApplicationName) {
		this.springApplicationName = springApplicationName;
	}

	/**
	 *feign client调用handler,在此处做些统一处理
	 */
	@VisibleForTesting
	public static class FeignClientInvocationHandler implements InvocationHandler{

		private String springApplicationName;
		private String serverName;
		private Object original;

		FeignClientInvocationHandler(String springApplicationName,Object original,String serverName) {
			this.springApplicationName = springApplicationName;
			this.original = original;
			this.serverName = serverName;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String methodName = method.getName();
			// Object methods and default methods go straight to the target with no RpcContext or
			// CAT work.
			if ("equals".equals(methodName) || "hashCode".equals(methodName) || "toString".equals(methodName) || method.isDefault()) {
				return invokeMethodInner(method,original,args);
			}
			//放入Context
			RpcContext.getContext().setMethod(method);
			RpcContext.getContext().setInvokeArgs(args);
			if(!CatUtils.isCatEnabled()) {
				return invokeMethodInner(method,original,args);
			}
			String loggerName = resolveLoggerName(method, args);
			Transaction transaction = Cat.newTransaction("PigeonCall", loggerName);

			try {
				Cat.Context context = new RpcCatContext();
				// This fills the context with CAT message ids. setAttachment must follow it, and
				// both happen before the real call, so the ids are in RpcContext while the call
				// runs.
				Cat.logRemoteCallClient(context);
				setAttachment(context,method);

				Object result = invokeMethodInner(method, original, args);
				transaction.setStatus(Message.SUCCESS);
				return result;
			} catch (Throwable e) {
				// A BizException is recorded as an already-completed event and leaves the
				// transaction at SUCCESS. Any other throwable is logged as an error and becomes
				// the transaction status. Either way it is rethrown.
				if (!(e instanceof BizException)) {
					Cat.logError(e);
					transaction.setStatus(e);
				} else {
					Event bizExceptionEvent = Cat.newEvent("BizException",String.format("BizException(message:%s,code:%s)(this exception will not trigger hystrix)",e.getMessage(),((BizException) e).getCode()));
					this.completeEvent(bizExceptionEvent);
					transaction.addChild(bizExceptionEvent);
					transaction.setStatus(Message.SUCCESS);
				}
				throw e;
			} finally {
				// Runs on success and failure alike, so each transaction opened above gets its
				// cross events and is completed.
				createConsumerCross(transaction);
				CatUtils.completeTransaction(transaction);
			}
		}

		private String resolveLoggerName(Method method, Object[] args) {
			// Example: UserClient.getUser with @CatWithArgs(argIndexes={0,1,5}) and args ["a",
			// null] builds "a," then "a,," (null prints as empty and index 5 is skipped). That is
			// trimmed and wrapped to give "UserClient.getUser(a,)". If every index is skipped, no
			// parentheses are added.
			StringBuilder loggerName = new StringBuilder(method.getDeclaringClass().getSimpleName()).append(".").append(method.getName());
			if (method.isAnnotationPresent(CatWithArgs.class)) {
				CatWithArgs catWithArgs = method.getAnnotation(CatWithArgs.class);
				int[] argIndexes = catWithArgs.argIndexes();
				if (argIndexes == null || argIndexes.length == 0 || args == null || args.length == 0) {
					return loggerName.toString();
				}
				StringBuilder sb = new StringBuilder();
				for (int argIdx : argIndexes) {
					if (argIdx < 0 || args.length <= argIdx) {
						continue;
					}
					Object arg = args[argIdx];
					sb.append(arg == null ? "" : arg.toString()).append(",");
				}
				if (sb.length() > 0) {
					sb.deleteCharAt(sb.length() - 1);
					sb.insert(0, "(");
					sb.append(")");
				}
				loggerName.append(sb);
			}
			return loggerName.toString();
		}

		/**
		 * Invoke method inner.
		 *
		 * @param method the method
		 * @param target the target
		 * @param args   the args
		 *
		 * @return the object
		 *
		 * @throws Throwable the throwable
		 */
		private Object invokeMethodInner(Method method, Object target, Object[] args) throws Throwable {
			try {
				return method.invoke(target, args);
			}catch (Throwable e) {
			    // Fix Hystrix 包一层的问题
                Throwable thrown = e;
			    // Reflective invoke wraps the client's exception in InvocationTargetException, so
			    // unwrap it first. Then also unwrap a HystrixBadRequestException whose cause is a
			    // BizException, so callers can catch the BizException itself.
			    if(thrown instanceof InvocationTargetException) {
                    thrown = ((InvocationTargetException) thrown).getTargetException();
                }
				if (thrown instanceof HystrixBadRequestException &&
						thrown.getCause() != null && thrown.getCause() instanceof BizException) {
					thrown = thrown.getCause();
				}
				throw thrown;
            }
		}


		private static class RpcCatContext implements Cat.Context {

			/**
			 * A plain per-call property store that CAT writes message ids into and setAttachment
			 * reads back.
			 */
			private Map<String, String> properties = new HashMap<String, String>();

			@Override
			public void addProperty(String key, String value) {
				properties.put(key, value);
			}

			@Override
			public String getProperty(String key) {
				return properties.get(key);
			}
		}

		private void setAttachment(Cat.Context context, Method method) {
			//设置客户端和服务端的attachment,供后续类似拦截器使用
			RpcContext.getContext().setAttachment("_catRootMessageId", context.getProperty("_catRootMessageId"));
			RpcContext.getContext().setAttachment("_catChildMessageId", context.getProperty("_catChildMessageId"));
			RpcContext.getContext().setAttachment("_catParentMessageId", context.getProperty("_catParentMessageId"));

			//设置客户端应用名
			RpcContext.getContext().setAttachment("X-Rpc-Client",springApplicationName);
		}

		/**
		 * Create consumer cross.
		 *
		 * @param transaction the transaction
		 */
		private void createConsumerCross(Transaction transaction) {
			// Both addresses are read from RpcContext at completion time, after the call has run.
			Event crossAppEvent = Cat.newEvent("PigeonCall.app", springApplicationName + "[" + RpcContext.getContext().getLocalAddr() + "]");
			Event crossServerEvent = Cat.newEvent("PigeonCall.server", serverName + "[" + RpcContext.getContext().getRemoteAddr() + "]");
			transaction.addChild(crossAppEvent);
			transaction.addChild(crossServerEvent);
		}

		private void completeEvent(Event event) {
			// Marks the event completed with SUCCESS so that it joins the transaction already
			// finished.
			AbstractMessage message = (AbstractMessage)event;
			message.setCompleted(true);
			message.setStatus(Message.SUCCESS);
		}


	}
}
