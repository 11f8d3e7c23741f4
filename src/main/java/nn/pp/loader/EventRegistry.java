/*
 * Fans events and messages out to every registered Listener2 through the current dispatcher.
 */
package nn.pp.loader;

import nn.pp.text.ErrorInfo;

public final class EventRegistry extends ListenerRegistry<nn.pp.text.Listener2> {
    public final void sendEvent(ErrorInfo request) {
        // The task captures request.copy(), taken at send time, not request itself; off the event
        // thread the listeners run later.
        final ErrorInfo info = request.copy();
        dispatch(new ObjectTask() {
            @Override
            public final void run() {
                this.value.onEvent(info);
            }
        });
    }

    public final void sendMessage(String command) {
        final String copy = new String(command);
        dispatch(new ObjectTask() {
            @Override
            public final void run() {
                this.value.onMessage(copy);
            }
        });
    }
}
