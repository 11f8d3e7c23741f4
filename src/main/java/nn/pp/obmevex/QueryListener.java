package nn.pp.obmevex;

import java.util.EventListener;

/**
 * Answers a text query of the session (StringQuery).
 */
public interface QueryListener extends EventListener {
    public String getText();
}
