// Stand-in for the GL renderer behind GLEngine (native libraries "WG" and "wg-lib", which can't be
// had; a renderer is not rebuilt). It gives GLEngine's thread mode a real event thread: initThread
// starts one, queueEvent and queueEventAtLast run runnables on it in order, pauseThread holds it,
// resumeThread releases it, exitThread ends it. Like the renderer's thread, which makes its EGL
// display first, it takes a moment to start: GLEngine's owners set its callback right after
// constructing it, before the first event runs. Drawing does nothing; GLEngine's other native
// methods keep Robolectric's defaults (0, no-op), so read-backs give blank pixels.
package host.natives;

import com.belribex.kuafu.jni.GLEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(GLEngine.class)
public class ShadowGLEngine {
    private static final long START_UP_MS = 100;
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, EventThread> threads = new ConcurrentHashMap<>();

    static final class EventThread extends Thread {
        private final ArrayDeque<Runnable> events = new ArrayDeque<>();
        private boolean paused;
        private boolean exited;

        EventThread(long handle) {
            super("GLEngine-" + handle);
            setDaemon(true);
        }

        synchronized void post(Runnable event) {
            events.addLast(event);
            notifyAll();
        }

        synchronized void setPaused(boolean paused) {
            this.paused = paused;
            notifyAll();
        }

        synchronized void exit() {
            exited = true;
            notifyAll();
        }

        @Override
        public void run() {
            try {
                Thread.sleep(START_UP_MS);
            } catch (InterruptedException e) {
                return;
            }
            while (true) {
                Runnable event;
                synchronized (this) {
                    while (!exited && (paused || events.isEmpty())) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (exited) {
                        return;
                    }
                    event = events.pollFirst();
                }
                try {
                    event.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Implementation
    protected long initThread() {
        long handle = nextHandle.getAndIncrement();
        EventThread thread = new EventThread(handle);
        threads.put(handle, thread);
        thread.start();
        return handle;
    }

    @Implementation
    protected void queueEvent(Runnable runnable, long threadHandle) {
        EventThread thread = threads.get(threadHandle);
        if (thread != null) {
            thread.post(runnable);
        }
    }

    @Implementation
    protected void queueEventAtLast(Runnable runnable, long threadHandle) {
        queueEvent(runnable, threadHandle);
    }

    @Implementation
    public void pauseThread(long threadHandle) {
        EventThread thread = threads.get(threadHandle);
        if (thread != null) {
            thread.setPaused(true);
        }
    }

    @Implementation
    public void resumeThread(long threadHandle) {
        EventThread thread = threads.get(threadHandle);
        if (thread != null) {
            thread.setPaused(false);
        }
    }

    @Implementation
    public void exitThread(long threadHandle) {
        EventThread thread = threads.remove(threadHandle);
        if (thread != null) {
            thread.exit();
        }
    }
}
