package nn.pp.obmevex.api;

/**
 * A session whose viewer component may not exist yet.
 */
public interface ViewerSource {
    public boolean isViewerReady();
}
