// Stand-in for the Bukkit type InvalidConfigurationException, written for the DradaLor stand-in host.
package org.bukkit.configuration;

/** Thrown when configuration text cannot be parsed into a configuration. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
