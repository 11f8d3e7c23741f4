package nn.pp.obmevex.permission;

/**
 * Access to the target's power control (the power permission).
 */
public enum FileTransferPermission {
    DENY, ACCESS
}
