/*
 * Exports one KvmClient implementation on the system bus and turns each incoming D-Bus call into a
 * call on the ViewStateApi payload held by ExportedObject. The inherited attach() stores the
 * payload, then registers the object that createExportObject() returns, which is the anonymous
 * client field. Each method hands its work to the event thread through the Dispatcher helpers.
 * Setters and close/focus return without waiting, while the switch methods and every getter block
 * until the event thread has finished. Getters replace a null payload result with fixed defaults,
 * so D-Bus callers always receive a complete tuple.
 */
package com.cydavik.kxusgui.api.dbus;

import com.cydavik.kxus.KvmClient;
import com.cydavik.kxus.Quintuple;
import com.cydavik.kxus.Sextuple;
import com.cydavik.kxus.Triplet;
import com.cydavik.kxusgui.KxUserStationClient;
import com.cydavik.kxusgui.api.ViewStateApi;
import com.cydavik.kxusgui.app.layout.UiUtils;
import com.cydavik.kxusgui.model.ClientState;
import com.cydavik.kxusgui.model.ConnectionInfo;
import com.cydavik.kxusgui.model.MonitorConnectionInfo;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import nn.pp.obmevex.permission.ClipboardPermission;
import nn.pp.obmevex.permission.FileTransferPermission;
import nn.pp.obmevex.permission.InputPermission;

import org.freedesktop.dbus.DBusConnection;

/**
 *
 * Allows to draw forward from client functionality to the GUI's internal
 * features.
 *
 */
public class KvmClientExport extends ExportedObject<KvmClient, ViewStateApi> {

    /**
     *
     * Exports a KVM client D-Bus service.
     *
     * @param monitorId the monitor number used in the object path
     */
    public KvmClientExport(int monitorId) {
        // The bus name differs for each value of KxUserStationClient.getUniqueClientId(), and the object
        // path differs for each monitorId, so several instances can be exported at the same time.
        super(
                DBusConnection.SYSTEM,
                "com.cydavik.kxus.kvm_client.id_" + KxUserStationClient.getUniqueClientId(),
                "/com/cydavik/kxus/KvmClient/" + monitorId);
    }

    /**
     * Exports a KVM client D-Bus service with the default monitor number of 0.
     */
    public KvmClientExport() {
        // With the default, the object path becomes "/com/cydavik/kxus/KvmClient/0".
        this(0);
    }

    @Override
    public final boolean isAttached() {
        return super.isAttached();
    }

    @Override
    protected final KvmClient createExportObject() {
        // attach() passes this anonymous client to exportObject, so remote D-Bus calls land on its
        // methods. The field is set by its initializer during construction, which finishes before
        // attach() can be called.
        return client;
    }

    @Override
    public final void disconnect() {
        // Delegates to the inherited disconnect; being final, it cannot be overridden in a
        // subclass.
        super.disconnect();
    }

