package nn.pp.obmevex.impl.input;

/**
 * A pointer event a view processes.
 */
public class ViewerEvent {
}
