/*
 * Pairs a DBCP2 BasicDataSource with its URL. Lombok generates accessors, a builder with toBuilder
 * for modified copies, and package-private constructors, so code outside this package creates
 * instances through the builder.
 */
package com.huawei.bsp.util;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.apache.commons.dbcp2.BasicDataSource;

@Builder(toBuilder = true)
@Getter
@Setter
@NoArgsConstructor(access = AccessLevel.PACKAGE)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class RealDataSource {
    private BasicDataSource basicDataSource;
    private String url;
}
