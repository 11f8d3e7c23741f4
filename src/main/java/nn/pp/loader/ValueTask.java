/*
 * Runnable whose value is set before each run, letting ListenerRegistry reuse one instance for
 * every listener.
 */
package nn.pp.loader;

public abstract class ValueTask<E> implements Runnable {
    protected E value;

    public final void setValue(E value) {
        this.value = value;
    }
}
