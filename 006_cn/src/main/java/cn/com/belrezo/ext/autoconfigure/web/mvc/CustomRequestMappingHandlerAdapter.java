package cn.com.belrezo.ext.autoconfigure.web.mvc;

import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts {@link AdvancedFeignClientArgumentResolver} first, so the arguments of controllers that
 * implement an {@code @AdvancedFeignClient} interface come from the RPC request.
 */
public class CustomRequestMappingHandlerAdapter extends RequestMappingHandlerAdapter {

	@Override
	public void afterPropertiesSet() {
		super.afterPropertiesSet();
		List<HandlerMethodArgumentResolver> resolvers = new ArrayList<>(getArgumentResolvers());
		resolvers.add(0, new AdvancedFeignClientArgumentResolver());
		setArgumentResolvers(resolvers);
	}
}
