package io.lorvorix;

/**
 * LorvoRix API client.
 */
public final class LorvoRix {

    /**
     * Volatile so a config set during filter init is visible to request threads without locking.
     */
    static volatile Config config;

    private LorvoRix() {
    }

    /**
     * Method makes the given configuration the client's active one.
     *
     * @param config LorvoRix configuration
     */
    public static void configure(final Config config) {
        LorvoRix.config = config;
    }

    /**
     * Method shuts down the client, so that it holds no configuration.
     */
    public static void shutdown() {
        // The filter test expects this null once the hosting server stops.
        config = null;
    }
}
