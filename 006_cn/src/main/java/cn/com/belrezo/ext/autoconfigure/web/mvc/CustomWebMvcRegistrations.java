/*
 * Hands Spring Boot this package's custom handler mapping and handler adapter in place of the
 * default request-mapping ones.
 */
package cn.com.belrezo.ext.autoconfigure.web.mvc;

import org.springframework.boot.autoconfigure.web.WebMvcRegistrationsAdapter;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 自定义webMvc Registrations
 *
 */
public class CustomWebMvcRegistrations extends WebMvcRegistrationsAdapter {
	/**
	 * @see CustomRequestMappingHandlerMapping
	 */
	@Override
	public RequestMappingHandlerMapping getRequestMappingHandlerMapping() {
		// Returning this instance switches endpoint registration to the feign-interface-aware
		// mapping rules.
		return new CustomRequestMappingHandlerMapping();
	}

	@Override public RequestMappingHandlerAdapter getRequestMappingHandlerAdapter() {
		return new CustomRequestMappingHandlerAdapter();
	}
}
