package com.huawei.bsp.datasource.impl;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

/**
 * <p/>
 * Description: FileFilter class<br/>
 * 
 */
public class FileFilter implements FilenameFilter {
    
    /**
     * FILTER
     */
    public static final FileFilter FILTER = new FileFilter();
    
    /**
     * Instances are obtained only through FILTER.
     */
    private FileFilter() {}
    
    /**
     * Check whether the file is legal
     * 
     * @param dir path
     * @param fname filename
     * @return true/false
     */
    @Override
    public boolean accept(File dir, String fname) {
        // Case-insensitive suffix match, so "my-DataSource.CFG" is accepted too.
        return fname.toLowerCase(Locale.ENGLISH).endsWith("datasource.cfg");
    }
}
