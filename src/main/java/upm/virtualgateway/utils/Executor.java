/*
 * Holds one process-wide cached thread pool, created when the class loads, which every caller of
 * getExecutor shares.
 */
package upm.virtualgateway.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Executor {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static ExecutorService getExecutor() {
        return executor;
    }

}
