package com.cydavik.kxusgui.viewer;

import com.cydavik.kxusgui.KvmSessionClient;
import com.cydavik.kxusgui.KxUserStationClient;
import com.cydavik.kxusgui.api.ClientRegistry;
import com.cydavik.kxusgui.api.ObjectProxy;
import com.cydavik.kxusgui.api.RpcException;
import com.cydavik.kxusgui.api.RpcFactory;
import com.cydavik.kxusgui.api.ViewStateApi;
import com.cydavik.kxusgui.app.callbacks.AudioConnectAction;
import com.cydavik.kxusgui.app.callbacks.AudioDisconnectAction;
import com.cydavik.kxusgui.app.callbacks.AutoSenseAction;
import com.cydavik.kxusgui.app.callbacks.BooleanToggleAction;
import com.cydavik.kxusgui.app.callbacks.CdRomConnectAction;
import com.cydavik.kxusgui.app.callbacks.CloseWindowAction;
import com.cydavik.kxusgui.app.callbacks.CommandAction;
import com.cydavik.kxusgui.app.callbacks.ControlModeAction;
import com.cydavik.kxusgui.app.callbacks.DisplayAction;
import com.cydavik.kxusgui.app.callbacks.MassStorageDisconnectAction;
import com.cydavik.kxusgui.app.callbacks.MinimizeWindowAction;
import com.cydavik.kxusgui.app.callbacks.MouseModeAction;
import com.cydavik.kxusgui.app.callbacks.MouseSyncAction;
import com.cydavik.kxusgui.app.callbacks.PermissionGatedAudioAction;
import com.cydavik.kxusgui.app.callbacks.PermissionGatedIsoAction;
import com.cydavik.kxusgui.app.callbacks.PowerAction;
import com.cydavik.kxusgui.app.callbacks.ReinsertCardAction;
import com.cydavik.kxusgui.app.callbacks.SessionAction;
import com.cydavik.kxusgui.app.callbacks.SettingsMenuAction;
import com.cydavik.kxusgui.app.callbacks.SmartCardConnectAction;
import com.cydavik.kxusgui.app.callbacks.SmartCardDisconnectAction;
import com.cydavik.kxusgui.app.callbacks.ToggleAction;
import com.cydavik.kxusgui.app.callbacks.UsbDevicesAction;
import com.cydavik.kxusgui.app.callbacks.VideoSettingsAction;
import com.cydavik.kxusgui.app.callbacks.ExternalDeviceAction;
import com.cydavik.kxusgui.app.callbacks.VirtualMediaConnectAction;
import com.cydavik.kxusgui.app.callbacks.VirtualMediaDisconnectAction;
import com.cydavik.kxusgui.app.callbacks.WidgetActionBase;
import com.cydavik.kxusgui.app.layout.HdmiAudioSettings;
import com.cydavik.kxusgui.app.layout.KeyboardLayouts;
import com.cydavik.kxusgui.app.layout.SmartCardReaderSelector;
import com.cydavik.kxusgui.app.layout.UiUtils;
import com.cydavik.kxusgui.connectiondialog.BaseDialog;
import com.cydavik.kxusgui.connectiondialog.MessageDialog;
import com.cydavik.kxusgui.connectiondialog.ReconnectDialog;
import com.cydavik.kxusgui.connectiondialog.TextInputDialog;
import com.cydavik.kxusgui.listeners.ConnectionManager;
import com.cydavik.kxusgui.listeners.NoOpListener;
import com.cydavik.kxusgui.model.ClientState;
import com.cydavik.kxusgui.model.ConnectionInfo;
import com.cydavik.kxusgui.model.MonitorConnectionInfo;
import com.cydavik.kxusgui.model.NameValue;
import com.cydavik.kxusgui.model.PortSettings;
import com.cydavik.kxusgui.usb.VmConfig;
import com.cydavik.kxusgui.util.StringUtils;
import com.cydavik.kxusgui.window.WindowState;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import nn.pp.audiocore.AudioFormat;
import nn.pp.audiocore.AudioListener;
import nn.pp.audiocore.AudioListenerAdapter;
import nn.pp.audiocore.AudioSession;
import nn.pp.obmevex.BufferedRenderer;
import nn.pp.obmevex.ConnectionListener;
import nn.pp.obmevex.ConsoleException;
import nn.pp.obmevex.DeviceController;
import nn.pp.obmevex.DeviceController.Subsampling;
import nn.pp.obmevex.DeviceController.Desktop;
import nn.pp.obmevex.DeviceController.Encoding;
import nn.pp.obmevex.DeviceController.Mode;
import nn.pp.obmevex.DeviceController.PixelFormat;
import nn.pp.obmevex.EventSink;
import nn.pp.obmevex.InputListener;
import nn.pp.obmevex.ListenerSet;
import nn.pp.obmevex.IsoMount;
import nn.pp.obmevex.PortInfo;
import nn.pp.obmevex.ServerEventListener;
import nn.pp.obmevex.Settings;
import nn.pp.obmevex.ViewerListener;
import nn.pp.obmevex.api.ViewerSource;
import nn.pp.obmevex.permission.InputPermission;
import nn.pp.text.ErrorInfo;
import nn.pp.text.Listener2;
import nn.pp.text.Localization;
import nn.pp.text.Platform;
import nn.pp.vmcore.VMCore;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Window of one KVM (or VNC) session: shows the remote screen of one port (one monitor of the
 * target) with the session tool bar, holds the session with its audio, virtual media and smart
 * card redirection, and is the window a D-Bus peer controls (ViewStateApi).
 */
public class KvmSessionWindow extends WindowBase implements ViewStateApi {

	/**
	 * Whether smart card redirection can run on this client.
	 */
	public enum SmartCardService {
		OK, UNSUPPORTED_JRE, NO_SUPPORTED_SMARTCARD_IMPL, UNSUPPORTED_OS, UNKNOWN_ERROR
	}

	/** Wait before an automatic reconnect, as the reconnect dialog counts it down. */
	private static final int RECONNECT_DELAY = 30000;

	private final KvmSessionClient client;
	private WindowState state;
	private PortInfo port;
	private PortSettings portSettings;

	private final DeviceController controller;
	private final HotkeyManager hotkeys;
	private final VmConfig virtualMediaState;
	private final AudioSession audioCore;
	private final Map<Integer, VMCore> vmCores = new HashMap<>();
	private BufferedRenderer isoMount;
	private ConnectionManager smartCardManager;
	private SmartCardService smartCardService;

	private AwtHostComposite viewer;
	private ViewerToolBar viewerToolBar;
	private boolean viewerInitialized;
	private Cursor blankCursor;

	private ObjectProxy<ViewStateApi> viewStateProxy;

	private boolean sessionActive;
	private int connectAttempt;
	private int reconnectAttempt;
	private boolean reconnectPending;
	private boolean autoConnectPending;
	private boolean usLayout = true;
	private Date connectedSince;
	private boolean audioConnecting;
	private boolean smartCardShuttingDown;
	private boolean closing;

