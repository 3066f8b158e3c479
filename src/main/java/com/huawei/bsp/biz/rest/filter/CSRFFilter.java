/*
 * Guards non-GET requests against cross-site request forgery. doFilter reads a token named roarand
 * from a header or a request parameter and looks up the session's stored "csrf" attribute by
 * session id. The request goes on down the chain only when the two match. A failed check is logged
 * and answered with a 401 for XMLHttpRequest callers, or with a redirect to the login page for
 * everyone else.
 */
package com.huawei.bsp.biz.rest.filter;

import com.huawei.bsp.biz.auth.intercept.FilterSupport;
import com.huawei.bsp.biz.util.HttpUtil;
import com.huawei.bsp.biz.util.SessionUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.util.URIUtil;

public class CSRFFilter implements Filter {
    
    private static final OssLog LOGGER = OssLogFactory.getLogger(CSRFFilter.class);
    
    private static final String ROARAND = "roarand";
    
    private static final String XHR_HEADER = "X-Requested-With";
    
    private static final String XHR = "XMLHttpRequest";
    
    /**
     * <默认构造函数>
     */
    public CSRFFilter() {
        
    }
    
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        LOGGER.warn("init csrf filter");
    }
    
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
        
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse rsp = (HttpServletResponse) response;
        
        // The method name is compared without case, so "get" also skips the check; every other
        // method must carry a valid token.
        if (!"GET".equalsIgnoreCase(req.getMethod())) {
            String roarand = getRoaRand(req);
            String sessionId = HttpUtil.getSessionId(req);
            if (doVerify(roarand, sessionId)) {
                chain.doFilter(request, response);
            }
            else {
                // URL-encoding the URI keeps line breaks or other raw characters in the path out
                // of the log entry.
                LOGGER.error("met csrf {}", URLEncoder.encode(req.getRequestURI(), "UTF-8"));
                handleUnAuthorized(req, rsp);
            }
        }
        else {
            chain.doFilter(request, response);
        }
        
    }
    
    /**
     * 校验请求携带的roarand是否与会话中的csrf值一致
     * @param roarand 请求携带的roarand
     * @param sessionId 会话ID
     * @return 一致返回true
     */
    public static boolean doVerify(String roarand, String sessionId) {
        // A missing token or a missing session id fails at once, without querying the session
        // store.
        if ((roarand == null) || (sessionId == null)) {
            return false;
        }
        try {
            // Only the "csrf" attribute is fetched, and its first element is compared with equals,
            // so the match is exact and case-sensitive.
            List<String> attrs = SessionUtil.getSessionAttr(sessionId, new String[] {"csrf"});
            if (!roarand.equals(attrs.get(0))) {
                return false;
            }
        }
        catch (ServiceException e) {
            LOGGER.error("get roarand from session fail {}", e.getId());
            return false;
        }
        return true;
    }
    
    /**
     * 优先从请求头获取roarand，没有则取请求参数
     * @param req 请求
     * @return roarand
     */
    public static String getRoaRand(HttpServletRequest req) {
        // The header wins over the parameter. With header roarand=abc and parameter roarand=xyz
        // the result is "abc"; the parameter is read only when the header is absent.
        return req.getHeader(ROARAND) == null ? req.getParameter(ROARAND) : req.getHeader(ROARAND);
    }
    
    private void handleUnAuthorized(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
        
        // Ajax callers are recognised by the X-Requested-With header value, compared without case.
        // They get a plain 401 instead of a redirect.
        if (XHR.equalsIgnoreCase(req.getHeader(XHR_HEADER))) {
            rsp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "please login first!");
        }
        else {
            // The login URL is parsed with Jetty's HttpURI and only its decoded path is kept.
            // URIUtil.canonicalPath then resolves "." and ".." segments, so any scheme, host or
            // query in the login URL is left out of the redirect.
            String path = URIUtil.canonicalPath(new HttpURI(FilterSupport.getLoginUrl(req)).getDecodedPath());
            rsp.sendRedirect(path);
        }
    }
    
    @Override
    public void destroy() {
        LOGGER.warn("destroy csrf filter");
    }
    
}
