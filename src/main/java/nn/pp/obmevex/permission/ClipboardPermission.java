package nn.pp.obmevex.permission;

/**
 * Access to virtual media (the VM permission).
 */
public enum ClipboardPermission {
    DENY, READONLY, READWRITE
}
