package mellano.core.datapath;

// Marker class without state.
public class CoreDummyDbContext {
}
