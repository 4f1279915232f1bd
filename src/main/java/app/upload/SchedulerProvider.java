/*
 * Supplies the RxJava schedulers for I/O work and main-thread delivery.
 */
package app.upload;

import io.reactivex.Scheduler;

import org.jetbrains.annotations.NotNull;

public interface SchedulerProvider {
    @NotNull
    Scheduler getIoScheduler();

    @NotNull
    Scheduler getMainScheduler();
}
