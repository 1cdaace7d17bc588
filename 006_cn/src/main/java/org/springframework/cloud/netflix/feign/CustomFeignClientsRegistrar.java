/*
 * Controls which Feign client interfaces become beans and registers extra beans for them.
 * setResourceLoader must run first, since it reads spring.application.name and builds the
 * ObjectMapper used for the checks. The scanner from getScanner gets an exclude filter that drops
 * clients named after this application, unless a unit test enables loading them. While filtering,
 * customClientName resolves each client's name from value, name, serviceId or a package-level
 * @AdvancedFeignClient and records it in a JVM-wide set. For each client that is registered,
 * method types are checked for Jackson deserialization, the parent registers the client, and a
 * fallback or fallbackFactory bean is added.
 */
package org.springframework.cloud.netflix.feign;

import cn.com.duiba.boot.netflix.feign.AdvancedFeignClient;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import feign.Util;
import feign.hystrix.FallbackFactory;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.collections.set.SynchronizedSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.core.type.filter.TypeFilter;
import org.springframework.util.StringUtils;

public class CustomFeignClientsRegistrar extends BaseFeignClientsRegistrar
		implements ImportBeanDefinitionRegistrar,ResourceLoaderAware,BeanClassLoaderAware{

	/**
	 * @AdvancedFeignClient 注解可以用在包上[@see package-info.java], 对应值作为FeignClient的name值
	 * 但是为避免用在com,org等太高层的包上，限制对应包的最小层级
	 */
	public static final int ADVANCED_FEIGN_CLIENT_ANNO_MIN_PACKAGE_LEVEL = 3;

	/**
	 * Static, so the names gathered by every registrar instance in the JVM collect here; the
	 * synchronized wrapper guards concurrent adds.
	 */
	private static final Set<String> enabledFeignClientNames = SynchronizedSet.decorate(new HashSet<String>());

	private ResourceLoader resourceLoader;

	private ObjectMapper objectMapperForValidate;

	/**
	 * Null until isLoadThisProjectFeignClients first computes it, then cached.
	 */
	private Boolean isLoadThisProjectFeignClients;

	/**
	 * Stays null when the resource loader is not an ApplicationContext.
	 */
	private String applicationName;
	protected final Logger logger = LoggerFactory.getLogger(this.getClass());

	public static Set<String> getEnabledFeignClientNames() {
		// A read-only view over the live set, so names added later still show through it.
		return Collections.unmodifiableSet(enabledFeignClientNames);
	}

	@Override
	public void setResourceLoader(ResourceLoader resourceLoader) {
		super.setResourceLoader(resourceLoader);
		this.resourceLoader = resourceLoader;
		this.objectMapperForValidate = new ObjectMapper();
		// 只有 ApplicationContext 能取到applicationName实现按需申明FeignClient
		if(!(resourceLoader instanceof ApplicationContext)){
			// In this case applicationName stays null and postHandle adds no exclusion filter.
			logger.warn("resourceLoader is not instance of ConfigurableWebApplicationContext, will load all FeignClient including the FeignClient in current project");
		} else {
			ApplicationContext context = (ApplicationContext)resourceLoader;
			applicationName = context.getEnvironment().getProperty("spring.application.name");
			// A missing or empty name stops startup here, because the exclusion filter compares
			// client names against it.
			if(applicationName == null  || applicationName.isEmpty()) {
				throw new IllegalStateException("property[spring.application.name] is not exist");
			}
		}
	}

	@Override
	protected ClassPathScanningCandidateComponentProvider getScanner() {
		ClassPathScanningCandidateComponentProvider scanner = super.getScanner();
		// The exclusion filter is attached to the scanner the parent builds before that scanner is
		// returned.
		this.postHandle(scanner);
		return scanner;
	}

	/**
	 * 在单测中/且配置了duiba.feign.load-this-project-feign-clients:true 情况下，加载项目下定义的FeignClient
	 */
	private boolean isLoadThisProjectFeignClients(){
		if(this.isLoadThisProjectFeignClients == null){
			ApplicationContext context = (ApplicationContext)resourceLoader;
			String isInUnitTest = context.getEnvironment().getProperty("org.springframework.boot.test.context.SpringBootTestContextBootstrapper");
			String isLoadThisProjectFeignClients = context.getEnvironment().getProperty("duiba.feign.load-this-project-feign-clients");
			// Both properties must be the string "true"; any other value, or an absent property,
			// caches false.
			if("true".equals(isInUnitTest) && "true".equals(isLoadThisProjectFeignClients)){
				this.isLoadThisProjectFeignClients = true;
			} else {
				this.isLoadThisProjectFeignClients = false;
			}
		}
		return isLoadThisProjectFeignClients;
	}

	/**
	 * 对 resourceLoader 为 ApplicationContext 的不加载当前项目自身的FeignClient
	 */
	protected void postHandle(ClassPathScanningCandidateComponentProvider scanner) {
		if(!(resourceLoader instanceof ApplicationContext)){
			logger.warn("resourceLoader is not instance of ConfigurableWebApplicationContext, will load all FeignClient");
			return;
		}
		ApplicationContext context = (ApplicationContext)resourceLoader;
		// 单测且开启配置时，全部FeignClient初始化
		boolean isLoadThisProjectFeignClients = isLoadThisProjectFeignClients();
		// No filter is added, so every scanned client, the application's own included, is loaded.
		if(isLoadThisProjectFeignClients){
			return;
		}
		// 添加过滤条件，不需要加载的FeignClient不加载
		scanner.addExcludeFilter(new TypeFilter() {
			@Override
			public boolean match(MetadataReader metadataReader,MetadataReaderFactory metadataReaderFactory) throws IOException {
				Map map = metadataReader.getAnnotationMetadata().getAnnotationAttributes(FeignClient.class.getName());
				// Annotation types and package-info classes are always excluded, before any
				// FeignClient check.
				if(metadataReader.getClassMetadata().isAnnotation() ||
						metadataReader.getClassMetadata().getClassName().endsWith(".package-info")) {
					return true;
				}
				// A class without @FeignClient attributes is not excluded by this filter.
				if(map==null || map.isEmpty()){
					return false;
				}
				// Writes the resolved name into this attribute map (for example from serviceId or
				// the package annotation) and records it, so the lookup below sees the resolved
				// name.
				customClientName(map, metadataReader.getAnnotationMetadata().getClassName());

				String name = (String)map.get("name");
				// Example: with spring.application.name "order-service", a client named
				// "order-service" is excluded and one named "user-service" is kept.
				return name.equals(applicationName);
			}
		});
	}

	@Override
	protected void registerFeignClient(BeanDefinitionRegistry registry, AnnotationMetadata annotationMetadata, Map<String, Object> attributes) {
		//校验方法返回值与参数类型是否能被json反序列化
		this.validateMethodArgsAndReturnType(annotationMetadata.getClassName());

		// Validation runs before the parent registers the client, and the fallback is added after
		// it. A validation failure stops registration of both.
		super.registerFeignClient(registry, annotationMetadata, attributes);

		// 手动注册对应的fallback bean
		this.registerFeignClientFallBack(registry, annotationMetadata, attributes);
	}

	/**
	 * 注册对应的fallback
     */
	private void registerFeignClientFallBack(BeanDefinitionRegistry registry, AnnotationMetadata annotationMetadata, Map<String, Object> attributes){
		// A void.class value means the attribute was left unset. When both attributes are set,
		// fallback wins and fallbackFactory is ignored.
		Class fallbackClazz = (Class)attributes.get("fallback");
		Class fallbackFactoryClazz = (Class)attributes.get("fallbackFactory");

		Class clazzToRegister = null;

		Class feignClientClass;
		try {
			feignClientClass = Class.forName(annotationMetadata.getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}

		if(fallbackClazz != null && !fallbackClazz.equals(void.class)){
			clazzToRegister = fallbackClazz;
			if(!feignClientClass.isAssignableFrom(clazzToRegister)){
				throw new IllegalStateException(String.format(
						"Incompatible fallback instance for feign client %s. "
								+ "instances of '%s', but should "
								+ "instances of '%s'",
						feignClientClass.getName(), clazzToRegister.getName(),
						feignClientClass.getName()));
			}
		} else if(fallbackFactoryClazz != null && !fallbackFactoryClazz.equals(void.class)){
			clazzToRegister = fallbackFactoryClazz;
			if(!FallbackFactory.class.isAssignableFrom(fallbackFactoryClazz)){
				throw new IllegalStateException(String.format("%s 's fallbackFactory is invalid,must implements feign.hystrix.FallbackFactory",annotationMetadata.getClassName()));
			}
			// fallbackFactory
			Type[] intls = fallbackFactoryClazz.getGenericInterfaces();
			// Only the factory's directly declared generic interfaces are checked. For
			// MyFallbackFactory implements FallbackFactory<UserClient>, the first type argument
			// UserClient must be the client interface or a subtype. A factory that gets
			// FallbackFactory only through a superclass skips this check.
			for (Type type :intls){
				if(type instanceof ParameterizedType){
					ParameterizedType ptype = (ParameterizedType)type;
					if(ptype.getRawType() instanceof Class && FallbackFactory.class.isAssignableFrom((Class<?>)ptype.getRawType())){
						{
							Class fallbackClazzProduces = (Class)ptype.getActualTypeArguments()[0];
							if(!feignClientClass.isAssignableFrom(fallbackClazzProduces)){
								throw new IllegalStateException(String.format(
										"Incompatible fallbackFactory instance for feign client %s. "
												+ "Factory produces instances of '%s', but should produce "
												+ "instances of '%s'",
										feignClientClass.getName(), fallbackClazzProduces.getName(),
										feignClientClass.getName()));
							}
						}
					}
				}
			}
		}

		if (clazzToRegister != null) {
			BeanDefinitionBuilder definition = BeanDefinitionBuilder
					.genericBeanDefinition(clazzToRegister);
			// Runs the parent's validate on the attributes before anything is registered.
			validate(attributes);
			// No autowiring, not primary and not an autowire candidate, so by-type injection of
			// the client interface keeps resolving to the Feign client rather than to this
			// fallback, which may implement the same interface.
			definition.setAutowireMode(AbstractBeanDefinition.AUTOWIRE_NO);
			AbstractBeanDefinition beanDefinition = definition.getBeanDefinition();
			beanDefinition.setPrimary(false);
			beanDefinition.setAutowireCandidate(false);
			String classSimpleName = clazzToRegister.getSimpleName();
			// The bean name is the simple class name with its first letter lowercased:
			// UserClientFallback becomes userClientFallback.
			String beanName = classSimpleName.substring(0,1).toLowerCase()+(classSimpleName.length()>1?classSimpleName.substring(1):"");
			BeanDefinitionHolder holder = new BeanDefinitionHolder(beanDefinition, beanName);
			BeanDefinitionReaderUtils.registerBeanDefinition(holder, registry);
		}
	}

	/**
	 * FeignClient 方法参数和返回值类型是否能转化
	 */
	private void validateMethodArgsAndReturnType(String feignClientClassName){

		Class feignClientClass;
		try {
			feignClientClass = Class.forName(feignClientClassName);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		// getMethods includes inherited public methods. Object methods, static methods and default
		// methods are not checked.
		for (Method method : feignClientClass.getMethods()) {
			if (method.getDeclaringClass() == Object.class ||
					(method.getModifiers() & Modifier.STATIC) != 0 ||
					Util.isDefault(method)) {
				continue;
			}
			int paramIndex = 0;
			for (Type parameterType : method.getGenericParameterTypes()) {
				JavaType javaType = objectMapperForValidate.getTypeFactory().constructType(parameterType);
				AtomicReference<Throwable> ref = new AtomicReference<>();
				// canDeserialize reports false instead of throwing and puts the cause in ref,
				// which becomes the cause of the startup error. paramIndex counts from 0.
				boolean support = objectMapperForValidate.canDeserialize(javaType,ref);
				if(!support) {
					throw new IllegalStateException(String.format("parameter [%s](paramterIndex:%d) of method:[%s] can not be deserialized by json",parameterType.getTypeName(),paramIndex,method.toString()),ref.get());
				}
				paramIndex++;
			}

			Type returnType = method.getGenericReturnType();
			// Only primitive void is skipped; a Void return type is still checked.
			if(returnType != void.class) {
				JavaType javaType = objectMapperForValidate.getTypeFactory().constructType(returnType);
				AtomicReference<Throwable> ref = new AtomicReference<>();
				boolean support = objectMapperForValidate.canDeserialize(javaType,ref);
				if(!support) {
					throw new IllegalStateException(String.format("returnType [%s] of method:[%s] can not be deserialized by json",returnType.getTypeName(),method.toString()),ref.get());
				}
			}
		}
	}

	@Override
	protected void customClientName(Map<String, Object> attributes, String feignClientClassName) {
		if(attributes == null) {
			return;
		}
		// Name precedence is value, then name, then serviceId (copied into name), then the nearest
		// annotated package (written into both name and value).
		String value = (String) attributes.get("value");
		if(!StringUtils.hasText(value)) {
			value = (String)attributes.get("name");
		}
		// 兼容 serviceId 属性
		if(!StringUtils.hasText(value)) {
			value = (String)attributes.get("serviceId");
			if(StringUtils.hasText(value)) {
				attributes.put("name", value);
			}
		}
		if(!StringUtils.hasText(value)) {
			int idx = feignClientClassName.lastIndexOf(".");
			// A class in the default package has no dot and gets no package search.
			if(idx != -1) {
				String currentPackage = feignClientClassName.substring(0, idx);
				// 从包名中往上找 @AdvancedFeignClient 注解的包，
				value = this.searchAndSetClientNameFromPackageInfo(currentPackage);
				if(value != null){
					attributes.put("name", value);
					attributes.put("value", value);
				}
			}
		}

		// Example: with application "order-service", a client "user-service" is recorded, while
		// "order-service" is recorded only when the unit-test loading mode is on.
		if(value !=null && !value.isEmpty()){
			// 只有：非当前项目使用到的FeignClient或者在单测中需要测试的FeignClient name获取并保存到enabledFeignClientNames 中
			if(this.isLoadThisProjectFeignClients() || !org.apache.commons.lang.StringUtils.equals(value, applicationName)){
				this.enabledFeignClientNames.add(value);
			}
		}
	}

	/**
	 * 从包名中递归向上找出 @AdvancedFeignClient 注解中的 name 或 value
	 */
	private String searchAndSetClientNameFromPackageInfo(String packageName){
		// The recursion ends with null once parentPackage runs out of dots.
		if(packageName == null) {
			return null;
		}
		try {
			// Loading package-info lets Package.getPackage see the package and its annotations.
			// Packages without one throw here, and that is ignored.
			Class.forName(packageName+ ".package-info");
		} catch (ClassNotFoundException e) {
		}
		Package pkg = Package.getPackage(packageName);
		if(pkg == null) {
			// A package the class loader has not defined is passed over, and the search moves up
			// one level.
			return this.searchAndSetClientNameFromPackageInfo(this.parentPackage(packageName));
		}
		AdvancedFeignClient feignClientAnno = pkg.getAnnotation(AdvancedFeignClient.class);
		if(feignClientAnno != null && (StringUtils.hasText(feignClientAnno.name()) || StringUtils.hasText(feignClientAnno.value()))){
			// The level is the count of dot-separated segments: "com.example.api" gives 3 and
			// passes, while "com.example" gives 2 and fails. This is checked only where an
			// annotation with text is found.
			int packageLevel = org.apache.commons.lang3.StringUtils.split(packageName,'.').length;
			if(packageLevel < ADVANCED_FEIGN_CLIENT_ANNO_MIN_PACKAGE_LEVEL) {
				throw new IllegalStateException(String.format("@AdvancedFeignClient must be annotated on a package have at least %d levels, current package is : %s, level is: %d",ADVANCED_FEIGN_CLIENT_ANNO_MIN_PACKAGE_LEVEL,packageName,packageLevel));
			}
			// name wins over value when both have text.
			return StringUtils.hasText(feignClientAnno.name())?feignClientAnno.name(): feignClientAnno.value();
		} else {
			return this.searchAndSetClientNameFromPackageInfo(this.parentPackage(packageName));
		}

	}

	/**
	 * 上层包名
	 */
	private String parentPackage(String packageName) {
		// "a.b.c" yields "a.b"; "a" yields null, which ends the search.
		int idx = packageName.lastIndexOf(".");
		if(idx == -1) {
			return null;
		}
		return packageName.substring(0, idx);
	}

	@Override
	protected void customFeignClientBeanDefinition(BeanDefinitionBuilder definition) {
		// Passes the application name as the springApplicationName property, which the setter of
		// that name on CustomFeignClientFactoryBean receives.
		definition.addPropertyValue("springApplicationName", applicationName);
	}
}
