/*
 * Filters directory listings for mapper loading, accepting names with any configured suffix and
 * also every subdirectory, so callers can descend.
 */
package com.huawei.bsp.mybatis.mapper;

import java.io.File;
import java.io.FilenameFilter;

class MapperFileFilter implements FilenameFilter {
    private String[] fileTypes;

    public MapperFileFilter(String types) {
        // Suffixes are separated by ';', so ".xml;.jar;.war" yields three endings, any of which a
        // name may end with.
        this.fileTypes = types.split(";");
    }


    @Override
    public boolean accept(File dir, String name) {
        if (name != null) {

            for (String fileType : this.fileTypes) {
                if (name.endsWith(fileType)) {
                    return true;
                }
            }
        }

        if (dir != null && new File(dir, name).isDirectory()) {
            return true;
        }
        return false;
    }
}
