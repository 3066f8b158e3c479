package com.huawei.bsp.datasource;

/**
 * DataSource 关键属性配置
 */
public final class DataSourceField {
    
    /**数据库驱动名称**/
    public static final String DRIVER_CLASS = "driverClassName";

    /**数据库连接地址**/
    public static final String URL = "url";
    
    /**数据库连接用户名**/
    public static final String USER = "username";
    
    /**数据库连接密码**/
    public static final String PWD = "password";
    
    /**验证SQL**/
    public static final String VALID_SQL = "validationQuery";
    
}
