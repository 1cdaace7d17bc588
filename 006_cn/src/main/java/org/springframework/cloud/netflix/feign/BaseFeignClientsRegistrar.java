/*
 * Registers bean definitions when the enabling annotation is imported. It reads that annotation's
 * attributes and registers a default configuration spec if one is given. It then scans the class
 * path for @FeignClient interfaces, either under base packages or limited to the listed clients.
 * For each interface found, it registers a per-client configuration spec and a factory-bean
 * definition. The container injects the resource loader and the environment before registration
 * runs. The scanner needs the loader, and client names, URLs and paths are resolved against the
 * environment, so both setters must come first.
 */
package org.springframework.cloud.netflix.feign;

import cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign.EnableAdvancedFeignClients;
import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Registers the {@code @FeignClient} interfaces found for {@link EnableAdvancedFeignClients} as
 * {@link CustomFeignClientFactoryBean}s, with their configurations. Subclasses hook in through
 * {@link #getScanner()}, {@link #customClientName}, {@link #registerFeignClient} and
 * {@link #customFeignClientBeanDefinition}. In this package to reach the package-private
 * {@link FeignClientFactoryBean} and {@link FeignClientSpecification}.
 */
public abstract class BaseFeignClientsRegistrar implements ImportBeanDefinitionRegistrar, ResourceLoaderAware, EnvironmentAware,
		BeanClassLoaderAware {

	/**
	 * Set through setResourceLoader before registerBeanDefinitions runs, and handed to the scanner
	 * so the class path search uses the container's loader.
	 */
	private ResourceLoader resourceLoader;

	/**
	 * Gives the scanner its environment and resolves ${...} placeholders in name, url and path; it
	 * is null until setEnvironment runs.
	 */
	private Environment environment;

	@Override
	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}

	@Override
	public void setBeanClassLoader(ClassLoader classLoader) {
	}

	@Override
	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	@Override
	public void registerBeanDefinitions(AnnotationMetadata metadata, BeanDefinitionRegistry registry) {
		// Passing true returns class values as class-name strings, which is why clients and
		// basePackageClasses are cast to String[] below.
		Map<String, Object> attrs = metadata.getAnnotationAttributes(EnableAdvancedFeignClients.class.getName(), true);
		// Without the annotation the map is empty, so no default configuration is registered and
		// scanning falls back to the importing class's package.
		if (attrs == null) {
			attrs = Collections.emptyMap();
		}
		Object defaultConfiguration = attrs.get("defaultConfiguration");
		// An empty array means no default configuration, so no spec bean is registered for it.
		if (defaultConfiguration != null && ((Object[]) defaultConfiguration).length > 0) {
			// For example, an importing class a.b.App gives "default.a.b.App", registered as bean
			// "default.a.b.App.FeignClientSpecification"; a nested class uses its enclosing class
			// name instead.
			String name = (metadata.hasEnclosingClass() ? "default." + metadata.getEnclosingClassName() : "default." + metadata.getClassName());
			registerClientConfiguration(registry, name, defaultConfiguration);
		}
		// The resource loader is set after getScanner, so a scanner from a subclass override gets
		// it too.
		ClassPathScanningCandidateComponentProvider scanner = getScanner();
		scanner.setResourceLoader(resourceLoader);
		Set<String> basePackages = new LinkedHashSet<>();
		String[] clients = attrs.get("clients") == null ? new String[0] : (String[]) attrs.get("clients");
		// With no clients listed, every @FeignClient type under the base packages is taken.
		if (clients.length == 0) {
			scanner.addIncludeFilter(new AnnotationTypeFilter(FeignClient.class));
			basePackages.addAll(getBasePackages(metadata, attrs));
		} else {
			final Set<String> clientClasses = new LinkedHashSet<>();
			for (String client : clients) {
				// Each listed client's own package becomes a base package; the LinkedHashSet keeps
				// one entry per package in first-seen order.
				basePackages.add(ClassUtils.getPackageName(client));
				// '$' becomes '.' so a nested interface compares equal in both spellings:
				// a.Outer$Api and a.Outer.Api both become a.Outer.Api.
				clientClasses.add(client.replace('$', '.'));
			}
			// The filter needs both the annotation and a listed name, because scanning a whole
			// package would otherwise also pick up the other clients in it.
			scanner.addIncludeFilter((reader, factory) -> reader.getAnnotationMetadata().hasAnnotation(FeignClient.class.getName())
					&& clientClasses.contains(reader.getClassMetadata().getClassName().replace('$', '.')));
		}
		for (String basePackage : basePackages) {
			for (BeanDefinition candidate : scanner.findCandidateComponents(basePackage)) {
				// Only annotated definitions carry the metadata read below.
				if (!(candidate instanceof AnnotatedBeanDefinition)) {
					continue;
				}
				AnnotationMetadata annotationMetadata = ((AnnotatedBeanDefinition) candidate).getMetadata();
				// The scanner accepts classes as well as interfaces, so an annotated class is
				// rejected here with an error instead of being skipped.
				if (!annotationMetadata.isInterface()) {
					throw new IllegalArgumentException("@FeignClient can only be specified on an interface: " + annotationMetadata.getClassName());
				}
				Map<String, Object> attributes = annotationMetadata.getAnnotationAttributes(FeignClient.class.getCanonicalName());
				// The hook runs before getClientName, so a subclass can put a name into the
				// attribute map; if value, name and serviceId all lack text, getClientName throws.
				customClientName(attributes, annotationMetadata.getClassName());
				String name = getClientName(attributes);
				// The spec bean is named "<client name>.FeignClientSpecification", so two clients
				// with the same name register under the same bean name.
				registerClientConfiguration(registry, name, attributes.get("configuration"));
				registerFeignClient(registry, annotationMetadata, attributes);
			}
		}
	}

	protected void registerFeignClient(BeanDefinitionRegistry registry, AnnotationMetadata annotationMetadata, Map<String, Object> attributes) {
		String className = annotationMetadata.getClassName();
		BeanDefinitionBuilder definition = BeanDefinitionBuilder.genericBeanDefinition(CustomFeignClientFactoryBean.class);
		// Validation comes first, so an abstract or interface fallback stops startup before
		// anything is registered for this client.
		validate(attributes);
		String name = getClientName(attributes);
		definition.addPropertyValue("url", getUrl(attributes));
		definition.addPropertyValue("path", getPath(attributes));
		definition.addPropertyValue("name", name);
		// The interface's class name; it is also the bean name under which the definition is
		// registered.
		definition.addPropertyValue("type", className);
		definition.addPropertyValue("decode404", attributes.get("decode404"));
		definition.addPropertyValue("fallback", attributes.get("fallback"));
		definition.addPropertyValue("fallbackFactory", attributes.get("fallbackFactory"));
		// Autowire by type fills the factory bean's remaining properties from the context.
		definition.setAutowireMode(AbstractBeanDefinition.AUTOWIRE_BY_TYPE);
		// The hook runs after the standard properties, so a subclass can add properties or replace
		// these by adding the same name again.
		customFeignClientBeanDefinition(definition);

		AbstractBeanDefinition beanDefinition = definition.getBeanDefinition();
		// Boolean.TRUE.equals treats a missing attribute as not primary.
		beanDefinition.setPrimary(Boolean.TRUE.equals(attributes.get("primary")));
		// The default alias is the client name plus a suffix, e.g. "echo" gives "echoFeignClient";
		// a qualifier with text replaces it.
		String alias = name + "FeignClient";
		String qualifier = (String) attributes.get("qualifier");
		if (StringUtils.hasText(qualifier)) {
			alias = qualifier;
		}
		BeanDefinitionReaderUtils.registerBeanDefinition(new BeanDefinitionHolder(beanDefinition, className, new String[]{alias}), registry);
	}

	/** Fills in the client name where the annotation gives none; nothing by default. */
	protected void customClientName(Map<String, Object> attributes, String feignClientClassName) {
	}

	/** Adds properties to the factory bean definition of a client; nothing by default. */
	protected void customFeignClientBeanDefinition(BeanDefinitionBuilder definition) {
	}

	/** The fallback and fallback factory, where given, must be classes that can be created. */
	protected void validate(Map<String, Object> attributes) {
		// fromMap lets getClass read Class values here, because these attributes were read without
		// converting classes to strings.
		AnnotationAttributes annotation = AnnotationAttributes.fromMap(attributes);
		for (String key : new String[]{"fallback", "fallbackFactory"}) {
			Class<?> clazz = annotation.getClass(key);
			// void.class marks that no fallback was given; interfaces and abstract classes cannot
			// be instantiated, so they fail here.
			if (clazz != void.class && (clazz.isInterface() || java.lang.reflect.Modifier.isAbstract(clazz.getModifiers()))) {
				throw new IllegalStateException(key + " class " + clazz.getName() + " must be a concrete class");
			}
		}
	}

	protected ClassPathScanningCandidateComponentProvider getScanner() {
		// false turns off the default filters, so only the include filters added in
		// registerBeanDefinitions apply.
		return new ClassPathScanningCandidateComponentProvider(false, environment) {
			@Override
			protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
				// Accepts top-level and static nested types, including interfaces, but not
				// annotation types.
				return beanDefinition.getMetadata().isIndependent() && !beanDefinition.getMetadata().isAnnotation();
			}
		};
	}

	protected Set<String> getBasePackages(AnnotationMetadata metadata, Map<String, Object> attrs) {
		Set<String> basePackages = new LinkedHashSet<>();
		// Both value and basePackages contribute; blank entries are skipped.
		for (String key : new String[]{"value", "basePackages"}) {
			if (attrs.get(key) != null) {
				for (String pkg : (String[]) attrs.get(key)) {
					if (StringUtils.hasText(pkg)) {
						basePackages.add(pkg);
					}
				}
			}
		}
		if (attrs.get("basePackageClasses") != null) {
			for (String clazz : (String[]) attrs.get("basePackageClasses")) {
				// Class names are strings here because attributes are read with
				// classValuesAsString, and each is reduced to its package.
				basePackages.add(ClassUtils.getPackageName(clazz));
			}
		}
		if (basePackages.isEmpty()) {
			// Falls back to the importing class's package, e.g. a.b.App gives a.b.
			basePackages.add(ClassUtils.getPackageName(metadata.getClassName()));
		}
		return basePackages;
	}

	private void registerClientConfiguration(BeanDefinitionRegistry registry, Object name, Object configuration) {
		BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(FeignClientSpecification.class);
		// The name and configuration are passed as constructor arguments in this order.
		builder.addConstructorArgValue(name);
		builder.addConstructorArgValue(configuration);
		registry.registerBeanDefinition(name + "." + FeignClientSpecification.class.getSimpleName(), builder.getBeanDefinition());
	}

	private String getClientName(Map<String, Object> attributes) {
		// Precedence is value, then name, then serviceId; the first with text wins and its
		// placeholders are resolved, e.g. "${svc}" with svc=echo gives "echo".
		for (String key : new String[]{"value", "name", "serviceId"}) {
			String value = (String) attributes.get(key);
			if (StringUtils.hasText(value)) {
				return environment.resolvePlaceholders(value);
			}
		}
		throw new IllegalStateException("Either 'name' or 'value' must be provided in @FeignClient");
	}

	private String getUrl(Map<String, Object> attributes) {
		String url = environment.resolvePlaceholders((String) attributes.get("url"));
		if (StringUtils.hasText(url) && !url.contains("://")) {
			url = "http://" + url;
		}
		return url;
	}

	private String getPath(Map<String, Object> attributes) {
		// Normalizes the path: " api/v1/ " is trimmed to "api/v1/", becomes "/api/v1/" and then
		// "/api/v1"; a lone "/" ends up empty.
		String path = environment.resolvePlaceholders((String) attributes.get("path"));
		if (StringUtils.hasText(path)) {
			path = path.trim();
			if (!path.startsWith("/")) {
				path = "/" + path;
			}
			if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
		}
		return path;
	}
}
