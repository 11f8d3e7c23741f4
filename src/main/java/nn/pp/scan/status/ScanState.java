package nn.pp.scan.status;

/**
 * State of one port in the port scanner, shown as the icon of its panel.
 */
public enum ScanState {
    /** Not being scanned now. */
    INACTIVE,
    /** The port is the one being scanned and shown now. */
    ACTIVE,
    /** The port is the current one, but the scanner is paused. */
    PAUSED,
    /** The last scan of the port failed. */
    ERROR
}
