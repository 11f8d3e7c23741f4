/*
 * Serves ConfigApi from local sources rather than a remote service. Per-port settings round-trip
 * through the Java Preferences tree under the user root, one child node per port id, and reading
 * and writing use the same key names. The scanner login and the demo devices come from environment
 * variables, or else from system properties of the same name, through setting. The other getters
 * return null or freshly built default objects, and setScannerSettings ignores its argument.
 */
package com.cydavik.kxusgui.api.stub;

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
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import nn.pp.audiocore.AudioFormat;

public class SettingsStub extends AbstractStub implements ConfigApi {

	/**
	 * Root node of all stored settings in the user's Preferences tree; node creates child nodes
	 * under it on first access.
	 */
	private Preferences preferences = Preferences.userRoot().node("RaritanKX3UST");

	@Override
	public final List<NameValue> getKeyboardMacros() {
		// A new empty list on every call, so entries a caller adds are not kept.
		return new ArrayList<>();
	}

	@Override
	public final PortSettings getPortSettings(String portId) {
		// Starts from a default PortSettings and passes each current value as the fallback, so any
		// key that was never written keeps its default.
		PortSettings result = new PortSettings();
		// The path is relative to preferences, so each port id becomes a child of PortSettings. An
		// empty id leaves a trailing slash, which node rejects with IllegalArgumentException.
		Preferences portNode = preferences.node("PortSettings/" + portId);
		result.setAutoConnectAudio(portNode.getBoolean("auto_connect_audio", result.getAutoConnectAudio()));
		result.setAutoConnectVideo(portNode.getBoolean("auto_connect_mic", result.getAutoConnectVideo()));
		result.setPreferredConnectionTypeName(portNode.get("preferred_connection_type", result.getPreferredConnectionTypeName()));
		result.setG4SubsamplingName(portNode.get("g4_color_subsampling", result.getG4SubsamplingName()));
		result.setG4SubsamplingAuto(portNode.getBoolean("g4_color_subsampling_auto", result.isG4SubsamplingAuto()));
		result.setG3ConnectionSpeedName(portNode.get("g3_connection_speed", result.getG3ConnectionSpeedName()));
		result.setG3ColorDepthName(portNode.get("g3_color_depth", result.getG3ColorDepthName()));
		result.setNoiseFilter(portNode.getInt("noise_filter", result.getNoiseFilter()));
		result.setG2ConnectionSpeedName(portNode.get("g2_connection_speed", result.getG2ConnectionSpeedName()));
		result.setG2ColorDepthName(portNode.get("g2_color_depth", result.getG2ColorDepthName()));
		result.setG2SmoothingName(portNode.get("g2_smoothing", result.getG2SmoothingName()));
		result.setPreferredSmartCardReader(portNode.get("preferred_smartcard_reader", result.getPreferredSmartCardReader()));
		result.setConnectPlaybackDevice(portNode.getBoolean("connect_playback_device", result.isConnectPlaybackDevice()));

		// Sample size, rate and channels are read separately and combined only when all three are
		// non-zero. With 16, 48000 and 2 the format becomes AudioFormat(48000, 16, 2), rate first;
		// a stored 0 in any of them leaves the default format in place.
		int bits = portNode.getInt("playback_bitrate", result.getPlaybackSampleSizeInBits());
		int rate = portNode.getInt("playback_samplerate", result.getPlaybackSampleRate());
		int channels = portNode.getInt("playback_channels", result.getPlaybackChannels());
		if (bits != 0 && rate != 0 && channels != 0) {
			result.setPlaybackFormat(new AudioFormat(rate, bits, channels));
		}
		result.setPlaybackBufferSize(portNode.getInt("playback_bufsize", result.getPlaybackBufferSize()));

		result.setConnectCaptureDevice(portNode.getBoolean("connect_capture_device", result.isConnectCaptureDevice()));

		// Capture follows the same rule as playback, reusing the three locals for the capture
		// keys.
		bits = portNode.getInt("capture_bitrate", result.getCaptureSampleSizeInBits());
		rate = portNode.getInt("capture_samplerate", result.getCaptureSampleRate());
		channels = portNode.getInt("capture_channels", result.getCaptureChannels());
		if (bits != 0 && rate != 0 && channels != 0) {
			result.setCaptureFormat(new AudioFormat(rate, bits, channels));
		}
		result.setCaptureBufferSize(portNode.getInt("capture_bufsize", result.getCaptureBufferSize()));
		result.setIncludeInPortScanner(portNode.getBoolean("include_in_port_scanner", result.isIncludeInPortScanner()));
		return result;
	}

