package nn.pp.obmevex.permission;

/**
 * Access to the target's video and input (the KVM permission).
 */
public enum InputPermission {
    DENY, VIEW, CONTROL
}
