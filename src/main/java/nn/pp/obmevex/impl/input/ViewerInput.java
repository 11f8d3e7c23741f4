package nn.pp.obmevex.impl.input;

/**
 * Pointer of a view.
 */
public interface ViewerInput {
    /** Presses and releases the pointer button with this index (1 left, 2 middle, 3 right). */
    public void sendPointer(int index);

    /** Asks the device for a full screen update. */
    public void sendRefresh();

    public boolean isReadOnly();
}
