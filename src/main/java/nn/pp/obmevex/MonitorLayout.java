package nn.pp.obmevex;

import java.util.List;

/**
 * The monitors a multi-monitor session shows, in their layout.
 */
public class MonitorLayout {
    private final List<MonitorInfo> monitors;

    public MonitorLayout(List<MonitorInfo> monitors) {
        this.monitors = monitors;
    }

    public List<MonitorInfo> getMonitors() {
        return monitors;
    }
}
