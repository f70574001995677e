/*
 * Defers Runnable tasks; as an interface field, mRunOnDraw is one static list shared by all
 * implementers.
 */
package com.netease.cc.mlive.render.utils;

import java.util.LinkedList;

public interface RunnableQueue {
    LinkedList<Runnable> mRunOnDraw = new LinkedList<>();

    void runPendingOnTasks();

    void addTask(Runnable task);
}
