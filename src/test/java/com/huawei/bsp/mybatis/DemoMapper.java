package com.huawei.bsp.mybatis;

import com.huawei.bsp.mybatis.autowire.Mapper;

/**
 * A mapper of the test app root (WEB-INF/classes/mybatis/mysql/DemoMapper.xml).
 */
@Mapper(dbName = "appdb")
public interface DemoMapper {

    /**
     * Statements come from DemoMapper.xml. The test expects fail to raise BadSqlGrammarException.
     */
    String database();

    int fail();
}
