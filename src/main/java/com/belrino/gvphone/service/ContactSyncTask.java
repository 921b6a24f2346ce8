/*
 * Runs one contact sync on the observer's app context with isSyncing raised around it. If changes
 * arrived meanwhile, it clears the pending flag and queues one follow-up task.
 */
package com.belrino.gvphone.service;

import com.belrino.gvphone.common.TaskExecutor;

public class ContactSyncTask implements Runnable {
    final ContactObserver observer;
    
    public ContactSyncTask(final ContactObserver observer) {
        this.observer = observer;
    }
    
    @Override
    public void run() {
        this.observer.isSyncing.set(true);
        this.observer.syncContacts(observer.appContext);
        this.observer.isSyncing.set(false);
        if (this.observer.hasPendingChange.get()) {
            this.observer.hasPendingChange.set(false);
            TaskExecutor.getInstance().execute(new ContactSyncTask(this.observer));
        }
    }
}
