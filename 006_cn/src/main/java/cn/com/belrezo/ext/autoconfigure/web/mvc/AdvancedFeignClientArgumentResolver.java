/*
 * Resolves controller method arguments for classes that implement an @AdvancedFeignClient
 * interface, choosing how to decode from the X-SERIAL header. For JSON, the default when the
 * header is blank, each parameter is read from a request parameter named by its index and parsed
 * by fastjson. Each such value is also appended to a per-request list under the
 * Http-Req-Attr-Rpc-Args attribute. For any other serialization, the body is deserialized once
 * into an argument array, cached under that same attribute, and each parameter takes its element
 * by index. Failed conversions surface as IllegalArgumentException naming the method, raw values,
 * target type and index.
 */
package cn.com.belrezo.ext.autoconfigure.web.mvc;

import cn.com.duiba.boot.netflix.feign.AdvancedFeignClient;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign.DuibaFeignProperties;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign.DuibaFeignProperties.DuibaFeignSerialization;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.core.CollectionFactory;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

public class AdvancedFeignClientArgumentResolver implements HandlerMethodArgumentResolver {
	@Override
	public boolean supportsParameter(MethodParameter parameter) {
		// getInterfaces returns only interfaces the containing class declares directly, so an
		// annotated interface reached through a superclass or another interface does not count.
		Class<?>[] interfaces = parameter.getContainingClass().getInterfaces();
		for (Class<?> clazz : interfaces) {
			if (clazz.isAnnotationPresent(AdvancedFeignClient.class)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Object resolveArgument(MethodParameter parameter,
								  ModelAndViewContainer mavContainer,
								  NativeWebRequest webRequest,
								  WebDataBinderFactory binderFactory) throws Exception {
		String serializationType = webRequest.getHeader("X-SERIAL");
		DuibaFeignSerialization stype;
		if (!StringUtils.isBlank(serializationType)) {
			stype = DuibaFeignSerialization.typeOf(serializationType);
		} else {
			stype = DuibaFeignSerialization.JSON;
		}
		Object arg;
		if (stype == DuibaFeignSerialization.JSON) {
			arg = resolveJsonArgument(parameter, mavContainer, webRequest, binderFactory);
			// The list grows in the order parameters are resolved, one entry per JSON argument of
			// this request; the byte path uses the same key but stores the whole deserialized
			// array there instead.
			List<Object> argList = (List<Object>) webRequest.getAttribute("Http-Req-Attr-Rpc-Args", RequestAttributes.SCOPE_REQUEST);
			if (argList == null) {
				argList = new ArrayList<>();
				webRequest.setAttribute("Http-Req-Attr-Rpc-Args", argList, RequestAttributes.SCOPE_REQUEST);
			}
			argList.add(arg);
		} else {
			arg = resolveArgumentFromBodyBytes(parameter, mavContainer, webRequest, binderFactory, stype);
		}
		return arg;
	}

	public Object resolveArgumentFromBodyBytes(MethodParameter parameter,
											   ModelAndViewContainer mavContainer,
											   NativeWebRequest webRequest,
											   WebDataBinderFactory binderFactory, DuibaFeignSerialization serializationType) throws Exception {
		// The attribute doubles as a cache: only the first parameter of a request reads and
		// deserializes the body stream, and later parameters reuse the stored list.
		List<Object> argList = (List<Object>) webRequest.getAttribute("Http-Req-Attr-Rpc-Args", RequestAttributes.SCOPE_REQUEST);
		if (argList == null) {
			byte[] bodyBytes = IOUtils.toByteArray(((HttpServletRequest) webRequest.getNativeRequest()).getInputStream());
			// The payload must deserialize to the full argument array; a null result becomes an
			// empty list, so every index lookup below then yields null.
			Object[] args = (Object[]) serializationType.deserialize(bodyBytes);
			if (args == null) {
				argList = Collections.emptyList();
			} else {
				argList = Arrays.asList(args);
			}
			webRequest.setAttribute("Http-Req-Attr-Rpc-Args", argList, RequestAttributes.SCOPE_REQUEST);
		}
		int parameterIndex = parameter.getParameterIndex();
		// An index past the end resolves to null, e.g. a two-element array with parameter index 3
		// gives null rather than an exception.
		if (parameterIndex >= argList.size()) {
			return null;
		} else {
			return argList.get(parameterIndex);
		}
	}

	public Object resolveJsonArgument(MethodParameter parameter,
									  ModelAndViewContainer mavContainer,
									  NativeWebRequest webRequest,
									  WebDataBinderFactory binderFactory) throws Exception {

		int parameterIndex = parameter.getParameterIndex();
		// Values arrive as request parameters named by position, e.g. the parameter at index 2
		// reads every value of _p2.
		String parameteyKeyInRequest = "_p" + parameterIndex;
		String[] vals = webRequest.getParameterValues(parameteyKeyInRequest);
		Type parameterType = parameter.getGenericParameterType();
		boolean isIterableType = isParamIterableType(parameter.getParameterType());
		boolean isCollectionSplitted = false;
		// Only the exact header value 1 means a collection was sent one element per repeated
		// request parameter.
		if ("1".equals((webRequest.getHeader("Param-Collection-Splitted")))) {
			isCollectionSplitted = true;
		}

		if (ArrayUtils.isEmpty(vals)) {//没有传值时，集合类型返回空集合
			if (isIterableType) {
				// createCollection gets a null or empty array here and yields an empty collection,
				// but still throws when the declared type is not parameterized.
				return createCollection(parameter, vals, isCollectionSplitted);
			} else {
				return null;
			}
		} else {
			try {
				if (!isIterableType) {
					// A non-iterable parameter accepts exactly one value, parsed as JSON into the
					// full generic type; more values are a conversion error.
					if (vals.length == 1) {
						return JSON.parseObject(vals[0], parameterType);
					} else {
						throw genIllegalArgumentException(isCollectionSplitted, parameter, vals);
					}
				} else {
					/*
					 * vals[0] 可能为json collection，也可能为实际值(比如字符串)
					 * splitted的：按collection类型
					 * 非splitted的：如果有多个元素，则为collection，否则为第一个元素按实际类型转换
					 */
					if (isCollectionSplitted || (!isCollectionSplitted && vals.length > 1)) {
						// Example: List<Long> with values 1 and 2 yields a list of 1L and 2L, each
						// value parsed on its own as a Long.
						return createCollection(parameter, vals, isCollectionSplitted);
					} else {//非splitted && len==1
						// A single unsplit value such as [1,2] is parsed whole as the JSON
						// collection into the declared generic type.
						return JSON.parseObject(vals[0], parameterType);
					}
				}
			} catch (IllegalArgumentException e1) {
				// Rethrown as is so errors already built by genIllegalArgumentException are not
				// wrapped a second time.
				throw e1;
			} catch (Exception e) {
				throw genIllegalArgumentException(isCollectionSplitted, parameter, vals, e);
			}
		}
	}

	private Collection<Object> createCollection(MethodParameter parameter, String[] vals, boolean isCollectionSplitted) {
		Class<?> clazz = parameter.getParameterType();
		Type parameterType = parameter.getGenericParameterType();
		// Only a parameterized declaration like List<Long> supplies an element type; a raw List
		// goes to the error branch.
		if (ParameterizedType.class.isAssignableFrom(parameterType.getClass())) {
			ParameterizedType pType = (ParameterizedType) parameterType;
			Type actualType = pType.getActualTypeArguments()[0];
			// With a generic element type such as Map<String, Long>, CollectionFactory receives a
			// null element class, yet each value is still parsed with the full element Type.
			Collection<Object> target = CollectionFactory.createCollection(clazz, (actualType instanceof Class<?> ? (Class<?>) actualType : null), vals == null ? 0 : vals.length);//比如参数类型为"List<Long>",clazz为List,actualType为Long
			if (!ArrayUtils.isEmpty(vals)) {
				for (String val : vals) {
					target.add(JSON.parseObject(val, actualType));
				}
			}
			return target;
		} else {
			throw genIllegalArgumentException(isCollectionSplitted, parameter, vals);
		}
	}


	/**
	 * 是否为可迭代类型
	 */
	private boolean isParamIterableType(Class<?> parameterType) {
		if (Iterable.class.isAssignableFrom(parameterType)) {
			return true;
		}
		return false;
	}

	/**
	 * The cause is attached only when one is passed, so the three-argument overload yields a
	 * message-only exception.
	 */
	private IllegalArgumentException genIllegalArgumentException(boolean isCollectionSplitted, MethodParameter parameter, String[] vals, Exception cause) {
		String msg = String.format(
			"error invoking mvc method: %s, because cannot convert from StringArray:#%s# to parameter of type:%s (isCollectionSplitted:%s)(param index:%d)",
			parameter.getMethod().getDeclaringClass().getSimpleName() + "." + parameter.getMethod().getName(),
			Arrays.toString(vals),
			parameter.getGenericParameterType().getTypeName(),
			(isCollectionSplitted ? "true" : "false"),
			parameter.getParameterIndex());
		if (cause == null) {
			return new IllegalArgumentException(msg);
		} else {
			return new IllegalArgumentException(msg, cause);
		}
	}

	private IllegalArgumentException genIllegalArgumentException(boolean isCollectionSplitted, MethodParameter parameter, String[] vals) {
		throw genIllegalArgumentException(isCollectionSplitted, parameter, vals, null);
	}

}
