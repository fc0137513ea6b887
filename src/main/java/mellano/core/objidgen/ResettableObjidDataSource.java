package mellano.core.objidgen;

/**
 * Interface used by the objid generator which allows it to reset the connection
 * when errors are thrown while attempting to obtain and objid. 
 */
public interface ResettableObjidDataSource extends ObjidDataSource {

  /**
   * Receives the error that occurred so the implementation can replace its connection; may itself
   * throw.
   */
  public void resetConnection(Exception e) throws Exception;

}
