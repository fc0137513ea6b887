package mellano.core.datapath;

/**
 * Represents a context in which the subsequent operations are performed.
 */
public class CoreFocusHolder
{
public CoreFocusHolder()
{
}

/**
 * The bulk loops wrap contexts reached through reference tokens here.
 */
public CoreFocusHolder(Object focusObj)
{
    m_focus=focusObj;
}
public Object readFocusObj()
{
    return m_focus;
}

public void writeFocusObj(Object focusObj)
{
    m_focus=focusObj;
}

private Object m_focus = null;

}  //class CoreFocusHolder
