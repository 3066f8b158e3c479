// Stand-in for the ROA framework (REST host): a resource object, its paths and its methods by HTTP verb.
package com.huawei.bsp.roa.common;

import com.huawei.bsp.roa.annotation.GET;
import com.huawei.bsp.roa.annotation.PUT;
import com.huawei.bsp.roa.annotation.Path;
import com.huawei.bsp.roa.annotation.Produces;
import com.huawei.bsp.roa.exception.ROAException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public class RestRegisterItem {

    private static final Map<String, Class<? extends Annotation>> VERBS = Map.of("GET", GET.class, "PUT", PUT.class);

    private final Object service;

    private final List<String> paths;

    public RestRegisterItem(Object service) throws ROAException {
        Path path = service.getClass().getAnnotation(Path.class);
        if (path == null) {
            throw new ROAException("no @Path on " + service.getClass().getName());
        }
        this.service = service;
        this.paths = List.of(path.value());
    }

    public List<String> getPaths() {
        return paths;
    }

    public Object getService() {
        return service;
    }

    /**
     * @return the method annotated with the verb, null when there is none
     */
    public Method getMethod(String verb) {
        Class<? extends Annotation> annotation = VERBS.get(verb);
        if (annotation != null) {
            for (Method method : service.getClass().getMethods()) {
                if (method.isAnnotationPresent(annotation)) {
                    return method;
                }
            }
        }
        return null;
    }

    public String getProduces() {
        Produces produces = service.getClass().getAnnotation(Produces.class);
        return produces == null ? "application/json" : produces.value();
    }
}
