/*
 * Holds a mutable set of per-port options as typed values and converts the enum-typed ones to and
 * from strings. Enum fields are filled by matching a string against each constant's toString; an
 * unknown string leaves the field null, and the *Name getters turn null back into an empty string.
 * The public constructor takes each audio format as separate rate, bit size and channel numbers
 * and builds AudioFormat objects from them. The no-argument constructor gives an instance whose
 * audio formats are null, so its numeric audio getters return 0.
 */
package com.cydavik.kxusgui.model;

import nn.pp.audiocore.AudioFormat;
import nn.pp.obmevex.DeviceController.Subsampling;
import nn.pp.obmevex.DeviceController.Desktop;
import nn.pp.obmevex.DeviceController.Encoding;
import nn.pp.obmevex.DeviceController.Mode;
import nn.pp.obmevex.DeviceController.PixelFormat;

public final class PortSettings {

	/**
	 * Returns the first constant whose toString equals str exactly, case included; a null or
	 * unmatched str gives null instead of an exception, unlike Enum.valueOf.
	 */
	private static <T extends Enum<?>> T parseEnum(Class<T> clazz, String str) {
		for (T enume : clazz.getEnumConstants()) {
			if (enume.toString().equals(str)) {
				return enume;
			}
		}

		return null;
	}

	private boolean autoConnectAudio;
	private boolean autoConnectVideo;

	/**
	 * May be null, like every enum-typed field here, when a name did not parse or no value was
	 * given.
	 */
	private PixelFormat preferredConnectionType;
	private Encoding g3ConnectionSpeed;
	private Desktop g3ColorDepth;
	/**
	 * Set from the constructor's g3NoiseFilter argument; -1 in a default instance.
	 */
	private int noiseFilter;
	private Encoding g2ConnectionSpeed;
	private Desktop g2ColorDepth;
	private Mode g2Smoothing;
	private Subsampling g4Subsampling;
	/**
	 * Defaults to true, the only boolean here whose default instance is not false.
	 */
	private boolean g4SubsamplingAuto;
	/**
	 * Kept as given, null included; only the getter maps null to an empty string.
	 */
	private String preferredSmartCardReader;
	private boolean connectPlaybackDevice;
	private AudioFormat playbackFormat;
	private int playbackBufferSize;
	private boolean connectCaptureDevice;
	private AudioFormat captureFormat;
	/**
	 * The private constructor never assigns this, so a default instance keeps the int default 0.
	 */
	private int captureBufferSize;
	private boolean includeInPortScanner;

	/**
	 * Reached only from the no-argument constructor, whose argument list matches these 18
	 * parameters.
	 */
	private PortSettings(boolean autoConnectAudio, boolean autoConnectVideo,
						PixelFormat preferredConnectionType, Subsampling g4Subsampling,
						boolean g4SubsamplingAuto, Encoding g3ConnectionSpeed,
						Desktop g3ColorDepth, int g3NoiseFilter,
						Encoding g2ConnectionSpeed, Desktop g2ColorDepth,
						Mode g2Smoothing, String preferredSmartCardReader,
						boolean connectPlaybackDevice, AudioFormat playbackFormat,
						int playbackBufferSize, boolean connectCaptureDevice,
						AudioFormat captureFormat, boolean includeInPortScanner) {
		// the arguments are ignored; every field gets its default value
		this.autoConnectAudio = false;
		this.autoConnectVideo = false;
		this.preferredConnectionType = null;
		this.g4Subsampling = null;
		this.g4SubsamplingAuto = true;
		this.g3ConnectionSpeed = null;
		this.g3ColorDepth = null;
		this.noiseFilter = -1;
		this.g2ConnectionSpeed = null;
		this.g2ColorDepth = null;
		this.g2Smoothing = null;
		this.preferredSmartCardReader = null;
		this.connectPlaybackDevice = false;
		this.playbackFormat = null;
		this.playbackBufferSize = 0;
		this.connectCaptureDevice = false;
		this.captureFormat = null;
		this.includeInPortScanner = false;
	}

