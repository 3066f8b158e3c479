package com.huawei.bsp.datasource.conf;

/**
 * load class from classPath or meta.
 **/
public abstract class LoadClassHelper {
    /**
     * loadClass by name and instance it.
     *
     * @param clazz full name of class
     * @return instance of class
     */
    public static Object newInstance(String clazz) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        Class<?> factoryClass = null;

        try {
            factoryClass = Class.forName(clazz);
        } catch (ClassNotFoundException e) {
            // If the class is not visible to this class's loader, the thread context loader is
            // tried. If that also fails, its ClassNotFoundException propagates.
            factoryClass = Thread.currentThread().getContextClassLoader().loadClass(clazz);
        }
        return factoryClass.newInstance();
    }
}
