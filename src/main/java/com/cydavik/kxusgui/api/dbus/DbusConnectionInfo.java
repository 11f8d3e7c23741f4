/*
 * Implements ConnectionInfoApi on the remote status-update object on the system bus.
 * requestConnectionInfo sends a request and returns its immediate result. The response data
 * arrives later as a signal, which subscribe turns into a list of MonitorConnectionInfo, one per
 * monitor, for each registered listener. Values shared by the whole response, namely host, port,
 * SSL, proxy ids and permissions, are copied into every monitor entry.
 */
package com.cydavik.kxusgui.api.dbus;

import com.cydavik.kxus.CcsgStatusUpdate;
import com.cydavik.kxus.Struct6;
import com.cydavik.kxus.Struct9;
import com.cydavik.kxusgui.api.ConnectionInfoApi;
import com.cydavik.kxusgui.api.ConnectionInfoResult;
import com.cydavik.kxusgui.api.JsonApi;
import com.cydavik.kxusgui.api.RpcException;
import com.cydavik.kxusgui.app.layout.UiUtils;
import com.cydavik.kxusgui.model.MonitorConnectionInfo;

import java.util.ArrayList;
import java.util.List;

import nn.pp.obmevex.permission.InputPermission;
import nn.pp.obmevex.permission.FileTransferPermission;
import nn.pp.obmevex.permission.ClipboardPermission;

import org.freedesktop.dbus.DBusConnection;
import org.freedesktop.dbus.exceptions.DBusException;

public class DbusConnectionInfo extends ListenerProxy<CcsgStatusUpdate,
        ConnectionInfoApi.ConnectionInfoListener> implements ConnectionInfoApi {
    public DbusConnectionInfo() {
        // Binds to the system bus with the CcsgStatusUpdate interface class; the bus name and
        // object path have to match the remote service.
        super(DBusConnection.SYSTEM, "com.cydavik.kxus.ccsg_status_update", "/com/raritan/kxus/CcsgStatusUpdate/0", CcsgStatusUpdate.class);
    }

    @Override
    public final ConnectionInfoResult requestConnectionInfo(int portId, int connectionType) throws RpcException {
        try {
            connect();
            final var result = remoteObject.request_connection_info2(portId, connectionType);
            // The three reply fields become message, error code and error parameters, and hasError
            // is true only when the code is nonzero.
            return new ConnectionInfoResult(result.a, result.b, result.c);
        } catch (Throwable ex) {
            throw new RpcException(ex);
        }
    }

    @Override
    protected final void subscribe() throws DBusException {
        // Registers one handler for connection_info_response2 signals; each signal is handled by
        // looping over the current listeners.
        addSignalHandler(CcsgStatusUpdate.connection_info_response2.class, resp -> {
            // The monitor list is rebuilt inside the loop, so each listener receives its own list,
            // and with no listeners nothing is built.
            for (final ConnectionInfoApi.ConnectionInfoListener listener : getListeners()) {
                final String requestId = resp.request_id;
                final Struct6 connInfo = resp.conn_info;
                final List<MonitorConnectionInfo> monitors = new ArrayList<>();

                final String hostNodeId = connInfo.a;
                final int port = connInfo.b;
                final boolean ssl = connInfo.c;

                final boolean isUsingProxy = connInfo.d;
                String proxyIdForVideo = null;
                String proxyIdForVm = null;
                boolean proxyUseSsl = false;

                // Permissions start as DENY and proxy values start as null and false; they are
                // replaced only when the matching availability flag is set.
                InputPermission kvmPermission = InputPermission.DENY;
                ClipboardPermission vmPermission = ClipboardPermission.DENY;
                FileTransferPermission powerPermission = FileTransferPermission.DENY;

                // When no proxy is in use, the proxy ids stay null and proxyUseSsl stays false for
                // every monitor.
                if (isUsingProxy) {
                    proxyIdForVideo = connInfo.e.a;
                    proxyIdForVm = connInfo.e.b;
                    proxyUseSsl = connInfo.e.c;
                }

                final boolean permissionsAvailable = connInfo.f;
                if (permissionsAvailable) {
                    kvmPermission = UiUtils.parseKvmPermission(connInfo.g.a);
                    vmPermission = UiUtils.parseVmPermission(connInfo.g.b);
                    powerPermission = UiUtils.parsePowerPermission(connInfo.g.c);
                }

                for (final Struct9 monitor : connInfo.h) {
                    final String monitorId = monitor.a;
                    final String serverCap = monitor.b;
                    final String targetPortId = monitor.c;

                    // Monitor id m1 and capability x give the session id "m1":"x"; if either one
                    // is empty the session id is null.
                    final String rdmSessionId = JsonApi.toJsonPair(monitorId, serverCap);
                    final int monitorIndex = monitor.d;
                    final int monitorX = monitor.e;
                    final int monitorY = monitor.f;

                    final MonitorConnectionInfo data = new MonitorConnectionInfo();
                    data.setHost(hostNodeId);
                    data.setPort(port);
                    data.setSsl(ssl);
                    data.setTargetPortId(targetPortId);
                    data.setProxyConnectionIdForVideo(proxyIdForVideo);
                    data.setProxyConnectionIdForVm(proxyIdForVm);
                    data.setProxyUseSsl(proxyUseSsl);
                    data.setKvmPermission(kvmPermission);
                    data.setVmPermission(vmPermission);
                    data.setPowerPermission(powerPermission);
                    data.setRdmSessionId(rdmSessionId);
                    // Every entry carries the total monitor count, so a response with three
                    // monitors sets 3 on each of the three entries.
                    data.setNumberOfMonitors(connInfo.h.size());
                    data.setMonitorIndex(monitorIndex);
                    data.setMonitorX(monitorX);
                    data.setMonitorY(monitorY);

                    monitors.add(data);
                }
                // The list is built even when the response carries an error; the error code and
                // parameters are passed through unchanged.
                listener.onConnectionInfo(requestId, monitors, resp.error_code, resp.error_parameters);
            }
        });
    }
}
