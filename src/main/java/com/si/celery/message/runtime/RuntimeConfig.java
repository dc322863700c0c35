/*
 * A plain value object for a task message's callbacks, errbacks, chains and chord settings, filled
 * through a fluent builder. Each builder setter stores its value. build() passes all four to the
 * package-private constructor, so outside code must start from builder(). The arrays are stored
 * and returned by reference, so a caller that changes an array after building changes the config
 * too.
 */
package com.si.celery.message.runtime;

import java.util.Arrays;

public class RuntimeConfig {
    private String[] callbacks;
    private String[] errbacks;
    private String chains;
    private String chord;

    /**
     * Package-private, so code outside this package can only create instances through
     * builder().build().
     */
    RuntimeConfig(String[] callbacks, String[] errbacks, String chains, String chord) {
        this.callbacks = callbacks;
        this.errbacks = errbacks;
        this.chains = chains;
        this.chord = chord;
    }

    public static RuntimeConfigBuilder builder() {
        return new RuntimeConfigBuilder();
    }

    /**
     * Returns the callbacks
     */
    public String[] getCallbacks() {
        return callbacks;
    }

    /**
     * Returns the errbacks
     */
    public String[] getErrbacks() {
        return errbacks;
    }

    /**
     * Returns the chains
     */
    public String getChains() {
        return chains;
    }

    /**
     * Returns the chord config
     */
    public String getChord() {
        return chord;
    }


    /**
     * Each setter overwrites any earlier value and returns the same builder so calls can be
     * chained. Any field never set stays null in the built config.
     */
    public static class RuntimeConfigBuilder {
        private String[] callbacks;
        private String[] errbacks;
        private String chains;
        private String chord;

        RuntimeConfigBuilder() {
        }

        public RuntimeConfigBuilder callbacks(String[] callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public RuntimeConfigBuilder errbacks(String[] errbacks) {
            this.errbacks = errbacks;
            return this;
        }

        public RuntimeConfigBuilder chains(String chains) {
            this.chains = chains;
            return this;
        }

        public RuntimeConfigBuilder chord(String chord) {
            this.chord = chord;
            return this;
        }

        public RuntimeConfig build() {
            return new RuntimeConfig(callbacks, errbacks, chains, chord);
        }

        /**
         * Arrays.deepToString prints each element and gives "null" for an array that was never
         * set, instead of throwing.
         */
        public String toString() {
            return "RuntimeConfig.RuntimeConfigBuilder(callbacks=" + Arrays.deepToString(this.callbacks) + ", errbacks=" + Arrays.deepToString
                    (this.errbacks) + ", chains=" + this.chains + ", chord=" + this.chord + ")";
        }
    }
}
