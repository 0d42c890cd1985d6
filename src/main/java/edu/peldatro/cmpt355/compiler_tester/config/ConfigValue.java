package edu.peldatro.cmpt355.compiler_tester.config;

import java.util.List;

/**
 * A value read from a config file by ConfigParser: a string, or a map from string keys to values.
 */
public sealed interface ConfigValue {
    /**
     * Named String, so the JDK type must be written in full here.
     */
    record String(java.lang.String value) implements ConfigValue {
    }

    /**
     * A List keeps entries in file order, duplicate keys included.
     */
    record Map(List<Entry> entries) implements ConfigValue {
        public record Entry(java.lang.String key, ConfigValue value) {
        }
    }
}
