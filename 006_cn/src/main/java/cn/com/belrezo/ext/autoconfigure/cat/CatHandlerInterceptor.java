/*
 * Opens a CAT transaction of type URL in preHandle and keeps it in a request attribute until
 * afterCompletion. There it is given the exception's status, or success, and completed.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import cn.com.duiba.boot.utils.RequestUtils;
import com.dianping.cat.Cat;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.Transaction;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Records each handled HTTP request as a CAT transaction of type "URL" named after its path.
 */
public class CatHandlerInterceptor extends HandlerInterceptorAdapter {

    /**
     * The attribute key is prefixed with the class name so it cannot clash with other request
     * attributes.
     */
    private static final String CAT_URL_TRANSACTION = CatHandlerInterceptor.class.getName() + ".transaction";

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        request.setAttribute(CAT_URL_TRANSACTION, Cat.newTransaction("URL", RequestUtils.getRequestPath(request)));
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        Transaction transaction = (Transaction) request.getAttribute(CAT_URL_TRANSACTION);
        // Nothing to complete when no transaction was stored for this request.
        if (transaction == null) {
            return;
        }
        // The attribute is removed before completing, so any later call for the same request finds
        // null and returns.
        request.removeAttribute(CAT_URL_TRANSACTION);
        if (ex != null) {
            // The exception is logged to CAT and also set as the status, so the failed URL shows
            // its cause.
            Cat.logError(ex);
            transaction.setStatus(ex);
        } else {
            transaction.setStatus(Message.SUCCESS);
        }
        transaction.complete();
    }
}
