/*
 * Shortens file paths for log output by hiding their leading directories.
 */
package com.huawei.bsp.util;

import java.util.Arrays;

/**
 * 日志中的文件路径匿名化
 */
public final class FilePathAnonyUtil {

    private FilePathAnonyUtil() {
    }

    /**
     * 隐藏路径中的目录，只保留最后keep级目录和文件名
     *
     * @param path 文件路径
     * @param keep 保留的目录级数
     * @return 匿名化后的路径
     */
    public static String anony(String path, int keep) {
        if (path == null) {
            return null;
        }
        String[] parts = path.split("[/\\\\]+");
        int from = Math.max(0, parts.length - 1 - keep);
        String kept = String.join("/", Arrays.copyOfRange(parts, from, parts.length));
        return from > 0 ? "***/" + kept : kept;
    }
}
