// Stand-in for the platform's deploy module (FileUtil): plain file access.
package com.huawei.bsp.deploy.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public final class FileUtil {

    private FileUtil() {
    }

    public static FileInputStream getFileInputStream(File file) throws FileNotFoundException {
        return new FileInputStream(file);
    }

    public static File getFile(String path) {
        return new File(path);
    }
}