	/**
	 * Every enum name goes through parseEnum, so a misspelt name gives null rather than failing;
	 * both AudioFormat objects are always created, even from zero values.
	 */
	public PortSettings(boolean autoConnectAudio, boolean autoConnectVideo,
						String preferredConnectionTypeName, String g4SubsamplingName,
						boolean g4SubsamplingAuto, String g3ConnectionSpeedName,
						String g3ColorDepthName, int g3NoiseFilter,
						String g2ConnectionSpeedName, String g2ColorDepthName,
						String g2SmoothingName, String preferredSmartCardReader,
						boolean connectPlaybackDevice, int playbackSampleSizeInBits,
						int playbackSampleRate, int playbackChannels, int playbackBufferSize,
						boolean connectCaptureDevice, int captureSampleSizeInBits,
						int captureSampleRate, int captureChannels, int captureBufferSize,
						boolean includeInPortScanner) {
		super();
		this.autoConnectAudio = autoConnectAudio;
		this.autoConnectVideo = autoConnectVideo;
		this.preferredConnectionType =
			parseEnum(PixelFormat.class, preferredConnectionTypeName);
		this.g4Subsampling = parseEnum(Subsampling.class, g4SubsamplingName);
		this.g4SubsamplingAuto = g4SubsamplingAuto;
		this.g3ConnectionSpeed = parseEnum(Encoding.class, g3ConnectionSpeedName);
		this.g3ColorDepth = parseEnum(Desktop.class, g3ColorDepthName);
		this.noiseFilter = g3NoiseFilter;
		this.g2ConnectionSpeed = parseEnum(Encoding.class, g2ConnectionSpeedName);
		this.g2ColorDepth = parseEnum(Desktop.class, g2ColorDepthName);
		this.g2Smoothing = parseEnum(Mode.class, g2SmoothingName);
		this.preferredSmartCardReader = preferredSmartCardReader;
		this.connectPlaybackDevice = connectPlaybackDevice;
		// AudioFormat takes rate, then bits, then channels. That differs from this constructor's
		// parameter order, so e.g. 16-bit, 44100 Hz, 2 channels is passed as (44100, 16, 2).
		this.playbackFormat = new AudioFormat(
			playbackSampleRate,
			playbackSampleSizeInBits,
			playbackChannels);
		// Buffer sizes are stored as given, separate from the formats; zero or negative values
		// pass through.
		this.playbackBufferSize = playbackBufferSize;
		this.connectCaptureDevice = connectCaptureDevice;
		this.captureFormat = new AudioFormat(
			captureSampleRate,
			captureSampleSizeInBits,
			captureChannels);
		this.captureBufferSize = captureBufferSize;
		this.includeInPortScanner = includeInPortScanner;
	}

	/**
	 * Passes defaults to the private constructor, which sets the same values itself; unlike the
	 * public constructor, no AudioFormat is built, so both formats stay null.
	 */
	public PortSettings() {
		this(
			false,
			false,
			null,
			null,
			true,
			null,
			null,
			-1,
			null,
			null,
			null,
			null,
			false,
			null,
			0,
			false,
			null,
			false);
	}

	public final boolean getAutoConnectAudio() {
		return autoConnectAudio;
	}

	public final void setAutoConnectAudio(boolean autoConnectAudio) {
		this.autoConnectAudio = autoConnectAudio;
	}

	public final boolean getAutoConnectVideo() {
		return autoConnectVideo;
	}

	public final void setAutoConnectVideo(boolean autoConnectVideo) {
		this.autoConnectVideo = autoConnectVideo;
	}

	public final Subsampling getG4Subsampling() {
		return g4Subsampling;
	}

	/**
	 * An unset field reads back as an empty string; the other *Name getters do the same.
	 */
	public final String getG4SubsamplingName() {
		return g4Subsampling != null ? g4Subsampling.toString() : "";
	}

	public final void setG4Subsampling(Subsampling g4Subsampling) {
		this.g4Subsampling = g4Subsampling;
	}

	public final boolean isG4SubsamplingAuto() {
		return g4SubsamplingAuto;
	}

	public final void setG4SubsamplingAuto(boolean g4SubsamplingAuto) {
		this.g4SubsamplingAuto = g4SubsamplingAuto;
	}

