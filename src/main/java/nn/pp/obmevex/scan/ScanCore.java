package nn.pp.obmevex.scan;

/**
 * The port scanner's engine; the implementation is loaded by name.
 */
public interface ScanCore {
}
