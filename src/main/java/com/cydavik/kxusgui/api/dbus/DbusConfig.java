/*
 * Implements ConfigApi on top of the remote Config object on the system bus. Each method calls
 * connect, invokes one remote method through remoteObject, and converts between the remote reply
 * structs and the model types or back. Every Throwable, from connecting, from the call or from the
 * conversion, is rethrown wrapped in RpcException.
 */
package com.cydavik.kxusgui.api.dbus;

import com.cydavik.kxus.Config;
import com.cydavik.kxusgui.api.ConfigApi;
import com.cydavik.kxusgui.api.RpcException;
import com.cydavik.kxusgui.app.layout.UiUtils;
import com.cydavik.kxusgui.model.BooleanFlag;
import com.cydavik.kxusgui.model.Device;
import com.cydavik.kxusgui.model.LaunchArgs;
import com.cydavik.kxusgui.model.LogConfig;
import com.cydavik.kxusgui.model.NameValue;
import com.cydavik.kxusgui.model.Port;
import com.cydavik.kxusgui.model.PortRegistry;
import com.cydavik.kxusgui.model.PortSettings;
import com.cydavik.kxusgui.model.ScanConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.freedesktop.dbus.DBusConnection;

public class DbusConfig extends RemoteObjectProxy<Config> implements ConfigApi {
    public DbusConfig() {
        // Binds to the system bus with the Config interface class; the bus name and object path
        // have to match what the remote service exports.
        super(DBusConnection.SYSTEM, "com.cydavik.kxus.config", "/com/raritan/kxus/Config/0", Config.class);
    }

    @Override
    public final List<NameValue> getKeyboardMacros() throws RpcException {
        try {
            connect();
            // Calling connect before remoteObject is used is the order every method here follows;
            // a null reply fails with NullPointerException, which is rethrown as RpcException.
            final Map<String, String> map = remoteObject.get_keyboard_macros();

            final List<NameValue> ret = new ArrayList<>();
            // Entries keep the map's iteration order, and an empty map gives an empty list.
            for (final Map.Entry<String, String> pair : map.entrySet()) {
                ret.add(new NameValue(pair.getKey(), pair.getValue()));
            }

            return ret;
        } catch (Throwable ex) {
            throw new RpcException(ex);
        }
    }

    @Override
    public final PortSettings getPortSettings(String portId) throws RpcException {
        try {
            connect();
            final var settings = remoteObject.get_port_settings(portId);

            // Copies the 23 reply fields by position, so their order has to match the parameter
            // order of the PortSettings constructor.
            return new PortSettings(settings.a, settings.b, settings.c, settings.d, settings.e, settings.f, settings.g, settings.h, settings.i, settings.j, settings.k, settings.l, settings.m, settings.n, settings.o, settings.p, settings.q, settings.r, settings.s, settings.t, settings.u, settings.v, settings.w);
        } catch (Throwable ex) {
            throw new RpcException(ex);
        }
    }

    @Override
    public final void setPortSettings(String portId, PortSettings settings) throws RpcException {
        try {
            connect();
            // Sends the same 23 values back in the argument order of set_port_settings. Two
            // getters of the same type swapped here would still compile but would store each value
            // in the other's setting.
            remoteObject.set_port_settings(portId, settings.getAutoConnectAudio(), settings.getAutoConnectVideo(), settings.getPreferredConnectionTypeName(), settings.getG4SubsamplingName(), settings.isG4SubsamplingAuto(), settings.getG3ConnectionSpeedName(), settings.getG3ColorDepthName(), settings.getNoiseFilter(), settings.getG2ConnectionSpeedName(), settings.getG2ColorDepthName(), settings.getG2SmoothingName(), settings.getPreferredSmartCardReader(), settings.isConnectPlaybackDevice(), settings.getPlaybackSampleSizeInBits(), settings.getPlaybackSampleRate(), settings.getPlaybackChannels(), settings.getPlaybackBufferSize(), settings.isConnectCaptureDevice(), settings.getCaptureSampleSizeInBits(), settings.getCaptureSampleRate(), settings.getCaptureChannels(), settings.getCaptureBufferSize(), settings.isIncludeInPortScanner());
        } catch (Throwable ex) {
            throw new RpcException(ex);
        }
    }

    @Override
    public final UiUtils getCertificateSettings() throws RpcException {
        try {
            connect();
            final var settings = this.remoteObject.get_certificate_settings();

            // The two reply fields are passed by position into the UiUtils constructor.
            return new UiUtils(settings.a, settings.b);
        } catch (Throwable ex) {
            throw new RpcException(ex);
        }
    }