	// actions
	private SettingsMenuAction settingsAction;
	private ControlModeAction keyboardAction;
	private final List<CommandAction> sendKeysActions = new ArrayList<>();
	private CommandAction sendCtrlAltDel;
	private ControlModeAction mouseAction;
	private MouseSyncAction syncMouseAction;
	private ToggleAction singleCursorModeAction;
	private MouseModeAction absoluteMouseAction;
	private MouseModeAction automaticMouseAction;
	private MouseModeAction standardMouseAction;
	private VideoSettingsAction videoSettingsAction;
	private UsbDevicesAction usbDevicesAction;
	private DisplayAction powerAction;
	private PowerAction powerOnAction;
	private PowerAction powerOffAction;
	private PowerAction powerCycleAction;
	private ExternalDeviceAction externalDeviceAction;
	private DisplayAction viewAction;
	private SessionAction fitToTargetAction;
	private ToggleAction retainWindowSizeAction;
	private ToggleAction scaleVideoAction;
	private ToggleAction windowDecorationsAction;
	private BooleanToggleAction fullScreenAction;
	private ToggleAction hideMouseCursorAction;
	private SessionAction switchAction;
	private AutoSenseAction autoSenseVideoAction;
	private MinimizeWindowAction minimizeAction;
	private CloseWindowAction closeAction;
	private AudioConnectAction connectAudioAction;
	private VirtualMediaConnectAction connectMassStorageAction;
	private CdRomConnectAction connectCdromAction;
	private SmartCardConnectAction connectSmartCardAction;
	private VirtualMediaDisconnectAction disconnectCdromAction;
	private MassStorageDisconnectAction disconnectMassStorageAction;
	private AudioDisconnectAction disconnectAudioAction;
	private SmartCardDisconnectAction disconnectSmartCardAction;
	private ReinsertCardAction reinsertCardAction;

	/**
	 * Events and errors of the device.
	 */
	private final Listener2 eventListener = new Listener2() {
		@Override
		public void onEvent(ErrorInfo errorInfo) {
			onDeviceEvent(errorInfo);
		}

		@Override
		public void onMessage(String message) {
			logger.log(Level.FINE, message);
		}
	};

	/**
	 * The end of the connection (the protocol's read loop broke).
	 */
	private final InputListener inputListener = new InputListener() {
		@Override
		public void onError(Exception e) {
			if (sessionActive) {
				endSession(Localization.translate("Disconnected"), UiUtils.getErrorMessage(e), UiUtils.isRetryableError(e));
			}
		}
	};

	/**
	 * Virtual media state: the ISO mounts, the USB slot configuration and the USB profiles.
	 */
	private final ConnectionListener mediaListener = new ConnectionListener() {
		@Override
		public void setIsoMounts(List<? extends IsoMount> mounts) {
			isoMount = null;
			for (IsoMount mount : mounts) {
				if (isoMount == null || mount.getState() != 0) {
					isoMount = mount instanceof BufferedRenderer ? (BufferedRenderer) mount : new BufferedRenderer(mount);
				}
			}
			showIsoMount();
			refreshSession();
		}

		@Override
		public void setIsoMount(IsoMount mount) {
			if (isoMount == null || isoMount.getSlot() == mount.getSlot() || mount.getState() != 0) {
				isoMount = mount instanceof BufferedRenderer ? (BufferedRenderer) mount : new BufferedRenderer(mount);
			}
			showIsoMount();
			refreshSession();
		}

		@Override
		public void setUsbSlots(EventSink slots) {
			virtualMediaState.applyConfig(slots);
			refreshSession();
			// The devices to connect at start need the slot configuration.
			if (autoConnectPending && sessionActive) {
				autoConnectPending = false;
				display.asyncExec(() -> connectDevicesAtStart());
			}
		}

		@Override
		public void setUsbProfiles(Settings profiles) {
			refreshSession();
		}
	};

	/**
	 * Resolution changes of the target.
	 */
	private final ServerEventListener screenListener = new ServerEventListener() {
		@Override
		public void setDimension(Dimension size) {
			if (shell == null || shell.isDisposed()) {
				return;
			}
			if (!state.isRetainSize() && !state.isScaleImage()) {
				adjustWindowSize();
			} else {
				layoutContent();
			}
		}
	};

	/**
	 * Hotkeys pressed in the viewer, reported by the index they were registered with.
	 */
	private final ListenerSet hotkeyListener = new ListenerSet() {
		@Override
		public void hotkeyPressed(int hotkeyIndex) {
			hotkeys.onHotkey(hotkeyIndex);
		}
	};

	/**
	 * Creates the window of one port; runSession (or startSession) shows it.
	 */
	public KvmSessionWindow(Display display, KvmSessionClient client, WindowState state, Logger logger) {
		super(display, logger);
		this.client = client;
		this.state = state;
		this.controller = AwtHostComposite.EventHandler.createSession(logger);
		this.virtualMediaState = new VmConfig(this);
		this.audioCore = new AudioSession(logger);
		this.hotkeys = new HotkeyManager(this);

		// The audio slot is free again once the audio session ends, whoever ended it.
		audioCore.addAudioListener(new AudioListenerAdapter() {
			@Override
			public void onFinished(boolean success) {
				display.asyncExec(() -> virtualMediaState.removeSlot(VmConfig.ConfigFlag.AUDIO));
			}

			@Override
			public void onFailed(Exception e) {
				display.asyncExec(() -> virtualMediaState.removeSlot(VmConfig.ConfigFlag.AUDIO));
			}
		});

		initSmartCard();
		createActions();

		controller.addTextListener(eventListener);
		controller.addInputListener(inputListener, 1);
		controller.addConnectionListener(mediaListener, 6);
		controller.addServerEventListener(screenListener, 16);
		controller.addListenerSet(hotkeyListener);
	}

	@Override
	protected String[] getImagePaths() {
		return new String[] { "kvm_client_16.png", "kvm_client_32.png", "kvm_client_48.png" };
	}

	// ---------------------------------------------------------------------------------------------
	// lifecycle

	/**
	 * Builds the window if needed, shows it and connects to the port of the window state.
	 */
	public void runSession() {
		if (shell == null || shell.isDisposed()) {
			createShell();
		}
		if (!shell.isVisible()) {
			openShell();
		}
		attachToRpc();
		connect();
	}

	/**
	 * Prepares a window without a target (spare client); it stays hidden until a target arrives
	 * (retarget, then runSession).
	 */
	public void startSession() {
		if (shell == null || shell.isDisposed()) {
			createShell();
		}
	}

	/**
	 * Replaces the target: the running session and its devices are disconnected, the window
	 * takes the new state (full screen and decorations as the shell shows them now are compared
	 * with it: the spare client hands over the state the window holds). The caller then calls
	 * runSession.
	 */
	public void retarget(WindowState newState) {
		disconnectSession();
		boolean restyle = shell != null && !shell.isDisposed() && (newState.isFullScreen() != shell.getFullScreen()
				|| (newState.isWindowDecorations() && !newState.isFullScreen()) != ((shell.getStyle() & SWT.TITLE) != 0));
		this.state = newState;
		this.port = null;
		this.portSettings = null;
		if (restyle) {
			rebuildShell();
		} else if (shell != null && !shell.isDisposed()) {
			applyTitle();
			applyPlacement();
			refreshChildren();
		}
	}

	/**
	 * Called when this is the last window of the client: the multi-monitor single cursor mode
	 * ends.
	 */
	public void resetDisplaySettings() {
		state.setSingleCursorMode(false);
		applyCursor();
		refreshChildren();
	}

	/**
	 * True for the window of the target's primary monitor.
	 */
	public boolean isPrimary() {
		return state.isPrimaryMonitor();
	}

