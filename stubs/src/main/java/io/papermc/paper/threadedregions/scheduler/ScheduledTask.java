// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package io.papermc.paper.threadedregions.scheduler;


public interface ScheduledTask {
    CancelledState cancel();

    enum CancelledState { CANCELLED_BY_CALLER, CANCELLED_ALREADY, NEXT_RUNS_CANCELLED, NEXT_RUNS_CANCELLED_ALREADY, ALREADY_EXECUTED, RUNNING }
}
