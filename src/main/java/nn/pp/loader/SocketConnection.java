package nn.pp.loader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * TCP or TLS connection to a device, with counting streams for the protocol handler. A proxy
 * connection id, when set, is sent first, so that the management proxy joins this connection to
 * the device's.
 */
public class SocketConnection {
    protected final Logger logger;
    private SSLSocketFactory factory;
    private boolean configured;
    private Socket socket;
    private String endpoint;
    private CountingDataInputStream input;
    private CountingDataOutputStream output;

    public SocketConnection(Logger logger) {
        this.logger = logger;
    }

    public final boolean isConfigured() {
        return this.configured;
    }

    /**
     * A null factory means the default TLS factory when the certificate is verified, and one that
     * trusts every certificate when it is not.
     */
    public final void configure(SSLSocketFactory factory, boolean verify) {
        if (factory == null) {
            factory = verify ? ListenerRegistry.createTlsSocketFactory() : ListenerRegistry.createTrustAllSocketFactory();
        }
        this.factory = factory;
        this.configured = true;
    }

    public void open(String host, int port, boolean ssl) throws IOException {
        Socket s = new Socket();
        s.setTcpNoDelay(true);
        s.connect(new InetSocketAddress(host, port));
        this.socket = s;
        this.endpoint = host + ":" + port;
        if (ssl) {
            openSsl(host, port);
        } else {
            attachStreams();
        }
        this.logger.log(Level.FINE, "Connected to " + host + ":" + port + (ssl ? " (SSL)" : ""));
    }

    /**
     * Layers TLS over the open connection.
     */
    public final void openSsl(String host, int port) throws IOException {
        if (this.factory == null) {
            configure(null, false);
        }
        SSLSocket ssl = (SSLSocket) this.factory.createSocket(this.socket, host, port, true);
        ssl.startHandshake();
        this.socket = ssl;
        attachStreams();
    }

    private void attachStreams() throws IOException {
        this.input = new CountingDataInputStream(new BufferedInputStream(this.socket.getInputStream()));
        this.output = new CountingDataOutputStream(this.socket.getOutputStream());
    }

    /**
     * The endpoint ("host:port") this connection goes through, or null before it is open; a
     * proxy connection id is sent to it.
     */
    public final String getEndpoint() {
        return this.endpoint;
    }

    /**
     * Sends the proxy connection id (two-byte length and UTF-8 text) for the proxy to join.
     */
    public final void sendProxyConnectionId(String proxyConnectionId) throws IOException {
        this.output.writeUTF(proxyConnectionId);
        this.output.flush();
    }

    public final void setReadTimeout(int millis) throws IOException {
        this.socket.setSoTimeout(millis);
    }

    public final CountingDataInputStream getInput() {
        return this.input;
    }

    public final CountingDataOutputStream getOutput() {
        return this.output;
    }

    public void close() {
        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (IOException e) {
            this.logger.log(Level.FINE, "Closing the connection failed", e);
        }
    }
}
