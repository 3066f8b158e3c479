// Stand-in for the ROA framework's dispatcher servlet (REST host), mapped at /rest/*: calls the resource
// registered in the default pool under the request's path info, with the method of the request's verb.
package com.huawei.bsp.roa.servlet;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.annotation.QueryParam;
import com.huawei.bsp.roa.common.HttpContext;
import com.huawei.bsp.roa.common.RestRegisterItem;
import com.huawei.bsp.roa.pool.ResourcePoolFactory;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RestDispatcherServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
        RestRegisterItem item = ResourcePoolFactory.getRestServicePool("default").getResource(req.getPathInfo());
        Method method = item == null ? null : item.getMethod(req.getMethod());
        if (method == null) {
            rsp.sendError(item == null ? HttpServletResponse.SC_NOT_FOUND : HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        Object result;
        try {
            result = method.invoke(item.getService(), bind(method, req, rsp));
        } catch (JsonProcessingException e) {
            rsp.sendError(HttpServletResponse.SC_BAD_REQUEST, "bad body");
            return;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            rsp.sendError(cause instanceof ServiceException ? ((ServiceException) cause).getHttpCode()
                : HttpServletResponse.SC_INTERNAL_SERVER_ERROR, cause.getMessage());
            return;
        } catch (IllegalAccessException e) {
            rsp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        if (result != null) {
            rsp.setContentType(item.getProduces());
            rsp.setCharacterEncoding("UTF-8");
            rsp.getWriter().write(result.toString());
        }
    }

    private static Object[] bind(Method method, HttpServletRequest req, HttpServletResponse rsp) throws IOException {
        Parameter[] params = method.getParameters();
        Object[] args = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            QueryParam query = params[i].getAnnotation(QueryParam.class);
            if (params[i].getType() == HttpContext.class) {
                args[i] = new HttpContext(req, rsp);
            } else if (query != null) {
                args[i] = req.getParameter(query.value());
            } else {
                args[i] = MAPPER.readValue(req.getInputStream(), params[i].getType());
            }
        }
        return args;
    }
}
