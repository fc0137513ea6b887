package mellano.core.logging;

import java.util.Properties;

/**
 * This interface sets the requirements for any object capable of
 * being configured from properties.
 */
public interface Configurable {
    /**
       Methods implementing this interface should use this method
       to read configuration parameters and initialize its internal
       state.
       @param properties an object implementing the Properties interface
       which makes available the configuration info to the configurable entity.
    */
    public void configure(Properties properties);
}
