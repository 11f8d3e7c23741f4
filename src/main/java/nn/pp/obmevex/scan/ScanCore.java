package nn.pp.obmevex.scan;

import java.awt.image.BufferedImage;
import java.util.logging.Logger;

/**
 * The port scanner's engine; the implementation is loaded by name.
 */
public interface ScanCore {

    /**
     * Connects a session to a port of a device, waits until the port's screen has arrived and
     * returns a copy of it. The session is closed again before this returns.
     *
     * @param logger the session's logger
     * @param host the device's address
     * @param port the device's TCP port
     * @param ssl whether the connection uses SSL
     * @param targetPortId the port instance to switch to
     * @param user the user name, or the session id when password is empty
     * @param password the password, or null/empty to log in with a session id
     * @param timeoutMillis how long to wait for the screen after connecting
     * @return the port's screen
     * @throws ScanException if the connection, the login or the switch fails, the device reports
     *         an error, or no screen arrives in time
     */
    BufferedImage capture(Logger logger, String host, int port, boolean ssl, String targetPortId,
            String user, String password, int timeoutMillis) throws ScanException;
}
