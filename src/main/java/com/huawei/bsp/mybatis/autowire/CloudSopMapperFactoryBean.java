/*
 * Builds mapper beans that bind a database name to every call. If the mapper interface carries the
 * Mapper annotation, the parent factory's mapper is wrapped in a JDK proxy that puts the
 * annotation's dbName into DbContextHolder around each delegated call, and BspDataSource reads
 * that name to pick a data source. Otherwise the plain mapper is returned.
 */
package com.huawei.bsp.mybatis.autowire;

import com.huawei.bsp.mybatis.datasource.DbContextHolder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.mybatis.spring.mapper.MapperFactoryBean;
import org.springframework.core.annotation.AnnotationUtils;

public class CloudSopMapperFactoryBean<T> extends MapperFactoryBean<T> {

    public CloudSopMapperFactoryBean() {
    }

    public CloudSopMapperFactoryBean(Class<T> mapperInterface) {
        super(mapperInterface);
    }

    @Override
    public T getObject() throws Exception {
        Class<T> mapperInterface = getMapperInterface();
        Mapper mapperInfo = AnnotationUtils.findAnnotation(mapperInterface, Mapper.class);
        T mapper = super.getObject();
        if (mapperInfo == null) {
            return mapper;
        }
        // the mapper's db name holds during each of its calls, on the calling thread
        return mapperInterface.cast(Proxy.newProxyInstance(mapperInterface.getClassLoader(),
            new Class<?>[] {mapperInterface}, (proxy, method, args) -> {
                // Keeping the outer name lets annotated mappers nest: mapper "a" calling mapper
                // "b" is back on "a" once the inner call returns.
                String outerDbName = DbContextHolder.getDBName();
                DbContextHolder.setDBName(mapperInfo.dbName());
                try {
                    method.setAccessible(true);
                    return method.invoke(mapper, args);
                } catch (InvocationTargetException e) {
                    // Unwrapping hands callers the mapper's own exception instead of the
                    // reflection wrapper.
                    throw e.getTargetException();
                } finally {
                    DbContextHolder.setDBName(outerDbName);
                }
            }));
    }
}
