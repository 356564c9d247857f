package com.test.rebuilttool;

/**
 * 全局开关。debug 为 true 时，资源文件从项目目录读取，而不是从安装后的工具目录读取。
 */
public class MyClass {

    public static boolean debug = false;
}
