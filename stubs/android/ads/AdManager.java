package ads;

/**
 * Stand-in for the ad SDK's manager that MainActivity holds. The ad SDK cannot be had here; this
 * shows no ads and does nothing, as MainActivity keeps its ad container hidden.
 */
public final class AdManager {
    public final int placement;

    public AdManager(int placement) {
        this.placement = placement;
    }
}