	private void createShell() {
		final boolean decorations = state.isWindowDecorations() && !state.isFullScreen();
		shell = new Shell(display, decorations ? SWT.SHELL_TRIM : SWT.NO_TRIM);
		shell.setBackground(display.getSystemColor(SWT.COLOR_BLACK));
		loadImages();
		applyImages();

		viewerToolBar = new ViewerToolBar(this, decorations);
		toolbar = viewerToolBar;
		viewer = new AwtHostComposite(shell, controller);
		viewerInitialized = !(controller instanceof ViewerSource) || ((ViewerSource) controller).isViewerReady();
		applyTitle();

		final Shell thisShell = shell;
		shell.addListener(SWT.Resize, (e) -> {
			if (thisShell == shell) {
				layoutContent();
			}
		});
		shell.addShellListener(UiUtils.shellActivatedListener((e) -> onActivated(true)));
		shell.addShellListener(UiUtils.shellDeactivatedListener((e) -> onActivated(false)));
		shell.addDisposeListener((e) -> {
			// A shell replaced by rebuildShell goes quietly.
			if (e.widget == shell) {
				onClosed();
				fireDispose(e);
			}
		});

		applyPlacement();
		refreshChildren();
	}

	private void openShell() {
		shell.open();
		layoutContent();
		if (state.isMinimized()) {
			shell.setMinimized(true);
		}
		viewer.focusComponent();
	}

	/**
	 * Builds the shell anew (its style changes with full screen and decorations); the session
	 * goes on.
	 */
	private void rebuildShell() {
		final Shell old = shell;
		final boolean visible = old != null && !old.isDisposed() && old.isVisible();
		final Rectangle bounds = visible && !old.getFullScreen() ? old.getBounds() : null;
		createShell();
		if (bounds != null && !state.isFullScreen()) {
			shell.setBounds(bounds);
		}
		if (visible) {
			openShell();
		}
		if (old != null && !old.isDisposed()) {
			old.dispose();
		}
		if (viewerInitialized) {
			applyViewState();
		}
		// The viewer moved into the new shell and shows nothing until the device sends the
		// whole screen again.
		if (sessionActive) {
			controller.sendRefresh();
		}
		refreshChildren();
	}

	private void applyTitle() {
		String title = state.getPortName();
		if (StringUtils.isEmpty(title)) {
			title = isVnc() ? state.getHost() + ":" + state.getPort() : state.getTargetPortId();
		}
		if (title == null) {
			title = Localization.translate("KVM Client");
		}
		shell.setText(title);
		viewerToolBar.setTitle(title);
	}

	/**
	 * Places the window as the state asks: full screen, or its size and location (absolute or
	 * anchored to a monitor edge), else fitted to the target; a shown window that retains its
	 * size keeps it.
	 */
	private void applyPlacement() {
		if (state.isFullScreen()) {
			// The bounds also cover the monitor where no window manager honours full screen.
			shell.setBounds(shell.getMonitor().getBounds());
			shell.setFullScreen(true);
			return;
		}
		if (state.getSize() != null) {
			setSize(state.getSize().width, state.getSize().height);
		} else if (!state.isRetainSize() || !shell.isVisible()) {
			adjustWindowSize();
		}
		if (state.getLocation() != null) {
			setLocation(state.getLocation().x, state.getLocation().y);
		} else if (state.getRelativeLocation() != null) {
			anchorTo(state.getRelativeLocation());
		}
		shell.setMaximized(state.isMaximized());
	}

	/**
	 * Tool bar at the top, the viewer below it.
	 */
	private void layoutContent() {
		if (shell == null || shell.isDisposed()) {
			return;
		}
		Rectangle area = shell.getClientArea();
		if (viewerToolBar.toolBar.getVisible()) {
			viewerToolBar.setWidth(area.width);
			viewerToolBar.toolBar.setLocation(area.x, area.y);
		}
		viewer.setBounds(getContentArea());
		applyViewState();
	}

	/**
	 * Input and scaling of the viewer: with scaling on, the remote screen fits the content area.
	 */
	private void applyViewState() {
		if (shell == null || shell.isDisposed()) {
			return;
		}
		Dimension content = getContentSize();
		double zoom = UiUtils.getDeviceZoom();
		viewer.applyState(isInputAllowed(),
				state.isScaleImage() ? new Dimension((int) (content.width * zoom), (int) (content.height * zoom)) : null);
		if (state.isScaleImage()) {
			viewer.resizeComponent(content);
		}
	}

	private boolean isInputAllowed() {
		return isVnc() || UiUtils.allowsPermission(getPort().getInputPermission(), InputPermission.CONTROL);
	}