    @Override
    public final LaunchArgs getDesktopSettings(int userId) throws RpcException {
        try {
            connect();
            final var settings = this.remoteObject.get_desktop_settings(userId);

            // Copies the 20 reply fields by position into LaunchArgs, so their order has to match
            // its constructor.
            return new LaunchArgs(settings.a, settings.b, settings.c, settings.d, settings.e, settings.f, settings.g, settings.h, settings.i, settings.j, settings.k, settings.l, settings.m, settings.n, settings.o, settings.p, settings.q, settings.r, settings.s, settings.t);
        } catch (Throwable ex) {
            throw new RpcException(ex);
        }
    }

    @Override
    public final String getUserType(int userId) throws RpcException {
        try {
            connect();
            return this.remoteObject.get_user_type(userId);
        } catch (Throwable ex) {
            throw new RpcException(ex);
        }
    }

    @Override
    public final LogConfig getSystemPrefs() throws RpcException {
        try {
            connect();
            final var systemPrefs = this.remoteObject.get_system_prefs_db();

            Level level;

            // Maps the numeric level: 0 to FINE, 1 to INFO, 2 to WARNING, 3 and 4 both to SEVERE,
            // and any other value, such as 7 or -1, to INFO.
            switch (systemPrefs.b) {
                case 0:
                    level = Level.FINE;
                    break;
                case 1:
                    level = Level.INFO;
                    break;
                case 2:
                    level = Level.WARNING;
                    break;
                case 3:
                    level = Level.SEVERE;
                    break;
                case 4:
                    level = Level.SEVERE;
                    break;
                default:
                    level = Level.INFO;
                    break;
            }

            // The other reply fields pass through unchanged around the mapped level.
            return new LogConfig(systemPrefs.a, level, systemPrefs.c, systemPrefs.d, systemPrefs.e);
        } catch (Throwable ex) {
            throw new RpcException(ex);
        }
    }

    @Override
    public final PortRegistry getScannerItems() throws RpcException {
        try {
            connect();
            List<Device> devices = new ArrayList<>();
            final var items = this.remoteObject.get_scanner_items_and_ports();

            // For each device...
            for (final String key : items.a.keySet()) {
                final String name = items.a.get(key);
                final String devType = items.b.get(key);
                final String hostname = items.c.get(key);
                final int tcpPort = items.d.get(key);
                final boolean included = items.e.get(key);
                final Map<String, String> portLabels = items.f.get(key);
                final Map<String, String> portNames = items.g.get(key);
                final Map<String, String> portInstanceIds = items.h.get(key);

                List<Port> ports = new ArrayList<>();

                // For each ports in a device...
                for (final String portId : portLabels.keySet()) {
                    final String label = portLabels.get(portId);
                    final String instanceId = portInstanceIds.get(portId);
                    final String portName = portNames.get(portId);

                    ports.add(new Port(portId, label, instanceId, portName));
                }

                // Ports inside each device, and then the devices, are ordered ascending by numeric
                // id, so ids 10, 2 and 7 become 2, 7 and 10.
                ports.sort((p1, p2) -> p1.getNumericId() - p2.getNumericId());

                devices.add(new Device(key, name, devType, hostname, tcpPort, included, ports));
            }

            devices.sort((d1, d2) -> d1.getIdAsInt() - d2.getIdAsInt());

            // An empty device map yields a PortRegistry with an empty device list.
            return new PortRegistry(devices);
        } catch (Throwable ex) {
            throw new RpcException(ex);
        }
    }

    @Override
    public final ScanConfig getScannerSettings() throws RpcException {
        try {
            connect();
            final var data = this.remoteObject.get_scanner_settings();

            // Orientation 0 becomes HORIZONTAL, and every other value becomes VERTICAL.
            return new ScanConfig(data.a, data.b, data.c == 0 ? ScanConfig.ScanMode.HORIZONTAL : ScanConfig.ScanMode.VERTICAL, data.d);
        } catch (Throwable ex) {
            throw new RpcException(ex);
        }
    }

    @Override
    public final void setScannerSettings(ScanConfig config) throws RpcException {
        try {
            connect();
            // Writes HORIZONTAL as 0 and anything else as 1, so an orientation read as 5 is written back as 1.
            this.remoteObject.set_scanner_settings(config.getDisplayInterval(), config.getPortDelay(), config.getOrientation() == ScanConfig.ScanMode.HORIZONTAL ? 0 : 1, config.isPauseForSessions());
        } catch (Throwable ex) {
            throw new RpcException(ex);
        }
    }

    @Override
    public final BooleanFlag getKvmConnectionSettings() throws RpcException {
        try {
            connect();
            // The single value returned by the remote call is wrapped in a BooleanFlag.
            return new BooleanFlag(remoteObject.get_kvm_connection_settings());
        } catch (Throwable ex) {
            throw new RpcException(ex);
        }
    }
}
