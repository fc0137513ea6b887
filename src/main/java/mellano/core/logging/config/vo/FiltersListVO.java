/*
 * Ordered list of filter value objects, adding nothing to ArrayList.
 */
package mellano.core.logging.config.vo;

import java.util.ArrayList;

public class FiltersListVO extends ArrayList<AbstractFilterVO> {
  private static final long serialVersionUID = -1118269879145727238L;
}