	/**
	 * A name that matches no constant clears the field to null rather than keeping the old value.
	 */
	public final void setG4SubsamplingName(String s) {
		this.g4Subsampling = parseEnum(Subsampling.class, s);
	}

	public final PixelFormat getPreferredConnectionType() {
		return preferredConnectionType;
	}

	public final String getPreferredConnectionTypeName() {
		return preferredConnectionType != null ? preferredConnectionType.toString() : "";
	}

	public final void setPreferredConnectionType(PixelFormat preferredConnectionType) {
		this.preferredConnectionType = preferredConnectionType;
	}

	/**
	 * Pairs with getPreferredConnectionTypeName: a name read from a set field parses back to the
	 * same constant if no earlier constant shares its toString.
	 */
	public final void setPreferredConnectionTypeName(String s) {
		this.preferredConnectionType = parseEnum(PixelFormat.class, s);
	}

	public final Encoding getG3ConnectionSpeed() {
		return g3ConnectionSpeed;
	}

	public final String getG3ConnectionSpeedName() {
		return g3ConnectionSpeed != null ? g3ConnectionSpeed.toString() : "";
	}

	public final void setG3ConnectionSpeed(Encoding g3ConnectionSpeed) {
		this.g3ConnectionSpeed = g3ConnectionSpeed;
	}

	public final void setG3ConnectionSpeedName(String s) {
		this.g3ConnectionSpeed = parseEnum(Encoding.class, s);
	}

	public final Desktop getG3ColorDepth() {
		return g3ColorDepth;
	}

	public final String getG3ColorDepthName() {
		return g3ColorDepth != null ? g3ColorDepth.toString() : "";
	}

	public final void setG3ColorDepth(Desktop g3ColorDepth) {
		this.g3ColorDepth = g3ColorDepth;
	}

	public final void setG3ColorDepthName(String s) {
		this.g3ColorDepth = parseEnum(Desktop.class, s);
	}

	public final int getNoiseFilter() {
		return noiseFilter;
	}

	/**
	 * Any int is accepted; -1 is the value a default instance starts with.
	 */
	public final void setNoiseFilter(int noiseFilter) {
		this.noiseFilter = noiseFilter;
	}
	
	public final Encoding getG2ConnectionSpeed() {
		return g2ConnectionSpeed;
	}

	public final String getG2ConnectionSpeedName() {
		return g2ConnectionSpeed != null ? g2ConnectionSpeed.toString() : "";
	}

	public final void setG2ConnectionSpeed(Encoding g2ConnectionSpeed) {
		this.g2ConnectionSpeed = g2ConnectionSpeed;
	}

	/**
	 * Uses the same Encoding lookup as the G3 speed, so both fields accept the same names.
	 */
	public final void setG2ConnectionSpeedName(String s) {
		this.g2ConnectionSpeed = parseEnum(Encoding.class, s);
	}

	public final Desktop getG2ColorDepth() {
		return g2ColorDepth;
	}

	public final String getG2ColorDepthName() {
		return g2ColorDepth != null ? g2ColorDepth.toString() : "";
	}

	public final void setG2ColorDepth(Desktop g2ColorDepth) {
		this.g2ColorDepth = g2ColorDepth;
	}

	/**
	 * Parses against Desktop, the same enum as the G3 colour depth, so the two fields accept the
	 * same names.
	 */
	public final void setG2ColorDepthName(String s) {
		this.g2ColorDepth = parseEnum(Desktop.class, s);
	}

	public final Mode getG2Smoothing() {
		return g2Smoothing;
	}

	public final String getG2SmoothingName() {
		return g2Smoothing != null ? g2Smoothing.toString() : "";
	}

	public final void setG2Smoothing(Mode g2Smoothing) {
		this.g2Smoothing = g2Smoothing;
	}

	public final void setG2SmoothingName(String s) {
		this.g2Smoothing = parseEnum(Mode.class, s);
	}

	/**
	 * Null reads back as an empty string, as with the *Name getters.
	 */
	public final String getPreferredSmartCardReader() {
		return preferredSmartCardReader != null ? preferredSmartCardReader : "";
	}