	@Override
	public final void setPortSettings(String portId, PortSettings portSettings) throws RpcException {
		// Writes every field under the keys getPortSettings reads, so a stored value comes back on
		// the next read. Preferences.put throws NullPointerException on a null value, so every
		// name and the smart card reader must be non-null.
		Preferences portNode = preferences.node("PortSettings/" + portId);
		portNode.putBoolean("auto_connect_audio", portSettings.getAutoConnectAudio());
		portNode.putBoolean("auto_connect_mic", portSettings.getAutoConnectVideo());
		portNode.put("preferred_connection_type", portSettings.getPreferredConnectionTypeName());
		portNode.put("g4_color_subsampling", portSettings.getG4SubsamplingName());
		portNode.putBoolean("g4_color_subsampling_auto", portSettings.isG4SubsamplingAuto());
		portNode.put("g3_connection_speed", portSettings.getG3ConnectionSpeedName());
		portNode.put("g3_color_depth", portSettings.getG3ColorDepthName());
		portNode.putInt("noise_filter", portSettings.getNoiseFilter());
		portNode.put("g2_connection_speed", portSettings.getG2ConnectionSpeedName());
		portNode.put("g2_color_depth", portSettings.getG2ColorDepthName());
		portNode.put("g2_smoothing", portSettings.getG2SmoothingName());
		portNode.put("preferred_smartcard_reader", portSettings.getPreferredSmartCardReader());
		portNode.putBoolean("connect_playback_device", portSettings.isConnectPlaybackDevice());
		// The three playback numbers are stored separately, not as a format, which matches how
		// getPortSettings rebuilds it.
		portNode.putInt("playback_bitrate", portSettings.getPlaybackSampleSizeInBits());
		portNode.putInt("playback_samplerate", portSettings.getPlaybackSampleRate());
		portNode.putInt("playback_channels", portSettings.getPlaybackChannels());
		portNode.putInt("playback_bufsize", portSettings.getPlaybackBufferSize());

		portNode.putBoolean("connect_capture_device", portSettings.isConnectCaptureDevice());
		portNode.putInt("capture_bitrate", portSettings.getCaptureSampleSizeInBits());
		portNode.putInt("capture_samplerate", portSettings.getCaptureSampleRate());
		portNode.putInt("capture_channels", portSettings.getCaptureChannels());
		portNode.putInt("capture_bufsize", portSettings.getCaptureBufferSize());
		portNode.putBoolean("include_in_port_scanner", portSettings.isIncludeInPortScanner());
		// sync flushes the node to the backing store before returning, so a write failure reaches
		// the caller as RpcException. getPortSettings does no such sync.
		try {
			portNode.sync();
		} catch (BackingStoreException ex) {
			throw new RpcException(ex);
		}
	}

	@Override
	public final UiUtils getCertificateSettings() {
		// A fresh default object on each call; nothing is read from storage.
		return new UiUtils();
	}

	/**
	 * The login the port scanner uses on the devices, from the settings KXUST_SCANNER_USERNAME and
	 * KXUST_SCANNER_PASSWORD (without a password the user name is taken as a session id); null
	 * when no user name is set.
	 */
	@Override
	public final LaunchArgs getDesktopSettings(int userId) {
		String user = setting("KXUST_SCANNER_USERNAME", null);
		if (user == null) {
			return null;
		}
		// The user name fills the eighth constructor argument and the password, null when unset,
		// the ninth. All other fields are null and both flags are false.
		return new LaunchArgs(null, null, null, null, null, null, null, user, setting("KXUST_SCANNER_PASSWORD", null),
				null, null, null, null, null, null, null, null, null, false, false);
	}

	@Override
	public final String getUserType(int userId) {
		// Always null, whatever the user id.
		return null;
	}

	@Override
	public final LogConfig getSystemPrefs() {
		// A fixed config at Level.INFO; nothing is read from storage or settings.
		return new LogConfig(false, Level.INFO, false, false, false);
	}

	@Override
	public final PortRegistry getScannerItems() {
		// Fixed demo registry of two devices. In each port entry the id suffix is the second field
		// minus one. The settings KXUST_DEMO_HOST and KXUST_DEMO_PORT point both devices at another
		// address (this machine for a device stand-in); unset, each keeps its own.
		var devices = new ArrayList<Device>();
		var ports = new ArrayList<Port>();
		ports.add(new Port("1", "1", "P_000d5d0d06d8_0", "Local Port (DVI)"));
		ports.add(new Port("2", "2", "P_000d5d0d06d8_1", "Windows Box"));
		ports.add(new Port("7", "7", "P_000d5d0d06d8_6", "Non VM Port"));
		ports.add(new Port("17", "17", "P_000d5d0d06d8_16", "Not existing Port"));
		// demoPort parses the setting again for each device, so a non-numeric KXUST_DEMO_PORT
		// makes this method throw NumberFormatException.
		devices.add(new Device("1", "demo-KX3", "DKX3-808", setting("KXUST_DEMO_HOST", "192.168.2.104"), demoPort(), true, ports));

		// A new list is bound instead of clearing the old one, which the first Device was given.
		ports = new ArrayList<Port>();
		ports.add(new Port("106", "1", "P_000d5d0e60a3_0", "Dominion_KX2_101_Port1"));
		devices.add(new Device("5", "demo-KX2-101", "DKX2-101-V2", setting("KXUST_DEMO_HOST", "192.168.2.102"), demoPort(), true, ports));

		return new PortRegistry(devices);
	}

	/**
	 * The TCP port of the demo devices: the setting KXUST_DEMO_PORT, 443 by default.
	 */
	private static int demoPort() {
		// For example, KXUST_DEMO_PORT=8443 gives 8443, and unset gives 443.
		return Integer.parseInt(setting("KXUST_DEMO_PORT", "443"));
	}

	/**
	 * Reads a setting from the environment, else from the system property of the same name.
	 */
	private static String setting(String name, String fallback) {
		// An empty value counts as unset at both steps: with the variable empty and the property
		// unset, the fallback is returned.
		String value = System.getenv(name);
		if (value == null || value.isEmpty()) {
			value = System.getProperty(name);
		}
		return value == null || value.isEmpty() ? fallback : value;
	}

	@Override
	public final ScanConfig getScannerSettings() {
		// A fresh default ScanConfig on each call. Settings passed to setScannerSettings are not
		// kept, so they never show up here.
		return new ScanConfig();
	}

	/**
	 * Drops its argument; nothing is stored.
	 */
	@Override
	public final void setScannerSettings(ScanConfig settings) {

	}

	@Override
	public final BooleanFlag getKvmConnectionSettings() {
		// A new default BooleanFlag on each call.
		return new BooleanFlag();
	}
}
