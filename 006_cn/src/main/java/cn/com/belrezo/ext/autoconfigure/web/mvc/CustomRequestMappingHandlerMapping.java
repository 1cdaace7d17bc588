/*
 * Adjusts Spring MVC request mapping at two points: which beans are scanned as handlers, how their
 * methods get mapping info, and how parameter annotations look at request time. isHandler excludes
 * interfaces and feign-annotated types, and getMappingForMethod maps a class directly implementing
 * one @AdvancedFeignClient interface from that interface's methods and type, generating paths from
 * method and interface names where none are given. On each request getHandlerInternal copies
 * parameter annotations onto handler parameters by reflection into MethodParameter's private
 * cache.
 */
package cn.com.belrezo.ext.autoconfigure.web.mvc;

import cn.com.duiba.boot.netflix.feign.AdvancedFeignClient;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.stereotype.Controller;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.condition.RequestCondition;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 自定义handler 映射
 * <p>
 * 标记@Controller的类被判定为控制器；标记@RequestMapping的非接口类，只要没有标记@AdvancedFeignClient或者@FeignClient，也被判定为控制器。
 * 实现了@AdvancedFeignClient接口的类，按接口及接口方法上的@RequestMapping生成映射，缺省路径分别取接口简单名(首字母小写)和方法名。
 * <p>
 * 处理请求时，如果方法参数注解尚未解析，且方法本身没有标记@RequestMapping，
 * 就从实现的接口|超类中标记了@RequestMapping的同名方法继承参数注解。
 */
public class CustomRequestMappingHandlerMapping extends RequestMappingHandlerMapping {
	private static final Logger logger = LoggerFactory.getLogger(CustomRequestMappingHandlerMapping.class);

	@Override
	protected boolean isHandler(Class<?> beanType) {
		// A failure in any annotation lookup is logged and the bean is excluded rather than
		// aborting handler detection.
		try {
			if (AnnotatedElementUtils.hasAnnotation(beanType, Controller.class)) {
				return true;
			}
			// Interfaces never qualify, and a type-level @RequestMapping qualifies a class only
			// when it carries neither feign annotation.
			if (!AnnotatedElementUtils.hasAnnotation(beanType, RequestMapping.class) || beanType.isInterface()) {
				return false;
			}
			if (AnnotatedElementUtils.hasAnnotation(beanType, FeignClient.class) ||
				AnnotatedElementUtils.hasAnnotation(beanType, AdvancedFeignClient.class)) {
				return false;
			}
		} catch (Exception e) {
			logger.warn("recognition isHandler error, identifying it as not a mvc controller class, beanType:{}", beanType.getName(), e);
			return false;
		}
		return true;
	}

