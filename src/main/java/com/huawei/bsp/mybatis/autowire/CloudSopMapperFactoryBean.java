package com.huawei.bsp.mybatis.autowire;

import com.huawei.bsp.mybatis.datasource.DbContextHolder;

import java.util.Optional;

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
        Optional.ofNullable(mapperInfo).ifPresent(info -> DbContextHolder.setDBName(info.dbName()));
        return super.getObject();
    }
}
