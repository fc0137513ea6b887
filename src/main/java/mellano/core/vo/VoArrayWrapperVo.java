/*
 * Stores and reads back a VoBase array under the "VoArray" name through VoBase's object-value
 * methods; the constructor passes version 1 to VoBase.
 */
package mellano.core.vo;

public class VoArrayWrapperVo extends VoBase {
	private static final long serialVersionUID       = 117945072196857L;
    private static final int VERSION_1 = 1;
    
    public VoArrayWrapperVo() {
        super(VERSION_1);
    } // VoArrayWrapperVo()
	
	public void setVoArray(VoBase[] voArray) {
        super.setObjectValue("VoArray",voArray);
    } // setVoArray()
    
    public VoBase[] getVoArray() {
        return (VoBase[])super.getObjectValue("VoArray");
    } // getVoArray()
	
}
