package com.dorbefen.locationmanager.location;

/**
 * Runs when a session's time is up: it finishes the session and has it posted, so the service reports the timeout.
 */
class TimeoutTask implements Runnable {
    final LocationUpdateSession session;

    TimeoutTask(LocationUpdateSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        session.notifyOnFinish = true;
        session.stop();
    }
}