	@Override
	protected RequestMappingInfo getMappingForMethod(Method method, Class<?> handlerType) {
		boolean isAdvancedFeignClientMode = false;
		Class<?>[] interfaces = handlerType.getInterfaces();
		int interfaceCntWithFCAnno = 0;
		for (Class<?> clazz : interfaces) {
			// Only directly implemented interfaces and their own annotations are checked, so an
			// annotated interface inherited through a superclass leaves the class in plain mapping
			// mode.
			if (clazz.isAnnotationPresent(AdvancedFeignClient.class)) {
				isAdvancedFeignClientMode = true;
				interfaceCntWithFCAnno++;
			}
		}
		// More than one annotated interface would make the mapping source ambiguous, so
		// registration fails at startup.
		if (interfaceCntWithFCAnno > 1) {
			throw new IllegalStateException("the class:" + handlerType.getName() + " can only have one interface annotated with @AdvancedFeignClient");
		}
		if (!isAdvancedFeignClientMode) {
			return super.getMappingForMethod(method, handlerType);
		} else {
			Method methodInInterface = null;
			for (Class<?> clazz : interfaces) {
				if (clazz.isAnnotationPresent(AdvancedFeignClient.class)) {
					try {
						// getMethod matches name and exact parameter types, including public
						// methods the interface inherits from its own superinterfaces.
						methodInInterface = clazz.getMethod(method.getName(), method.getParameterTypes());
						break;
					} catch (NoSuchMethodException e) {
						//接口中没有这个方法，继续查找
					}
				}
			}
			// Returning null leaves the method unmapped, so implementation methods absent from the
			// interface, and default interface methods, get no endpoint.
			if (methodInInterface == null || methodInInterface.isDefault()) {
				return null;
			}
			RequestMappingInfo info = createRequestMappingInfo(methodInInterface);
			if (info == null) {//说明接口方法上没有@RequestMapping注解
				String path = method.getName();
				RequestMapping requestMapping = genRequestMapping(path);
				info = createRequestMappingInfo(requestMapping, method);
			} else if (info.getPatternsCondition().getPatterns().isEmpty() ||
				StringUtils.isEmpty(info.getPatternsCondition().getPatterns().iterator().next())) {
				String path = method.getName();
				RequestMapping requestMapping = genRequestMapping(path);
				RequestMappingInfo otherInfo = createRequestMappingInfo(requestMapping, method);
				// The generated path fills the gap while combine keeps the interface annotation's
				// other conditions; e.g. @RequestMapping(method = POST) without a path on findById
				// maps path findById for POST only.
				info = otherInfo.combine(info);
			}
			// Type-level info comes from the interface that declares the matched method, which can
			// be a superinterface of the annotated one.
			RequestMappingInfo typeInfo = createRequestMappingInfo(methodInInterface.getDeclaringClass());
			if (typeInfo == null) {
				// For an interface named UserService with no type-level path this yields
				// userService.
				String path = StringUtils.uncapitalize(methodInInterface.getDeclaringClass().getSimpleName());
				RequestMapping requestMapping = genRequestMapping(path);
				typeInfo = createRequestMappingInfo(requestMapping, methodInInterface.getDeclaringClass());
			} else if (typeInfo.getPatternsCondition().getPatterns().isEmpty() ||
				StringUtils.isEmpty(typeInfo.getPatternsCondition().getPatterns().iterator().next())) {
				String path = StringUtils.uncapitalize(methodInInterface.getDeclaringClass().getSimpleName());
				RequestMapping requestMapping = genRequestMapping(path);
				RequestMappingInfo otherTypeInfo = createRequestMappingInfo(requestMapping, methodInInterface.getDeclaringClass());
				typeInfo = otherTypeInfo.combine(typeInfo);
			}
			// Type first, then method: type userService with method findById gives the pattern
			// /userService/findById.
			info = typeInfo.combine(info);
			return info;
		}
	}

	/**
	 * 创建一个只带路径的自定义RequestMapping
	 */
	private RequestMapping genRequestMapping(String path) {
		// Hand-built annotation with only the path set; every other attribute is empty, so it adds
		// no method, param, header or media-type condition.
		RequestMapping requestMapping = new RequestMapping() {
			@Override
			public String[] value() {
				return new String[] {path};
			}

			@Override
			public String[] path() {
				return value();
			}

			@Override
			public RequestMethod[] method() {
				return new RequestMethod[0];
			}

			@Override
			public String[] params() {
				return new String[0];
			}

			@Override
			public String[] headers() {
				return new String[0];
			}

			@Override
			public String[] consumes() {
				return new String[0];
			}

			@Override
			public String[] produces() {
				return new String[0];
			}

			@Override
			public String name() {
				return "";
			}


			@Override
			public Class<? extends Annotation> annotationType() {
				return RequestMapping.class;
			}
		};
		return requestMapping;
	}

	/**
	 * Unlike the overload below, takes the RequestMapping as given instead of looking it up, while
	 * still applying the custom type or method condition hook.
	 */
	private RequestMappingInfo createRequestMappingInfo(RequestMapping requestMapping, AnnotatedElement element) {
		RequestMappingInfo mappingInfo = null;
		RequestCondition<?> condition = (element instanceof Class ?
			getCustomTypeCondition((Class<?>) element) : getCustomMethodCondition((Method) element));
		mappingInfo = (requestMapping != null ? createRequestMappingInfo(requestMapping, condition) : null);
		return mappingInfo;
	}

	private RequestMappingInfo createRequestMappingInfo(AnnotatedElement element) {
		RequestMappingInfo mappingInfo = null;
		// findMergedAnnotation also finds composed annotations such as @GetMapping with merged
		// attributes; null means no mapping and callers then generate one.
		RequestMapping requestMapping = AnnotatedElementUtils.findMergedAnnotation(element, RequestMapping.class);
		RequestCondition<?> condition = (element instanceof Class ?
			getCustomTypeCondition((Class<?>) element) : getCustomMethodCondition((Method) element));
		mappingInfo = (requestMapping != null ? createRequestMappingInfo(requestMapping, condition) : null);
		return mappingInfo;
	}

