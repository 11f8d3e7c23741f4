/*
 * Abstracts running work on an event thread, with a Swing implementation as the default. The
 * process-wide current dispatcher is chosen once: setCurrent installs one, or getCurrent falls
 * back to the Swing one on first use, after which setCurrent throws. runSafely posts
 * fire-and-forget work whose failures are dropped. callAndWait blocks until the work has run and
 * hands back its result, or wraps its failure.
 */
package nn.pp.loader;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

public abstract class Dispatcher {

    static final class SwingDispatcher extends Dispatcher {
        private SwingDispatcher() {
        }

        @Override
        public final boolean isEventThread() {
            return SwingUtilities.isEventDispatchThread();
        }

        @Override
        public final void post(Runnable task) {
            SwingUtilities.invokeLater(task);
        }

        @Override
        public final void postAndWait(Runnable task) throws InterruptedException, InvocationTargetException {
            SwingUtilities.invokeAndWait(task);
        }
    }

    private static Dispatcher swingDispatcher = new SwingDispatcher();

    /**
     * Null until setCurrent or the first getCurrent picks a dispatcher.
     */
    private static Dispatcher current = null;

    public abstract boolean isEventThread();

    public abstract void post(Runnable task);

    public abstract void postAndWait(Runnable task) throws InterruptedException, InvocationTargetException;

    public static Dispatcher getCurrent() {
        if (current == null) {
            current = swingDispatcher;
        }
        return current;
    }

    /**
     * Throws if a dispatcher is already chosen, including the default picked by an earlier
     * getCurrent, so it must run before any dispatch.
     */
    public static void setCurrent(Dispatcher dispatcher) {
        if (current != null) {
            throw new IllegalStateException();
        }
        current = dispatcher;
    }

    /**
     * On the event thread the task runs at once, before this returns; elsewhere it is posted and
     * runs later. Any throwable from the task is discarded.
     */
    public static void runSafely(Runnable task) {
        Runnable r = new Runnable() {
            @Override
            public final void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    return;
                }
            }
        };

        Dispatcher d = Dispatcher.getCurrent();
        if (d.isEventThread()) {
            r.run();
            return;
        }
        d.post(r);
    }

    /**
     * Failures of the task reach the caller as a RuntimeException through callAndWait.
     */
    public static void runBlocking(Runnable task) {
        callAndWait(new Callable() {
            @Override
            public final Object call() {
                task.run();
                return null;
            }
        });
    }

    /**
     * On the event thread the callable runs inline, since Swing's invokeAndWait refuses to be
     * called from that thread; elsewhere the caller blocks until the callable has run.
     */
    public static <V> V callAndWait(Callable<V> callable) {
        // These references carry the result and the failure from the event thread back to the
        // waiting caller.
        final AtomicReference failure = new AtomicReference(null);
        AtomicReference result = new AtomicReference();

        Runnable waitRunnable = new Runnable() {
            @Override
            public final void run() {
                try {
                    result.set(callable.call());
                } catch (Throwable e) {
                    failure.set(e);
                }
            }
        };

        Dispatcher d = Dispatcher.getCurrent();
        if (d.isEventThread()) {
            waitRunnable.run();
        } else {
            try {
                d.postAndWait(waitRunnable);
            } catch (Exception e) {
                failure.set(e);
            }
        }

        if (failure.get() != null) {
            // Failures from the callable or from waiting, such as an interrupt, are wrapped with
            // the original as cause.
            throw new RuntimeException((Throwable) failure.get());
        }

        @SuppressWarnings("unchecked")
        V value = (V) result.get();
        return value;
    }
}
