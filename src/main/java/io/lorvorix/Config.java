package io.lorvorix;

/**
 * LorvoRix API client configuration.
 */
public final class Config {

    /**
     * Package-private, so code in io.lorvorix, including the tests, reads these fields directly.
     */
    final String accountToken;
    final String spaceName;
    final String environmentName;

    private Config(final Builder builder) {
        this.accountToken = builder.accountToken;
        this.spaceName = builder.spaceName;
        this.environmentName = builder.environmentName;
    }

    /**
     * Method returns a builder for the configuration.
     *
     * @param accountToken account token
     * @param spaceName space name
     * @param environmentName environment name
     * @return Builder
     */
    public static Builder builder(final String accountToken, final String spaceName, final String environmentName) {
        // Values are passed through unchecked, so a null token, space or environment reaches the
        // built Config as null.
        return new Builder(accountToken, spaceName, environmentName);
    }

    /**
     * Builder of the configuration.
     */
    public static final class Builder {

        private final String accountToken;
        private final String spaceName;
        private final String environmentName;

        private Builder(final String accountToken, final String spaceName, final String environmentName) {
            this.accountToken = accountToken;
            this.spaceName = spaceName;
            this.environmentName = environmentName;
        }

        /**
         * Method builds the configuration.
         *
         * @return Config
         */
        public Config build() {
            // Copies the builder's three values into a new Config on each call.
            return new Config(this);
        }
    }
}
