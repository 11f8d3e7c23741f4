package nn.pp.obmevex;

import java.util.function.Consumer;

/**
 * Small listeners built from a consumer.
 */
public final class ListenerFactory {
    private ListenerFactory() {
    }

    /**
     * A screen listener that hands each new video settings snapshot to the consumer.
     */
    public static ServerEventListener sessionListener(final Consumer<Session> consumer) {
        return new ServerEventListener() {
            @Override
            public void setConsoleOptions(Session session) {
                consumer.accept(session);
            }
        };
    }
}
