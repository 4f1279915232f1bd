package app.upload

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class DefaultSchedulerProvider : SchedulerProvider {
    override fun getIoScheduler(): Scheduler = Schedulers.io()

    override fun getMainScheduler(): Scheduler = AndroidSchedulers.mainThread()
}
