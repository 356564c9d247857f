/*
 * Callback that receives log text, errors and on-screen log updates as plain strings.
 */
package com.test.rebuilttool.listener;

/**
 * 日志回调：updateLog 写日志，showError 报错，updateUILog 刷新界面上的日志。
 */
public interface MainLoggerListener {

    void updateLog(String log);

    void showError(String log);

    void updateUILog(String log);
}
