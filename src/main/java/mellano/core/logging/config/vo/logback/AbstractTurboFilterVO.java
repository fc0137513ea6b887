/*
 * Base for turbo-filter settings, which each subclass fills from one config node through init.
 */
package mellano.core.logging.config.vo.logback;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

public abstract class AbstractTurboFilterVO 
{
	protected abstract void init(CNode turboFilterNode) throws ConfigException;

}