    /**
     * Each lambda below reads the service field when it runs, not when it is queued. A queued task
     * therefore uses whatever payload the last attach() or replacePayload() installed.
     */
    private KvmClient client = new KvmClient() {
        @Override
        public final boolean isRemote() {
            // Always false, because this instance is the in-process implementation registered with
            // the connection.
            return false;
        }

        @Override
        public final String getObjectPath() {
            // Returns the inherited path, so monitorId 2 gives "/com/cydavik/kxus/KvmClient/2".
            return objectPath;
        }

        @Override
        public final void switchToTarget(String targetAddress,
                int port,
                boolean forceSsl,
                String vmDeviceDbId,
                String sessionId,
                String rdmSessionId,
                String connectionId,
                String connectionIdVm,
                boolean forceSslForVm,
                String localUsername,
                String localPassword,
                String targetPortId,
                String targetPortDbId,
                String portName,
                boolean forceZeroPortType,
                String permLocal,
                String permTarget,
                String permVm) {
            // The ConnectionInfo is built on the D-Bus calling thread, and only the finished
            // object is passed to the event thread.
            ConnectionInfo ci = new ConnectionInfo();
            ci.setConnectionType(ConnectionInfo.ConnectionType.KVM);
            ci.setHost(targetAddress);
            ci.setPort(port);
            ci.setSsl(forceSsl);
            ci.setDeviceDatabaseId(vmDeviceDbId);
            ci.setSessionId(sessionId);
            ci.setRdmSessionId(rdmSessionId);
            ci.setProxyConnectionIdForVideo(connectionId);
            ci.setProxyConnectionIdForVm(connectionIdVm);
            ci.setProxyUseSsl(forceSslForVm);
            ci.setUsername(localUsername);
            ci.setPassword(localPassword);
            ci.setTargetPortId(targetPortId);
            ci.setTargetPortDatabaseId(targetPortDbId);
            ci.setPortName(portName);
            // forceZeroPortType is stored as the VM port type flag.
            ci.setVmPortType(forceZeroPortType);
            // The three permission strings map in order: permLocal to the KVM permission,
            // permTarget to the VM permission, and permVm to the power permission.
            ci.setKvmPermission(UiUtils
                    .parseKvmPermission(permLocal));
            ci.setVmPermission(UiUtils
                    .parseVmPermission(permTarget));
            ci.setPowerPermission(UiUtils
                    .parsePowerPermission(permVm));

            // Blocking: the D-Bus call returns only after switchToTarget has run on the event thread.
            KvmClientExport.runSync(() -> {
                // payload is read when the lambda runs on the event thread, not when the task is
                // queued.
                payload.switchToTarget(ci);
            });
        }

        @Override
        public final void switchToMultiMonitorTarget(String targetAddress,
                int port,
                boolean forceSsl,
                String vmDeviceDbId,
                String sessionId,
                List<String> rdmSessionIds,
                List<String> connectionIds,
                List<String> connectionIdsVm,
                List<Boolean> forceSslForVms,
                String localUsername,
                String localPassword,
                List<String> targetPortIds,
                List<String> targetPortDbIds,
                List<String> portNames,
                List<Boolean> forceZeroPortTypes,
                List<String> permsLocal,
                List<String> permsTarget,
                List<String> permsVm,
                List<Integer> layoutModes,
                List<Integer> monitorsX,
                List<Integer> monitorsY) {
            // The port lists must be non-empty and of equal length:
            int size = targetPortIds.size();
            // Example: three targetPortIds with two portNames throws before any work is queued.
            // rdmSessionIds, connectionIds, connectionIdsVm, forceSslForVms, layoutModes,
            // monitorsX and monitorsY are not part of this check. If one of them is shorter than
            // size, get(i) throws IndexOutOfBoundsException inside the loop, and nothing is
            // dispatched.
            if (size <= 0
                    || size != targetPortDbIds.size()
                    || size != portNames.size()
                    || size != forceZeroPortTypes.size()
                    || size != permsLocal.size()
                    || size != permsTarget.size()
                    || size != permsVm.size()) {
                // Thrown on the D-Bus calling thread, so the payload is never touched.
                throw new IllegalArgumentException(
                        "Port information not consistent");
            }

            List<MonitorConnectionInfo> ciList = new ArrayList<>(size);

            // Each index i builds one monitor entry from position i of every list, while host,
            // port, SSL, session and credentials are shared by all entries.
            for (int i = 0; i < size; ++i) {
                MonitorConnectionInfo ci = new MonitorConnectionInfo();
                ci.setConnectionType(ConnectionInfo.ConnectionType.KVM);
                ci.setHost(targetAddress);
                ci.setPort(port);
                ci.setSsl(forceSsl);
                ci.setDeviceDatabaseId(vmDeviceDbId);
                ci.setSessionId(sessionId);
                ci.setRdmSessionId(rdmSessionIds.get(i));
                ci.setProxyConnectionIdForVideo(connectionIds.get(i));
                ci.setProxyConnectionIdForVm(connectionIdsVm.get(i));
                ci.setProxyUseSsl(forceSslForVms.get(i));
                ci.setUsername(localUsername);
                ci.setPassword(localPassword);
                ci.setTargetPortId(targetPortIds.get(i));
                ci.setTargetPortDatabaseId(targetPortDbIds.get(i));
                ci.setPortName(portNames.get(i));
                ci.setVmPortType(forceZeroPortTypes.get(i));
                // Every entry records the total count, so with three ports each entry has three
                // monitors.
                ci.setNumberOfMonitors(size);
                // The monitor index is taken from the layoutModes entry at the same position.
                ci.setMonitorIndex(layoutModes.get(i));
                ci.setMonitorX(monitorsX.get(i));
                ci.setMonitorY(monitorsY.get(i));
                ci.setKvmPermission(UiUtils
                        .parseKvmPermission(permsLocal.get(i)));
                ci.setVmPermission(UiUtils
                        .parseVmPermission(permsTarget.get(i)));
                ci.setPowerPermission(UiUtils
                        .parsePowerPermission(permsVm.get(i)));

                ciList.add(ci);

            }
            // The whole list is handed over in one blocking call, so the D-Bus call returns only
            // after setConnections has run.
            KvmClientExport.runSync(() -> payload.setConnections(ciList));
        }

        @Override
        public final void switchToVncServer(String targetAddress,
                int port,
                String vncPassword,
                String dbId,
                String portName) {
            ConnectionInfo ci = new ConnectionInfo();
            // A VNC target reuses ConnectionInfo but sets only host, port, password, database id
            // and port name. It has no session or proxy ids.
            ci.setConnectionType(ConnectionInfo.ConnectionType.VNC);
            ci.setHost(targetAddress);
            ci.setPort(port);
            ci.setPassword(vncPassword);
            ci.setTargetPortDatabaseId(dbId);
            ci.setPortName(portName);
            ci.setVmPortType(false);
            // VNC sessions get fixed permissions whatever the caller wants: input control, with
            // clipboard and file transfer both denied.
            ci.setKvmPermission(InputPermission.CONTROL);
            ci.setVmPermission(ClipboardPermission.DENY);
            ci.setPowerPermission(FileTransferPermission.DENY);

            // Uses the same payload entry point as the KVM path, and the connection type set above
            // tells the two apart.
            KvmClientExport.runSync(() -> payload.switchToTarget(ci));
        }

        @Override
        public final void close() {
            // Queued without waiting, so the D-Bus call returns before close has run.
            KvmClientExport.runAsync(() -> {
                payload.close();
            });
        }

        @Override
        public final void focus() {
            KvmClientExport.runAsync(() -> {
                payload.activate();
            });
        }

        @Override
        public final void setLocation(int monitor, int x, int y) {
            KvmClientExport.runAsync(() -> {
                // The monitor number and a Point built from x and y are passed on unchanged.
                payload.setLocationOnMonitor(monitor, new Point(x, y));
            });
        }

        @Override
        public final Triplet<Boolean, Integer, Integer> getLocation(int monitor) {
            // Blocks the D-Bus calling thread until the event thread returns the location.
            Point p = KvmClientExport.callSync(() -> {
                return payload.getLocationOnMonitor(monitor);
            });
            // A null location becomes (false, 0, 0). Otherwise the flag is true, so a point at
            // 10,20 is returned as (true, 10, 20).
            if (p == null) {
                return new Triplet<>(false, 0, 0);
            } else {
                return new Triplet<>(true, p.x, p.y);
            }
        }

        @Override
        public final void setSize(int monitor, int destW, int destH) {
            KvmClientExport.runAsync(() -> {
                payload.setSizeOnMonitor(
                        monitor,
                        new Dimension(destW, destH));
            });
        }

        @Override
        public final Triplet<Boolean, Integer, Integer> getSize(int monitor) {
            Dimension d = KvmClientExport.callSync(() -> {
                return payload.getSizeOnMonitor(monitor);
            });
            // The same pattern holds here: a 800x600 size gives (true, 800, 600), and null gives
            // (false, 0, 0).
            if (d == null) {
                return new Triplet<>(false, 0, 0);
            } else {
                return new Triplet<>(true, d.width, d.height);
            }
        }

        @Override
        public final void setBounds(
                int monitor,
                int destX,
                int destY,
                int destW,
                int destH) {
            // The four ints become a Rectangle in x, y, width, height order.
            KvmClientExport.runAsync(() -> {
                payload.setBoundsOnMonitor(
                        monitor,
                        new Rectangle(destX, destY, destW, destH));
            });
        }

        @Override
        public final Quintuple<Boolean, Integer, Integer, Integer, Integer> getBounds(
                int monitor) {
            Rectangle r = KvmClientExport.callSync(() -> {
                return payload.getBoundsOnMonitor(monitor);
            });
            // A null rectangle becomes all zeros with a false flag. Otherwise the result is (true,
            // x, y, width, height).
            if (r == null) {
                return new Quintuple<>(false, 0, 0, 0, 0);
            } else {
                return new Quintuple<>(true, r.x, r.y, r.width, r.height);
            }
        }

        @Override
        public final void setRelativeLocation(int x, int y) {
            KvmClientExport.runAsync(() -> {
                // Relative location is applied through anchorTo with the given point.
                payload.anchorTo(new Point(x, y));
            });
        }

        @Override
        public final void setFullScreen(boolean fullScreen) {
            KvmClientExport.runAsync(() -> {
                payload.setFullScreen(fullScreen);
            });
        }

        @Override
        public final boolean isFullScreen() {
            // The Boolean returned by callSync is unboxed to the primitive return type.
            return KvmClientExport.callSync(() -> {
                return payload.isFullScreen();
            });
        }

        @Override
        public final void setMaximized(boolean flag) {
            KvmClientExport.runAsync(() -> {
                payload.setMaximized(flag);
            });
        }

        @Override
        public final boolean isMaximized() {
            return KvmClientExport.callSync(() -> {
                return payload.isMaximized();
            });
        }

        @Override
        public final void setMinimized(boolean flag) {
            KvmClientExport.runAsync(() -> {
                payload.setMinimized(flag);
            });
        }

        @Override
        public final boolean isMinimized() {
            return KvmClientExport.callSync(() -> {
                return payload.isMinimized();
            });
        }

        @Override
        public final void setScaleVideo(int monitor, boolean flag) {
            KvmClientExport.runAsync(() -> {
                payload.setScaleVideo(monitor, flag);
            });
        }

        @Override
        public final boolean isScaleVideo(int monitor) {
            return KvmClientExport.callSync(() -> {
                return payload.isScaleVideo(monitor);
            });
        }

        @Override
        public final void setShowWindowDecorations(boolean flag) {
            KvmClientExport.runAsync(() -> {
                payload.setWindowDecorations(flag);
            });
        }

        @Override
        public final boolean isShowWindowDecorations() {
            return KvmClientExport.callSync(() -> {
                return payload.isWindowDecorations();
            });
        }

        @Override
        public final void setSingleMouseMode(boolean flag) {
            KvmClientExport.runAsync(() -> {
                // "Single mouse mode" on the bus maps to the payload's single cursor mode.
                payload.setSingleCursorMode(flag);
            });
        }

        @Override
        public final boolean isSingleMouseMode() {
            return KvmClientExport.callSync(() -> {
                return payload.isSingleCursorMode();
            });
        }

        @Override
        public final void setTransparentCursor(boolean flag) {
            KvmClientExport.runAsync(() -> {
                // "Transparent cursor" on the bus maps to hiding the cursor in the payload.
                payload.setHideCursor(flag);
            });
        }

        @Override
        public final boolean isTransparentCursor() {
            return KvmClientExport.callSync(() -> {
                return payload.isHideCursor();
            });
        }

        @Override
        public final void setRetainSize(boolean flag) {
            KvmClientExport.runAsync(() -> {
                payload.setRetainSize(flag);
            });
        }

        @Override
        public final boolean isRetainSize() {
            return KvmClientExport.callSync(() -> {
                return payload.isRetainSize();
            });
        }

        @Override
        public final void adjustWindowSize() {
            KvmClientExport.runAsync(() -> {
                payload.adjustWindowSize();
            });
        }

        @Override
        public final int getNumberOfMonitorsForTarget() {
            // Returns the payload's monitor count for the current target.
            return KvmClientExport.callSync(() -> {
                return payload.getNumberOfMonitors();
            });
        }

        @Override
        public final String getHost() {
            // Each of these getters fetches a fresh ConnectionInfo with its own blocking call, and
            // no copy is cached between calls.
            ConnectionInfo ci = KvmClientExport.callSync(() -> {
                return payload.getConnectionInfo();
            });
            // Without connection info the host is reported as an empty string.
            return ci != null ? ci.getHost() : "";
        }

        @Override
        public final int getTcpPort() {
            ConnectionInfo ci = KvmClientExport.callSync(() -> {
                return payload.getConnectionInfo();
            });
            // Without connection info the port is reported as 443.
            return ci != null ? ci.getPort() : 443;
        }

        @Override
        public final boolean isSsl() {
            ConnectionInfo ci = KvmClientExport.callSync(() -> {
                return payload.getConnectionInfo();
            });
            // Without connection info SSL is reported as on.
            return ci != null ? ci.isSsl() : true;
        }

        @Override
        public final String getPortInstanceId() {
            ConnectionInfo ci = KvmClientExport.callSync(() -> {
                return payload.getConnectionInfo();
            });
            // Empty strings stand in for the port id, database id and port name when there is no
            // connection info.
            return ci != null ? ci.getTargetPortId() : "";
        }

        @Override
        public final String getPortDatabaseId() {
            ConnectionInfo ci = KvmClientExport.callSync(() -> {
                return payload.getConnectionInfo();
            });
            return ci != null ? ci.getTargetPortDatabaseId() : "";
        }

        @Override
        public final String getPortName() {
            ConnectionInfo ci = KvmClientExport.callSync(() -> {
                return payload.getConnectionInfo();
            });
            return ci != null ? ci.getPortName() : "";
        }

        @Override
        public final Sextuple<String, Integer, Boolean, String, String, String> getConnectionInfo() {
            // One blocking fetch feeds all six fields, so they come from the same ConnectionInfo.
            // Calling the single getters one after another could mix values from different
            // connections.
            ConnectionInfo ci = KvmClientExport.callSync(() -> {
                return payload.getConnectionInfo();
            });

            // The order is host, port, SSL flag, port instance id, port database id and port name,
            // with the same defaults as the single getters.
            return new Sextuple<>(
                    ci != null ? ci.getHost() : "",
                    ci != null ? ci.getPort() : 443,
                    ci != null ? ci.isSsl() : true,
                    ci != null ? ci.getTargetPortId() : "",
                    ci != null ? ci.getTargetPortDatabaseId() : "",
                    ci != null ? ci.getPortName() : "");
        }

        @Override
        public final Triplet<Boolean, Boolean, Boolean> getConnectionState() {
            ClientState cs = KvmClientExport.callSync(() -> {
                return payload.getClientState();
            });

            // The order is connected, logged in, paused, and all three are false when the payload
            // has no client state.
            return new Triplet<>(
                    cs != null ? cs.isConnected() : false,
                    cs != null ? cs.isLoggedIn() : false,
                    cs != null ? cs.isPaused() : false);
        }
    };
}
