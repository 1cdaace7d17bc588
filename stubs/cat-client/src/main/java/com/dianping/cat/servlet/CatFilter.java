// Stand-in for the CAT monitoring client: records each HTTP request as a "URL" transaction.
package com.dianping.cat.servlet;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.Transaction;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import java.io.IOException;

public class CatFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // Only this one transaction is recorded; CAT's filter also logs request details, such as
        // URL.Server and URL.Method events.
        Transaction transaction = Cat.newTransaction("URL", ((HttpServletRequest) request).getRequestURI());
        try {
            chain.doFilter(request, response);
            transaction.setStatus(Message.SUCCESS);
        } catch (IOException | ServletException | RuntimeException e) {
            transaction.setStatus(e);
            throw e;
        } finally {
            transaction.complete();
        }
    }

    @Override
    public void destroy() {
    }
}
