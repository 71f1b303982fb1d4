package edu.sc.seis.gee.configurator;

/**
 * Thrown when a task cannot be set up from its configuration.
 */
public class ConfigurationException extends Exception {

    /**
     * Start.main prints only this message and exits with status 1.
     */
    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