	/**
	 * The local cursor is hidden over the viewer when asked for, and in single cursor mode (only
	 * the target's cursor shows).
	 */
	private void applyCursor() {
		if (state.isHideCursor() || state.isSingleCursorMode()) {
			if (blankCursor == null) {
				blankCursor = Toolkit.getDefaultToolkit().createCustomCursor(
						new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), new java.awt.Point(0, 0), "blank");
			}
			controller.setCursorShape(blankCursor);
		} else {
			controller.setCursorShape(null);
		}
	}

	/**
	 * Registers the window with the D-Bus side: it becomes the KvmClient object of its monitor,
	 * unless another payload (the spare client's) is attached there.
	 */
	private void attachToRpc() {
		if (viewStateProxy != null) {
			return;
		}
		final RpcFactory rpc = RpcFactory.getInstance();
		final ObjectProxy<ViewStateApi> proxy = rpc.getViewStateProxy(state.getMonitorIndex());
		if (proxy == null) {
			return;
		}
		try {
			if (proxy.isAttached()) {
				// The spare client's export at this monitor: its calls now reach this window, which
				// reports focus and close like any other.
				proxy.replacePayload(this);
				viewStateProxy = proxy;
				return;
			}
			proxy.attach(this);
			viewStateProxy = proxy;
			rpc.getClientRegistry().register("com.cydavik.kxus.kvm_client.id_" + KxUserStationClient.getUniqueClientId(),
					"/com/cydavik/kxus/KvmClient/" + state.getMonitorIndex());
			ClientRegistry.setPrimaryFlag(KxUserStationClient.getUniqueClientId(), state.getMonitorIndex(), isPrimary());
		} catch (RpcException e) {
			logger.log(Level.SEVERE, "Could not export KVM Client service", e);
		}
	}

	private void onActivated(boolean active) {
		if (viewStateProxy == null) {
			return;
		}
		try {
			if (active) {
				RpcFactory.getInstance().getClientRegistry().reportFocus();
			}
			ClientRegistry.setCurrentFlag(KxUserStationClient.getUniqueClientId(), state.getMonitorIndex(), active);
		} catch (RpcException e) {
			logger.log(Level.WARNING, "Could not send the focus state to the KVM Client Registry", e);
		}
	}

	/**
	 * The window is gone: the session and its devices end, and the D-Bus side hears of it.
	 */
	private void onClosed() {
		connectAttempt++;
		reconnectPending = false;
		closing = true;
		disconnectSession();
		controller.removeTextListener(eventListener);
		controller.removeInputListener(inputListener);
		controller.removeConnectionListener(mediaListener);
		controller.removeServerEventListener(screenListener);
		controller.removeListenerSet(hotkeyListener);
		controller.dispose();
		disposeImages();
		if (viewStateProxy != null) {
			try {
				RpcFactory.getInstance().getClientRegistry().reportClose();
				viewStateProxy.replacePayload(this);
			} catch (RpcException e) {
				logger.log(Level.WARNING, "Could not send onclose to KVM Client Registry", e);
			}
			viewStateProxy = null;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// the session

	/**
	 * Connects to the port of the window state on a worker thread; the result comes back to the
	 * UI thread.
	 */
	private void connect() {
		final int attempt = ++connectAttempt;
		final WindowState target = state;
		reconnectPending = false;
		sessionActive = false;
		controller.disconnect();
		refreshChildren();
		Thread thread = new Thread(() -> {
			Exception failure = null;
			try {
				connectController(target);
			} catch (Exception e) {
				failure = e;
			}
			final Exception result = failure;
			if (!display.isDisposed()) {
				display.asyncExec(() -> onConnected(attempt, result));
			}
		}, "KVM session connect");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Logs in by the first credential the state has: session id, RDM session id, then user name
	 * and password; a VNC server takes its password alone.
	 */
	private void connectController(ConnectionInfo target) throws Exception {
		logger.log(Level.INFO, "Connecting to " + target.getHost() + ", port " + target.getTargetPortId() + " ...");
		if (target.getConnectionType() == ConnectionInfo.ConnectionType.VNC) {
			controller.connectVnc(target.getHost(), target.getPort(), target.getPassword());
		} else if (!StringUtils.isEmpty(target.getSessionId())) {
			controller.connectWithSessionId(target.getHost(), target.getPort(), target.isSsl(),
					target.getTargetPortId(), target.getSessionId());
		} else if (!StringUtils.isEmpty(target.getRdmSessionId())) {
			controller.connectWithRdmSession(target.getHost(), target.getPort(), target.isSsl(),
					target.getTargetPortId(), target.getRdmSessionId(),
					target.getProxyConnectionIdForVideo(), target.getProxyUseSslText());
		} else if (!StringUtils.isEmpty(target.getUsername()) && !StringUtils.isEmpty(target.getPassword())) {
			controller.connectWithCredentials(target.getHost(), target.getPort(), target.isSsl(),
					target.getTargetPortId(), target.getUsername(), target.getPassword());
		} else {
			throw new IllegalArgumentException(Localization.translate("No authentication information available"));
		}
	}

	private void onConnected(int attempt, Exception failure) {
		if (attempt != connectAttempt || shell == null || shell.isDisposed()) {
			return;
		}
		if (failure != null) {
			logger.log(Level.SEVERE, "Could not connect to " + state.getHost(), failure);
			controller.disconnect();
			if (!UiUtils.isRetryableError(failure)) {
				// A refused login (or a device this client cannot work with) is shown, and the
				// window goes: trying again cannot help.
				int code = failure instanceof ConsoleException ? ((ConsoleException) failure).getErrorCode() : 0;
				if (code != 0 && code != -1) {
					UiUtils.showNotification(shell, this, new ErrorInfo(1, code, true, failure.getMessage()));
				} else {
					MessageDialog.showError(shell, Localization.translate("Connection failed"), UiUtils.getErrorMessage(failure));
				}
				close();
				return;
			}
			showReconnectDialog(Localization.translate("Connection failed"), UiUtils.getErrorMessage(failure),
					UiUtils.isRetryableError(failure));
			return;
		}
		logger.log(Level.INFO, " ... connected!");
		sessionActive = true;
		connectedSince = new Date();
		autoConnectPending = true;
		if (!viewerInitialized) {
			viewer.initComponent();
			viewerInitialized = true;
			layoutContent();
		}
		applyKeyboardLayout();
		try {
			hotkeys.registerHotkeys();
		} catch (RuntimeException e) {
			logger.log(Level.WARNING, "Could not register the hotkeys", e);
		}
		applyCursor();
		applyViewState();
		try {
			// The device's video settings, which the video settings dialog reads.
			controller.requestSettings();
		} catch (IOException e) {
			logger.log(Level.WARNING, "Could not request the video settings", e);
		}
		// These two read the device's features when built, which the device sends at login.
		connectAudioAction = new AudioConnectAction(this);
		connectSmartCardAction = new SmartCardConnectAction(this);
		addChild(connectAudioAction);
		addChild(connectSmartCardAction);
		refreshChildren();
		viewer.focusComponent();
		if (viewStateProxy != null) {
			try {
				RpcFactory.getInstance().getClientRegistry().setRuntimeFlags(!isVnc(),
						state.isHideCursor() || state.isSingleCursorMode(), false, false,
						getPort().supportsVirtualMedia() && isTopLeftMonitor());
			} catch (RpcException e) {
				logger.log(Level.WARNING, "Could not send the runtime flags to the KVM Client Registry", e);
			}
		}
	}

	/**
	 * The keyboard layout of this desktop goes to the viewer; key commands need to know whether
	 * it is the US layout.
	 */
	private void applyKeyboardLayout() {
		Locale layout = KeyboardLayouts.detectLayout(logger);
		if (layout != null) {
			controller.applyLocale(layout);
		}
		usLayout = layout == null || Locale.US.equals(layout);
	}

	/**
	 * Event or error of the device: what the session can go on with is shown, the rest ends the
	 * session.
	 */
	private void onDeviceEvent(ErrorInfo errorInfo) {
		if (shell == null || shell.isDisposed()) {
			return;
		}
		if (UiUtils.isIgnorableError(errorInfo)) {
			UiUtils.showNotification(shell, this, errorInfo);
		} else {
			endSession(UiUtils.getNotificationTitle(errorInfo), UiUtils.getErrorMessageForSession(this, errorInfo),
					errorInfo.isConnectionLost());
		}
	}

	private void endSession(String title, String message, boolean reconnect) {
		if (shell == null || shell.isDisposed()) {
			return;
		}
		disconnectSession();
		showReconnectDialog(title, message, reconnect);
	}

	/**
	 * Shows the error; while reconnecting, the session connects again when the countdown ends,
	 * unless the user cancels the reconnect or quits.
	 */
	private void showReconnectDialog(String title, String message, boolean reconnect) {
		final int attempt = ++reconnectAttempt;
		reconnectPending = reconnect;
		ReconnectDialog.show(shell, title, message, reconnect, RECONNECT_DELAY, (result) -> {
			if (result == ReconnectDialog.quitButtonId) {
				reconnectPending = false;
				display.asyncExec(() -> close());
			} else if (result == ReconnectDialog.cancelReconnectButtonId) {
				reconnectPending = false;
			}
		});
		if (reconnect) {
			display.timerExec(RECONNECT_DELAY, () -> {
				if (attempt == reconnectAttempt && reconnectPending && shell != null && !shell.isDisposed()) {
					BaseDialog.closeDialogsOf(shell);
					connect();
				}
			});
		}
	}

	/**
	 * Ends the session and the devices redirected through it.
	 */
	private void disconnectSession() {
		sessionActive = false;
		autoConnectPending = false;
		connectedSince = null;
		audioCore.disconnect(false);
		for (VMCore core : vmCores.values()) {
			core.disconnect(false);
		}
		if (smartCardManager != null) {
			smartCardShuttingDown = true;
			smartCardManager.disconnect();
		}
		controller.disconnect();
		if (!closing && shell != null && !shell.isDisposed()) {
			refreshChildren();
		}
	}

	/**
	 * Connects what the port settings ask for at start (audio), and selects the preferred smart
	 * card reader.
	 */
	private void connectDevicesAtStart() {
		if (!sessionActive || shell == null || shell.isDisposed() || !isTopLeftMonitor()) {
			return;
		}
		final PortSettings settings = getPortSettings();
		if ((settings.getAutoConnectAudio() || settings.getAutoConnectVideo()) && controller.hasFeature("audio")) {
			final String name = getPort().getPortName();
			// One-shot: it removes itself on finish or failure, then reports through
			// handleAudioFailure.
			final AudioListener listener = new AudioListenerAdapter() {
				@Override
				public final void onFinished(boolean success) {
					audioCore.removeAudioListener(this);
					// After finishing, whatever success is, the report runs on the UI thread
					// after 1000 ms. onFailed reports at once.
					display.asyncExec(() -> display.timerExec(1000, () -> handleAudioFailure(name)));
				}

				@Override
				public final void onFailed(Exception e) {
					audioCore.removeAudioListener(this);
					display.asyncExec(() -> handleAudioFailure(name));
				}
			};
			audioCore.addAudioListener(listener);
			if (!new HdmiAudioSettings(this).configure(settings.getAutoConnectAudio(), settings.getAutoConnectVideo())) {
				audioCore.removeAudioListener(listener);
			}
		}
		// the audio's search runs the event loop, where the window may have been closed
		if (smartCardManager != null && !shell.isDisposed() && !StringUtils.isEmpty(settings.getPreferredSmartCardReader())) {
			new SmartCardReaderSelector(this).selectPreferredReader(settings.getPreferredSmartCardReader());
		}
	}

	/**
	 * Reports an audio session that ended while the port settings still want audio; nothing is
	 * reported when audio is up (again) or was ended on purpose.
	 */
	private void handleAudioFailure(String name) {
		if (shell == null || shell.isDisposed()) {
			return;
		}
		ViewerListener.ViewerState playback = controller.getPlaybackState();
		ViewerListener.ViewerState capture = controller.getCaptureState();
		if ((playback != null && playback.isConnected()) || (capture != null && capture.isConnected())
				|| virtualMediaState.findSlot(VmConfig.ConfigFlag.AUDIO) != null) {
			return;
		}
		PortSettings settings = getPortSettings();
		if (audioConnecting || !sessionActive || !(settings.isConnectPlaybackDevice() || settings.isConnectCaptureDevice())) {
			return;
		}
		MessageDialog.showWarning(shell, Localization.translate("Audio Device"), MessageFormat.format(
				Localization.translate("The audio connection to the target on Port {0} has been closed."), name));
	}

	private void initSmartCard() {
		if (!Platform.isDesktop()) {
			smartCardService = SmartCardService.UNSUPPORTED_OS;
			return;
		}
		try {
			Class.forName("javax.smartcardio.TerminalFactory");
		} catch (ClassNotFoundException | LinkageError e) {
			smartCardService = SmartCardService.NO_SUPPORTED_SMARTCARD_IMPL;
			return;
		}
		try {
			smartCardManager = ConnectionManager.create(logger);
			smartCardService = SmartCardService.OK;
		} catch (RuntimeException | LinkageError e) {
			logger.log(Level.WARNING, "Smart card redirection is not available", e);
			smartCardService = SmartCardService.UNKNOWN_ERROR;
			return;
		}
		NoOpListener listener = new NoOpListener() {
			@Override
			public void onError(String message) {
				display.asyncExec(() -> {
					if (!smartCardShuttingDown && shell != null && !shell.isDisposed()) {
						MessageDialog.showError(shell, Localization.translate("SmartCard Reader"), message);
					}
				});
			}

			@Override
			public void onClosed(String reason) {
				display.asyncExec(() -> onSmartCardEnded());
			}

			@Override
			public void onTerminated(Exception e) {
				display.asyncExec(() -> onSmartCardEnded());
			}
		};
		smartCardManager.addStatusListener(listener);
		smartCardManager.addErrorListener(listener);
		// the reader's channel trusts the device as this session does
		smartCardManager.setSocketFactory(controller.getSessionSocketFactory(), true);
	}

	private void onSmartCardEnded() {
		smartCardShuttingDown = false;
		virtualMediaState.removeSlot(VmConfig.ConfigFlag.SMART_CARD);
	}

	/**
	 * The device's own mounted ISO image takes the free CD-ROM slot, where its disconnect looks
	 * for it, and leaves it once unmounted.
	 */
	private void showIsoMount() {
		int slot = virtualMediaState.getPrimaryIndex();
		if (isoMount == null || isoMount.getState() == 0) {
			virtualMediaState.removeSlot(VmConfig.ConfigFlag.ISO_IMAGE);
		} else if (slot >= 0 && virtualMediaState.getSlot(slot) == null) {
			virtualMediaState.setSlot(slot, isoMount.getLabel() + " " + isoMount.getPath(), VmConfig.ConfigFlag.ISO_IMAGE, 0);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// actions

	private void createActions() {
		settingsAction = new SettingsMenuAction(this);
		keyboardAction = new ControlModeAction(this);

		sendCtrlAltDel = new PermissionGatedIsoAction(this, Localization.translate("Ctrl+Alt+Del"));
		sendKeysActions.add(sendCtrlAltDel);
		sendKeysActions.add(new PermissionGatedAudioAction(this, Localization.translate("Left Alt+Tab")));
		try {
			List<NameValue> macros = RpcFactory.getInstance().getConfig().getKeyboardMacros();
			if (macros != null) {
				for (NameValue macro : macros) {
					sendKeysActions.add(new CommandAction(this, macro.getName(), macro.getValue()));
				}
			}
		} catch (RpcException e) {
			logger.log(Level.WARNING, "Could not read the keyboard macros", e);
		}

		mouseAction = new ControlModeAction(this);
		syncMouseAction = new MouseSyncAction(this);
		singleCursorModeAction = new ToggleAction(this) {
			@Override
			public void refresh() {
				setEnabled(isSessionActive());
			}

			@Override
			protected boolean applyToggle(boolean value) {
				setSingleCursorMode(value);
				return true;
			}
		};
		absoluteMouseAction = new MouseModeAction(this, MouseModeAction.ABSOLUTE);
		automaticMouseAction = new MouseModeAction(this, MouseModeAction.AUTOMATIC);
		standardMouseAction = new MouseModeAction(this, MouseModeAction.STANDARD);

		videoSettingsAction = new VideoSettingsAction(this);
		usbDevicesAction = new UsbDevicesAction(this);

		powerOnAction = new PowerAction(this, PowerAction.POWER_ON);
		powerOffAction = new PowerAction(this, PowerAction.POWER_OFF);
		powerCycleAction = new PowerAction(this, PowerAction.POWER_CYCLE);
		powerAction = new DisplayAction(this) {
			@Override
			public void refresh() {
				setEnabled(powerOnAction.isEnabled());
			}
		};

		externalDeviceAction = new ExternalDeviceAction(this);

		viewAction = new DisplayAction(this) {
		};
		fitToTargetAction = new SessionAction(this) {
			@Override
			public void refresh() {
				setEnabled(!state.isFullScreen());
			}

			@Override
			protected void perform() {
				adjustWindowSize();
			}
		};
		retainWindowSizeAction = new ToggleAction(this) {
			@Override
			protected boolean applyToggle(boolean value) {
				setRetainSize(value);
				return true;
			}
		};
		scaleVideoAction = new ToggleAction(this) {
			@Override
			protected boolean applyToggle(boolean value) {
				setScaleVideo(0, value);
				return true;
			}
		};
		windowDecorationsAction = new ToggleAction(this) {
			@Override
			public void refresh() {
				setEnabled(!state.isFullScreen());
			}

			@Override
			protected boolean applyToggle(boolean value) {
				setWindowDecorations(value);
				return true;
			}
		};
		fullScreenAction = new BooleanToggleAction(this);
		hideMouseCursorAction = new ToggleAction(this) {
			@Override
			protected boolean applyToggle(boolean value) {
				setHideCursor(value);
				return true;
			}
		};
		switchAction = new SessionAction(this) {
			@Override
			protected void perform() {
				String portId = TextInputDialog.showTextInput(shell, Localization.translate("Switch to target"),
						Localization.translate("Switch to another port of the device."),
						Localization.translate("Port ID"), false);
				if (!StringUtils.isEmpty(portId)) {
					ConnectionInfo target = new ConnectionInfo(state);
					target.setTargetPortId(portId);
					target.setPortName(null);
					switchToTarget(target);
				}
			}
		};
		autoSenseVideoAction = new AutoSenseAction(this);
		minimizeAction = new MinimizeWindowAction(this);
		closeAction = new CloseWindowAction(this);

		connectAudioAction = new AudioConnectAction(this);
		connectMassStorageAction = new VirtualMediaConnectAction(this);
		connectCdromAction = new CdRomConnectAction(this);
		connectSmartCardAction = new SmartCardConnectAction(this);
		disconnectCdromAction = new VirtualMediaDisconnectAction(this);
		disconnectMassStorageAction = new MassStorageDisconnectAction(this);
		disconnectAudioAction = new AudioDisconnectAction(this);
		disconnectSmartCardAction = new SmartCardDisconnectAction(this);
		reinsertCardAction = new ReinsertCardAction(this);

		addChildren(new WidgetActionBase[] { settingsAction, keyboardAction, mouseAction, syncMouseAction,
				singleCursorModeAction, absoluteMouseAction, automaticMouseAction, standardMouseAction,
				videoSettingsAction, usbDevicesAction, powerOnAction, powerOffAction, powerCycleAction, powerAction,
				externalDeviceAction, viewAction, fitToTargetAction, retainWindowSizeAction, scaleVideoAction,
				windowDecorationsAction, fullScreenAction, hideMouseCursorAction, switchAction, autoSenseVideoAction,
				minimizeAction, closeAction, connectAudioAction, connectMassStorageAction, connectCdromAction,
				connectSmartCardAction, disconnectCdromAction, disconnectMassStorageAction, disconnectAudioAction,
				disconnectSmartCardAction, reinsertCardAction });
		addChildren(sendKeysActions);
	}

	/**
	 * Also shows the window state on the check items.
	 */
	@Override
	protected void refreshChildren() {
		super.refreshChildren();
		singleCursorModeAction.setSelected(state.isSingleCursorMode());
		retainWindowSizeAction.setSelected(state.isRetainSize());
		scaleVideoAction.setSelected(state.isScaleImage());
		windowDecorationsAction.setSelected(state.isWindowDecorations());
		fullScreenAction.setSelected(state.isFullScreen());
		hideMouseCursorAction.setSelected(state.isHideCursor());
	}

	/**
	 * Shows the tool bar with the current state of its actions.
	 */
	public void showToolbar() {
		if (viewerToolBar != null && shell != null && !shell.isDisposed()) {
			viewerToolBar.setVisible(true);
			layoutContent();
		}
		refreshChildren();
	}

	/**
	 * Refreshes the actions after a change of the devices (e.g. a USB slot); callable from any
	 * thread.
	 */
	public void refreshSession() {
		if (Display.getCurrent() == display) {
			if (shell != null && !shell.isDisposed()) {
				refreshChildren();
			}
		} else if (!display.isDisposed()) {
			display.asyncExec(() -> refreshSession());
		}
	}

	/**
	 * Ends the multi-monitor single cursor mode (hotkey).
	 */
	public void leaveSingleCursorMode() {
		setSingleCursorMode(false);
	}

	public WidgetActionBase getSettingsAction() {
		return settingsAction;
	}

	public WidgetActionBase getKeyboardAction() {
		return keyboardAction;
	}

	public List<CommandAction> getSendKeysActions() {
		return sendKeysActions;
	}

	public CommandAction getSendCtrlAltDel() {
		return sendCtrlAltDel;
	}

	public WidgetActionBase getMouseAction() {
		return mouseAction;
	}

	public WidgetActionBase getSyncMouseAction() {
		return syncMouseAction;
	}

	public WidgetActionBase getSingleCursorModeAction() {
		return singleCursorModeAction;
	}

	public WidgetActionBase getAbsoluteMouseAction() {
		return absoluteMouseAction;
	}

	public WidgetActionBase getAutomaticMouseAction() {
		return automaticMouseAction;
	}

	public WidgetActionBase getStandardMouseAction() {
		return standardMouseAction;
	}

	public WidgetActionBase getVideoSettingsAction() {
		return videoSettingsAction;
	}

	public WidgetActionBase getUsbDevicesAction() {
		return usbDevicesAction;
	}

	public WidgetActionBase getPowerAction() {
		return powerAction;
	}

	public WidgetActionBase getPowerOnAction() {
		return powerOnAction;
	}

	public WidgetActionBase getPowerOffAction() {
		return powerOffAction;
	}

	public WidgetActionBase getPowerCycleAction() {
		return powerCycleAction;
	}

	public WidgetActionBase getExternalDeviceAction() {
		return externalDeviceAction;
	}

	public WidgetActionBase getViewAction() {
		return viewAction;
	}

	public WidgetActionBase getFitToTargetAction() {
		return fitToTargetAction;
	}

	public WidgetActionBase getRetainWindowSizeAction() {
		return retainWindowSizeAction;
	}

	public WidgetActionBase getScaleVideoAction() {
		return scaleVideoAction;
	}

	public WidgetActionBase getWindowDecorationsAction() {
		return windowDecorationsAction;
	}

	public WidgetActionBase getFullScreenAction() {
		return fullScreenAction;
	}

	public WidgetActionBase getHideMouseCursorAction() {
		return hideMouseCursorAction;
	}

	public WidgetActionBase getSwitchAction() {
		return switchAction;
	}

	public WidgetActionBase getAutoSenseVideoAction() {
		return autoSenseVideoAction;
	}

	public WidgetActionBase getMinimizeAction() {
		return minimizeAction;
	}

	public WidgetActionBase getCloseAction() {
		return closeAction;
	}

	public WidgetActionBase getConnectAudioAction() {
		return connectAudioAction;
	}

	public WidgetActionBase getConnectMassStorageAction() {
		return connectMassStorageAction;
	}

	public WidgetActionBase getConnectCdromAction() {
		return connectCdromAction;
	}

	public WidgetActionBase getConnectSmartCardAction() {
		return connectSmartCardAction;
	}

	public WidgetActionBase getDisconnectCdromAction() {
		return disconnectCdromAction;
	}

	public WidgetActionBase getDisconnectMassStorageAction() {
		return disconnectMassStorageAction;
	}

	public WidgetActionBase getDisconnectAudioAction() {
		return disconnectAudioAction;
	}

	public WidgetActionBase getDisconnectSmartCardAction() {
		return disconnectSmartCardAction;
	}

	public WidgetActionBase getReinsertCardAction() {
		return reinsertCardAction;
	}

	// ---------------------------------------------------------------------------------------------
	// session state

	public DeviceController getObmeVex() {
		return controller;
	}

	public DeviceController getDeviceController() {
		return controller;
	}

	public Logger getSessionLogger() {
		return logger;
	}

	public Logger getLogger() {
		return logger;
	}

	public Shell getHostWindow() {
		return shell;
	}

	/**
	 * Connected to the port and logged in.
	 */
	public boolean isSessionActive() {
		return sessionActive;
	}

	public boolean isVnc() {
		return state.getConnectionType() == ConnectionInfo.ConnectionType.VNC;
	}

	/**
	 * Whether the session runs over SSL.
	 */
	public boolean isSsl() {
		return !isVnc() && state.isSsl();
	}

	/**
	 * The device's host name or address, an IPv6 address in brackets.
	 */
	public String getTargetName() {
		return state.getHost() != null ? UiUtils.toBracketedHost(state.getHost()) : "";
	}

	public int getTargetPort() {
		return state.getPort();
	}

	/**
	 * The port of the session with the user's permissions on it.
	 */
	public PortInfo getPort() {
		if (port == null) {
			port = state.toPortInfo();
		}
		return port;
	}

	public Date getConnectedSince() {
		return connectedSince;
	}

	/**
	 * True for the window of the target's top-left monitor, the one that offers the USB devices.
	 */
	public boolean isTopLeftMonitor() {
		return state.isAtOrigin();
	}

	/**
	 * A device of the newest generation (the one with compression settings).
	 */
	public boolean isKx4() {
		return controller.hasCompressionSettings();
	}

	/**
	 * Whether this desktop uses the US keyboard layout, which key commands are built for.
	 */
	public boolean isUsKeyboardLayout() {
		return usLayout;
	}

	/**
	 * The device offers USB profiles.
	 */
	public boolean hasUsbProfiles() {
		Settings settings = controller.getUsbProfiles();
		return settings != null && settings.getProfiles() != null && !settings.getProfiles().isEmpty();
	}

	public AudioSession getAudioCore() {
		return audioCore;
	}

	/**
	 * The virtual media core of a USB slot.
	 */
	public VMCore getVmCore(int slot) {
		return vmCores.computeIfAbsent(slot, (s) -> new VMCore(logger));
	}

	/**
	 * The ISO image mount of the device (the mounted one if any), or null.
	 */
	public BufferedRenderer getIsoMount() {
		return isoMount;
	}

	public VmConfig getVirtualMediaState() {
		return virtualMediaState;
	}

	public ConnectionManager getSmartCardManager() {
		return smartCardManager;
	}

	public SmartCardService getSmartCardService() {
		return smartCardService;
	}

	/**
	 * Set while a smart card reader is disconnected on purpose, so its end is not reported as
	 * an error.
	 */
	public void setSmartCardShuttingDown(boolean smartCardShuttingDown) {
		this.smartCardShuttingDown = smartCardShuttingDown;
	}

	/**
	 * Set while audio is being connected, when the dialog itself reports failures.
	 */
	public void setAudioConnecting(boolean audioConnecting) {
		this.audioConnecting = audioConnecting;
	}

	// ---------------------------------------------------------------------------------------------
	// port settings

	/**
	 * The settings saved for the port (a default set when none can be read).
	 */
	public PortSettings getPortSettings() {
		if (portSettings == null) {
			try {
				portSettings = RpcFactory.getInstance().getConfig().getPortSettings(getPortSettingsId());
			} catch (RpcException | RuntimeException e) {
				logger.log(Level.WARNING, "Could not read the port settings", e);
			}
			if (portSettings == null) {
				portSettings = new PortSettings();
			}
		}
		return portSettings;
	}

	private String getPortSettingsId() {
		String id = state.getTargetPortDatabaseId();
		return id != null ? id : state.getHost() + "_" + state.getPort();
	}

	private void savePortSettings() {
		try {
			RpcFactory.getInstance().getConfig().setPortSettings(getPortSettingsId(), getPortSettings());
		} catch (RpcException | RuntimeException e) {
			logger.log(Level.WARNING, "Could not save the port settings", e);
		}
	}

	public void saveAudioSettings(boolean connectPlayback, AudioFormat playbackFormat, int playbackBufferSize,
			boolean connectCapture, AudioFormat captureFormat, int captureBufferSize, boolean autoConnectPlayback,
			boolean autoConnectCapture) {
		PortSettings settings = getPortSettings();
		settings.setConnectPlaybackDevice(connectPlayback);
		if (playbackFormat != null) {
			settings.setPlaybackFormat(playbackFormat);
		}
		settings.setPlaybackBufferSize(playbackBufferSize);
		settings.setConnectCaptureDevice(connectCapture);
		if (captureFormat != null) {
			settings.setCaptureFormat(captureFormat);
		}
		settings.setCaptureBufferSize(captureBufferSize);
		settings.setAutoConnectAudio(autoConnectPlayback);
		settings.setAutoConnectVideo(autoConnectCapture);
		savePortSettings();
	}

	/**
	 * Saves whether the playback and capture devices are to be connected (its caller clears both
	 * after disconnecting audio).
	 */
	public void saveAudioConnectSettings(boolean connectPlayback, boolean connectCapture) {
		PortSettings settings = getPortSettings();
		settings.setConnectPlaybackDevice(connectPlayback);
		settings.setConnectCaptureDevice(connectCapture);
		savePortSettings();
	}

	/**
	 * Saves the preferred smart card reader; null clears it.
	 */
	public void savePreferredSmartCardReader(String reader) {
		getPortSettings().setPreferredSmartCardReader(reader);
		savePortSettings();
	}

	public void saveMediaSettings(Encoding speed, Desktop colorDepth, Mode smoothing) {
		PortSettings settings = getPortSettings();
		settings.setG2ConnectionSpeed(speed);
		settings.setG2ColorDepth(colorDepth);
		settings.setG2Smoothing(smoothing);
		savePortSettings();
	}

	/**
	 * Applies the settings to the other monitors' sessions of the target.
	 */
	public void broadcastMediaSettings(Encoding speed, Desktop colorDepth, Mode smoothing) {
		for (KvmSessionWindow window : client.windowsExcept(this)) {
			DeviceController other = window.controller;
			try {
				if (speed == null) {
					other.enableAutoBandwidth();
				} else {
					other.setEncoding(speed, false);
					if (colorDepth != null) {
						other.setColorDepth(colorDepth, true);
					}
				}
				if (smoothing != null) {
					other.setSmoothing(smoothing);
				}
			} catch (IOException e) {
				logger.log(Level.SEVERE, "Could not apply the video settings to another monitor", e);
			}
		}
	}

	public void saveCompressionSettings(PixelFormat usage, Subsampling subsampling, boolean automatic, Encoding quality,
			Desktop colorDepth, Integer level) {
		PortSettings settings = getPortSettings();
		settings.setPreferredConnectionType(usage);
		settings.setG4Subsampling(subsampling);
		settings.setG4SubsamplingAuto(automatic);
		settings.setG3ConnectionSpeed(quality);
		settings.setG3ColorDepth(colorDepth);
		savePortSettings();
	}

	/**
	 * Applies the compression settings to the other monitors' sessions of the target.
	 */
	public void broadcastCompressionSettings(PixelFormat usage, Subsampling subsampling, boolean automatic, Encoding quality,
			Desktop colorDepth, Integer level) {
		for (KvmSessionWindow window : client.windowsExcept(this)) {
			applyVideoSettings(window.controller, usage, subsampling, quality, colorDepth, -1);
			if (level != null) {
				window.controller.setCompressionLevel(level);
			}
		}
	}

	public void saveTargetSettings(PixelFormat usage, Subsampling subsampling, Encoding encoding, Desktop depth,
			int noiseFilter) {
		getPortSettings().setG4Subsampling(subsampling);
		saveVideoSettings(usage, encoding, depth, noiseFilter);
	}

	public void broadcastTargetSettings(PixelFormat usage, Subsampling subsampling, Encoding encoding, Desktop depth,
			int noiseFilter) {
		for (KvmSessionWindow window : client.windowsExcept(this)) {
			applyVideoSettings(window.controller, usage, subsampling, encoding, depth, noiseFilter);
		}
	}

	public void saveVideoSettings(PixelFormat usage, Encoding encoding, Desktop depth, int noiseFilter) {
		PortSettings settings = getPortSettings();
		settings.setPreferredConnectionType(usage);
		settings.setG3ConnectionSpeed(encoding);
		settings.setG3ColorDepth(depth);
		settings.setNoiseFilter(noiseFilter);
		savePortSettings();
	}

	public void broadcastVideoSettings(PixelFormat usage, Encoding encoding, Desktop depth, int noiseFilter) {
		for (KvmSessionWindow window : client.windowsExcept(this)) {
			applyVideoSettings(window.controller, usage, null, encoding, depth, noiseFilter);
		}
	}

	/**
	 * Null values and a negative noise filter are left as they are.
	 */
	private void applyVideoSettings(DeviceController other, PixelFormat usage, Subsampling subsampling,
			Encoding encoding, Desktop depth, int noiseFilter) {
		try {
			if (usage != null) {
				other.setUsage(usage);
			}
			if (encoding != null) {
				other.setEncoding(encoding, false);
			}
			if (depth != null) {
				other.setColorDepth(depth, true);
			}
			if (subsampling != null) {
				other.setSubsampling(subsampling, true);
			}
			if (noiseFilter >= 0) {
				other.setNoiseFilter(noiseFilter);
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not apply the video settings to another monitor", e);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// ViewStateApi

	/**
	 * Switches to another target (one monitor).
	 */
	@Override
	public void switchToTarget(ConnectionInfo connectionInfo) {
		setConnections(Collections.singletonList(new MonitorConnectionInfo(connectionInfo)));
	}

	/**
	 * Switches to a target with one window per monitor.
	 */
	@Override
	public void setConnections(List<MonitorConnectionInfo> connections) {
		if (connections == null || connections.size() == 0) {
			throw new IllegalArgumentException(Localization.translate("No ports specified"));
		}
		List<WindowState> states = new ArrayList<>(connections.size());
		for (MonitorConnectionInfo connection : connections) {
			WindowState next = new WindowState(state);
			next.applyConnection(connection);
			states.add(next);
		}
		String message = UiUtils.validateMonitorLayout(states);
		if (message != null) {
			throw new IllegalArgumentException(Localization.translate("Cannot switch to multi-monitor port") + ": " + message);
		}
		client.switchTo(this, states);
	}

	/**
	 * Full screen on or off.
	 */
	@Override
	public void setFullScreen(boolean fullScreen) {
		if (state.isFullScreen() == fullScreen) {
			return;
		}
		state.setFullScreen(fullScreen);
		// The shell's style changes, so it is built anew, after the event that asked for it.
		display.asyncExec(() -> {
			if (shell != null && !shell.isDisposed()) {
				rebuildShell();
			}
		});
	}

	/**
	 * Whether the window is in full screen mode.
	 */
	@Override
	public boolean isFullScreen() {
		return state.isFullScreen();
	}

	/**
	 * Scales the video to the window.
	 */
	@Override
	public void setScaleVideo(int monitorIndex, boolean scale) {
		state.setScaleImage(scale);
		if (shell != null && !shell.isDisposed()) {
			layoutContent();
			if (!scale && !state.isRetainSize()) {
				adjustWindowSize();
			}
			refreshChildren();
		}
	}

	@Override
	public boolean isScaleVideo(int monitorIndex) {
		return state.isScaleImage();
	}

	/**
	 * Window decorations on or off.
	 */
	@Override
	public void setWindowDecorations(boolean decorations) {
		if (state.isWindowDecorations() == decorations) {
			return;
		}
		state.setWindowDecorations(decorations);
		display.asyncExec(() -> {
			if (shell != null && !shell.isDisposed()) {
				rebuildShell();
			}
		});
	}

	@Override
	public boolean isWindowDecorations() {
		return state.isWindowDecorations();
	}

	/**
	 * Single cursor mode on or off, in every window of the target.
	 */
	@Override
	public void setSingleCursorMode(boolean singleCursorMode) {
		List<KvmSessionWindow> all = client.windowsExcept(this);
		all.add(this);
		for (KvmSessionWindow window : all) {
			window.state.setSingleCursorMode(singleCursorMode);
			window.applyCursor();
			if (window.shell != null && !window.shell.isDisposed()) {
				window.refreshChildren();
			}
		}
	}

	@Override
	public boolean isSingleCursorMode() {
		return state.isSingleCursorMode();
	}

	/**
	 * Hides the local mouse cursor over the viewer.
	 */
	@Override
	public void setHideCursor(boolean hideCursor) {
		state.setHideCursor(hideCursor);
		applyCursor();
		if (shell != null && !shell.isDisposed()) {
			refreshChildren();
		}
	}

	@Override
	public boolean isHideCursor() {
		return state.isHideCursor();
	}

	/**
	 * Fits the window to the target's screen (not in full screen or while maximized).
	 */
	@Override
	public void adjustWindowSize() {
		if (shell == null || shell.isDisposed() || state.isFullScreen() || shell.getMaximized()) {
			return;
		}
		Dimension resolution = controller.getResolution();
		double zoom = UiUtils.getDeviceZoom();
		int width = (int) (resolution.width / zoom);
		int height = (int) (resolution.height / zoom) + viewerToolBar.toolBar.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
		Rectangle trim = shell.computeTrim(0, 0, width, height);
		Rectangle available = UiUtils.getMonitorClientArea(shell);
		shell.setSize(Math.min(trim.width, available.width), Math.min(trim.height, available.height));
		layoutContent();
	}

	/**
	 * Retain the window size when the target's resolution changes.
	 */
	@Override
	public void setRetainSize(boolean retainSize) {
		state.setRetainSize(retainSize);
		if (shell != null && !shell.isDisposed()) {
			refreshChildren();
		}
	}

	@Override
	public boolean isRetainSize() {
		return state.isRetainSize();
	}

	/**
	 * The number of monitors of the target.
	 */
	@Override
	public int getNumberOfMonitors() {
		return state.getNumberOfMonitors();
	}

	/**
	 * The connection of this window.
	 */
	@Override
	public ConnectionInfo getConnectionInfo() {
		return state;
	}

	/**
	 * Connected, logged in, paused.
	 */
	@Override
	public ClientState getClientState() {
		return new ClientState(sessionActive, sessionActive, false);
	}
}
