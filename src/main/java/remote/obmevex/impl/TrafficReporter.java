package remote.obmevex.impl;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.IntSupplier;
import java.util.logging.Logger;

import nn.pp.loader.SocketConnection;

/**
 * A device connection that reports the bytes received and sent and the frames decoded in each
 * second (bit 256 of the service dispatcher), and the frames rendered (bit 128 of the screen
 * dispatcher), until it is closed.
 */
public final class TrafficReporter extends SocketConnection {
	private final ServiceDispatcher serviceDispatcher;
	private final ScreenDispatcher screenDispatcher;
	private final IntSupplier decodedFrames;
	private final IntSupplier renderedFrames;
	private Timer timer;

	public TrafficReporter(Logger logger, DispatcherHub hub, IntSupplier decodedFrames, IntSupplier renderedFrames) {
		super(logger);
		this.serviceDispatcher = hub.serviceDispatcher;
		this.screenDispatcher = hub.screenDispatcher;
		this.decodedFrames = decodedFrames;
		this.renderedFrames = renderedFrames;
	}

	@Override
	public final void open(String host, int port, boolean ssl) throws IOException {
		super.open(host, port, ssl);
		this.timer = new Timer("Traffic", true);
		this.timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (getInput() != null) {
					serviceDispatcher.setBytesIn(getInput().consumeCount());
					serviceDispatcher.setBytesOut(getOutput().takeWrittenCount());
					serviceDispatcher.setDecodedFps(decodedFrames.getAsInt());
					screenDispatcher.setRenderedFrameRate(renderedFrames.getAsInt());
				}
			}
		}, 1000, 1000);
	}

	@Override
	public final void close() {
		if (this.timer != null) {
			this.timer.cancel();
		}
		super.close();
	}
}
