package com.netease.cc.mlive;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The engine tests' LiveEventListener: records what the engine tells the app, and waits for an
 * event while running the main looper, which carries the recorder's events and the screen
 * recorder's frame timer. onUploadSpeedTested is recorded as event -1, with its error code as
 * arg1, completed as arg2 (1 or 0) and its five figures as an int[]; onUploadSpeedTestProgress as
 * event -2 with its two arguments.
 */
public final class LiveEvents implements LiveEventListener {
    public static final class Event {
        public final int event;
        public final int arg1;
        public final int arg2;
        public final Object extras;

        Event(int event, int arg1, int arg2, Object extras) {
            this.event = event;
            this.arg1 = arg1;
            this.arg2 = arg2;
            this.extras = extras;
        }
    }

    private final LinkedBlockingQueue<Event> mEvents = new LinkedBlockingQueue<>();

    @Override
    public void onAccessEvent(int roomId, String token) {
    }

    @Override
    public void onLiveEvent(int event, int arg1, int arg2, Object extras) {
        mEvents.add(new Event(event, arg1, arg2, extras));
    }

    @Override
    public void onUploadSpeedTestProgress(int progress, int speed) {
        mEvents.add(new Event(-2, progress, speed, null));
    }

    @Override
    public void onUploadSpeedTested(int errorCode, int upSpeed, int rtt, int lossRate, int jitter, int runtime,
            boolean completed, int uploadCode) {
        mEvents.add(new Event(-1, errorCode, completed ? 1 : 0, new int[]{upSpeed, rtt, lossRate, jitter, runtime}));
    }

    /** Waits up to 10 s for the event, dropping those before it. */
    public Event await(int event) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Event e = mEvents.poll(20, TimeUnit.MILLISECONDS);
            if (e != null && e.event == event) {
                return e;
            }
        }
        throw new AssertionError("no event " + event);
    }

    /** Whether the event came and await has not dropped it. */
    public boolean has(int event) {
        for (Event e : mEvents) {
            if (e.event == event) {
                return true;
            }
        }
        return false;
    }
}
