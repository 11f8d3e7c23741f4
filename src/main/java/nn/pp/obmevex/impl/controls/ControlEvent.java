package nn.pp.obmevex.impl.controls;

/**
 * A keyboard event a view processes.
 */
public class ControlEvent {
}