	public final void setPreferredSmartCardReader(String preferredSmartCardReader) {
		this.preferredSmartCardReader = preferredSmartCardReader;
	}

	public final boolean isConnectPlaybackDevice() {
		return connectPlaybackDevice;
	}

	public final void setConnectPlaybackDevice(boolean connectPlaybackDevice) {
		this.connectPlaybackDevice = connectPlaybackDevice;
	}

	public final AudioFormat getPlaybackFormat() {
		return playbackFormat;
	}

	/**
	 * Cast to int from the format's rate; 0 when no format is set, as in a default instance.
	 */
	public final int getPlaybackSampleRate() {
		return playbackFormat != null ? (int)playbackFormat.getSampleRate() : 0;
	}

	public final int getPlaybackSampleSizeInBits() {
		return playbackFormat != null ? playbackFormat.getSampleSizeInBits() : 0;
	}

	public final int getPlaybackChannels() {
		return playbackFormat != null ? playbackFormat.getChannels() : 0;
	}

	/**
	 * Replacing the format changes the three derived playback getters together; null makes them
	 * all return 0.
	 */
	public final void setPlaybackFormat(AudioFormat playbackFormat) {
		this.playbackFormat = playbackFormat;
	}

	public final int getPlaybackBufferSize() {
		return playbackBufferSize;
	}

	public final void setPlaybackBufferSize(int playbackBufferSize) {
		this.playbackBufferSize = playbackBufferSize;
	}

	public final boolean isConnectCaptureDevice() {
		return connectCaptureDevice;
	}

	public final void setConnectCaptureDevice(boolean connectCaptureDevice) {
		this.connectCaptureDevice = connectCaptureDevice;
	}

	public final AudioFormat getCaptureFormat() {
		return captureFormat;
	}

	/**
	 * Same rules as the playback getters: 0 when no capture format is set.
	 */
	public final int getCaptureSampleRate() {
		return captureFormat != null ? (int)captureFormat.getSampleRate() : 0;
	}

	public final int getCaptureSampleSizeInBits() {
		return captureFormat != null ? captureFormat.getSampleSizeInBits(): 0;
	}

	public final int getCaptureChannels() {
		return captureFormat != null ? captureFormat.getChannels() : 0;
	}

	public final void setCaptureFormat(AudioFormat captureFormat) {
		this.captureFormat = captureFormat;
	}

	public final int getCaptureBufferSize() {
		return captureBufferSize;
	}

	public final void setCaptureBufferSize(int captureBufferSize) {
		this.captureBufferSize = captureBufferSize;
	}

	public final boolean isIncludeInPortScanner() {
		return includeInPortScanner;
	}

	public final void setIncludeInPortScanner(boolean includeInPortScanner) {
		this.includeInPortScanner = includeInPortScanner;
	}

	/**
	 * Enum fields appear through their toString, so unset ones print as null here even though the
	 * *Name getters give empty strings.
	 */
	@Override
	public final String toString() {
		return "PortSettings [autoConnectAudio=" + autoConnectAudio
			+ ", preferredConnectionType=" + preferredConnectionType
			+ ", g4Subsampling: " + g4Subsampling
			+ ", g4SubsamplingAuto: " + g4SubsamplingAuto
			+ ", g3ConnectionSpeed=" + g3ConnectionSpeed
			+ ", g3ColorDepth=" + g3ColorDepth
			+ ", noiseFilter=" + noiseFilter
			+ ", g2ConnectionSpeed=" + g2ConnectionSpeed
			+ ", g2ColorDepth=" + g2ColorDepth
			+ ", g2Smoothing=" + g2Smoothing
			+ ", preferredSmartCardReader=" + preferredSmartCardReader
			+ ", connectPlaybackDevice=" + connectPlaybackDevice
			+ ", playbackFormat=" + playbackFormat
			+ ", playbackBufferSize=" + playbackBufferSize
			+ ", connectCaptureDevice=" + connectCaptureDevice
			+ ", captureFormat=" + captureFormat
			+ ", captureBufferSize=" + captureBufferSize
			+ ", includeInPortScanner=" + includeInPortScanner + "]";
	}
}
