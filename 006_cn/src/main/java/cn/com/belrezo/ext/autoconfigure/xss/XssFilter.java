/*
 * Passes each request down the chain wrapped in XssHttpServletRequestWrapper, unless
 * isFeignRequest exempts it, in which case the original request goes through untouched.
 */
package cn.com.belrezo.ext.autoconfigure.xss;

import cn.com.belrezo.ext.autoconfigure.core.utils.HttpRequestUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * xss过滤器
 */
public class XssFilter implements Filter {

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest)req;
		if(isFeignRequest(request)){
			chain.doFilter(req, resp);
		}else{
			chain.doFilter(new XssHttpServletRequestWrapper((HttpServletRequest) req), resp);
		}
	}
	
	/**
	 * A request is exempt only when both checks pass: the X-Rpc header equals exactly "true"
	 * (case-sensitive, so an absent header fails), and HttpRequestUtils.isLanRequest accepts the
	 * request.
	 */
	private boolean isFeignRequest(HttpServletRequest request){
		// feign 请求且来自内网则免过滤
		if(!"true".equals(request.getHeader("X-Rpc"))) {
			return false;
		}
		if(!HttpRequestUtils.isLanRequest(request)){
			return false;
		}
		return true;
	}

	@Override
	public void destroy() {
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

}
