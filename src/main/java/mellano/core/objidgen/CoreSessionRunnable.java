package mellano.core.objidgen;

import mellano.core.CoreSession;

/**
 * Unit of work handed to ThreadProvider.run, which supplies the session it runs with.
 */
public interface CoreSessionRunnable {

  /**
   * An operation to be run on a ThreadProvider
   * @param session the session that can be used for running the thread.
   */
  public void run(CoreSession session);
}
