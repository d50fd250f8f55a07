/*
 * Stand-in for the Bukkit API's BukkitScheduler: runTask queues the task for the stand-in
 * server's main thread.
 */
package org.bukkit.scheduler;

import java.util.concurrent.Executor;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final Executor mainThread;

    public BukkitScheduler(Executor mainThread) {
        this.mainThread = mainThread;
    }

    public void runTask(Plugin plugin, Runnable task) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin " + plugin.getName() + " tried to schedule a task while disabled.");
        }
        mainThread.execute(task);
    }
}
