package mellano.core.objidgen;

import mellano.core.CoreSession;

/**
 * Interface supporting the execution of a thread.  This operation may run in
 * the current context, a local context or as a completely independent session.
 *
 */
public interface ThreadProvider {
  
  /**
   * Implementations choose the context and call coreSessionRunnable.run with a session for it.
   */
  public void run(CoreSession session, CoreSessionRunnable coreSessionRunnable);

}
