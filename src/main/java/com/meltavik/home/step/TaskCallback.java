package com.meltavik.home.step;

import java.util.List;

/**
 * Result of a database task, delivered on the main thread. The list is raw because the tasks
 * hand over different element types (StateModel rows, or RunningTask's mixed totals).
 */
public interface TaskCallback {
    void finish(List dbDatas);
}
