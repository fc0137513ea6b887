/*
 * Filter kinds; a filter node's cnodeType text must match one of these names exactly.
 */
package mellano.core.logging.config.vo.logback;

public enum LogbackFilterTypes 
{

	customFilter, levelFilter, thresholdFilter; 
}
