package nn.pp.obmevex.model;

/**
 * Handed to a view by its owner; views keep it for their owner.
 */
public interface Callback {
}
