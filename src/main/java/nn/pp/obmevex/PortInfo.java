/*
 * Holds a port's identifiers and the user's permissions as read-only fields. Pairs of getters
 * return the same field under two names: getName and getPortName, getPermission and
 * getInputPermission, supportsVirtualMedia and isUsbCapable.
 */
package nn.pp.obmevex;

import nn.pp.obmevex.permission.ClipboardPermission;
import nn.pp.obmevex.permission.FileTransferPermission;
import nn.pp.obmevex.permission.InputPermission;

/**
 * The port a session is for, with the user's permissions on it.
 */
public class PortInfo {
    private final String deviceId;
    private final String deviceName;
    private final String portName;
    private final InputPermission kvmPermission;
    private final ClipboardPermission vmPermission;
    private final boolean vmPortType;

    public PortInfo(String deviceId, String deviceName, String portName, String description,
            InputPermission kvmPermission, ClipboardPermission vmPermission, FileTransferPermission powerPermission,
            boolean vmPortType) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.portName = portName;
        this.kvmPermission = kvmPermission;
        this.vmPermission = vmPermission;
        this.vmPortType = vmPortType;
    }

    /**
     * The target port id: numeric ids are kept as device id, others as device name.
     */
    public String getPortId() {
        // An empty device id falls back to the device name; for example, deviceId "" and
        // deviceName "rack-a" give "rack-a". A null deviceId throws NullPointerException here.
        return deviceId.isEmpty() ? deviceName : deviceId;
    }

    public String getName() {
        return portName;
    }

    public String getPortName() {
        return portName;
    }

    public InputPermission getPermission() {
        return kvmPermission;
    }

    public InputPermission getInputPermission() {
        return kvmPermission;
    }

    public ClipboardPermission getClipboardPermission() {
        return vmPermission;
    }

    public boolean supportsVirtualMedia() {
        return vmPortType;
    }

    public boolean isUsbCapable() {
        return vmPortType;
    }
}
