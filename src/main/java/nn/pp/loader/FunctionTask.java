/*
 * Runnable given an input before each run and read for a result after it; ResultCollector reuses
 * one instance across listeners.
 */
package nn.pp.loader;

public abstract class FunctionTask<E, R> implements Runnable {
    protected E input;
    protected R result;

    public final void setInput(E input) {
        this.input = input;
    }

    public final R getResult() {
        return result;
    }
}