	//下面的代码为方法入参重新注入实现接口|父类中对应方法入参的annotation
	@Override
	protected HandlerMethod getHandlerInternal(HttpServletRequest request) throws Exception {
		// Runs on every request after the handler is found; the handler is returned unchanged and
		// only its parameter objects may be altered.
		HandlerMethod handlerMethod = super.getHandlerInternal(request);
		if (handlerMethod == null) {
			return handlerMethod;
		}
		MethodParameter[] parameters = handlerMethod.getMethodParameters();
		if (parameters == null) {
			return handlerMethod;
		}
		injectParameterAnnotations(parameters);
		return handlerMethod;
	}

	/**
	 * 把接口|父类中标记了@RequestMapping的同名方法的参数注解注入到方法参数上
	 */
	private void injectParameterAnnotations(MethodParameter[] parameters) throws IllegalAccessException, InvocationTargetException {
		for (MethodParameter parameter : parameters) {
			Method method = parameter.getMethod();
			if (method == null) {
				continue;
			}
			// findField walks up from the runtime MethodParameter subclass to this private field;
			// a non-null value means annotations are already resolved or injected, so injection
			// does not repeat.
			Field field = ReflectionUtils.findField(parameter.getClass(), "parameterAnnotations");
			//first ,check parameter annotations
			field.setAccessible(true);
			if (field.get(parameter) != null) {
				continue;
			}
			//try to find annotation from interfaces and super classes
			Method requestMappingAnnotatedMethod = null;
			// A method carrying its own mapping annotation keeps its own parameter annotations.
			if (!isRequestMappingAnnotated(method)) {
				//从接口和超类中尝试查找标记有@RequestMapping特性的方法
				Class<?>[] interfaces = method.getDeclaringClass().getInterfaces();
				Class<?> superClass = method.getDeclaringClass().getSuperclass();
				List<Class<?>> classesToSearch = new ArrayList<>();
				// The superclass is searched before the interfaces, and the first same-signature
				// method with a mapping annotation wins.
				if (superClass != null && superClass != Object.class) {
					classesToSearch.add(superClass);
				}
				classesToSearch.addAll(Arrays.asList(interfaces));
				for (Class<?> clazz : classesToSearch) {
					try {
						Method superMethod = clazz.getMethod(method.getName(), method.getParameterTypes());
						if (isRequestMappingAnnotated(superMethod)) {
							requestMappingAnnotatedMethod = superMethod;
							break;
						}
					} catch (NoSuchMethodException e) {
						//该类中没有这个方法，继续查找
					}
				}

			}
			if (requestMappingAnnotatedMethod != null) {//说明要注入参数注解
				//直接使用找到的方法的参数注解
				Annotation[] parameterAnnotations = null;
				Annotation[][] annotationArray = requestMappingAnnotatedMethod.getParameterAnnotations();
				// An index outside the found method's annotation array yields an empty annotation
				// set.
				if (parameter.getParameterIndex() >= 0 && parameter.getParameterIndex() < annotationArray.length) {
					// adaptAnnotationArray is MethodParameter's protected post-processing hook,
					// invoked reflectively so the parameter's own adaptation still applies to the
					// borrowed annotations.
					Method adaptAnnotationArrayMethod = ReflectionUtils.findMethod(parameter.getClass(), "adaptAnnotationArray", new Class[] {Annotation[].class});
					adaptAnnotationArrayMethod.setAccessible(true);
					parameterAnnotations = (Annotation[]) adaptAnnotationArrayMethod.invoke(parameter, new Object[] {annotationArray[parameter.getParameterIndex()]});
				} else {
					parameterAnnotations = new Annotation[0];
				}
				// Writing the cache makes later getParameterAnnotations lookups return the
				// inherited annotations.
				field.set(parameter, parameterAnnotations);
				parameter.getParameterAnnotations();
			}

		}
	}

	/**
	 * 方法上是否标记了RequestMapping，或者标记了以RequestMapping为元注解的注解
	 */
	private boolean isRequestMappingAnnotated(Method method) {
		Annotation[] annotations = method.getAnnotations();
		for (Annotation annotation : annotations) {
			if (annotation instanceof RequestMapping) {
				return true;
			}
			// Only one level of meta-annotation counts: @GetMapping qualifies because it is
			// annotated with @RequestMapping, but an annotation marked only with @GetMapping does
			// not.
			Class<? extends Annotation> annotationType = annotation.annotationType();
			Annotation annotationAnnotation = annotationType.getAnnotation(RequestMapping.class);
			if (annotationAnnotation != null) {
				return true;
			}
		}
		return false;
	}
}
