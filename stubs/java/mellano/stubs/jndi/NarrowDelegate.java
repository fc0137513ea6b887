/*
 * Stand-in for a JNDI container (stubs/, see README): the delegate behind
 * javax.rmi.PortableRemoteObject, selected by
 * -Djavax.rmi.CORBA.PortableRemoteObjectClass=mellano.stubs.jndi.NarrowDelegate, for objects
 * that are plain local Java objects, as the DataSourceContextFactory binds. narrow returns the
 * object itself when it is an instance of the class (null stays null) and throws
 * ClassCastException otherwise; exporting, stubs and connecting are not supported.
 */
package mellano.stubs.jndi;

import java.rmi.Remote;

import javax.rmi.CORBA.PortableRemoteObjectDelegate;

public class NarrowDelegate implements PortableRemoteObjectDelegate {

	@Override
	public Object narrow(Object narrowFrom, Class narrowTo) throws ClassCastException {
		if (narrowFrom == null || narrowTo.isInstance(narrowFrom))
			return narrowFrom;
		throw new ClassCastException(narrowFrom.getClass().getName() + " is not a " + narrowTo.getName());
	}

	@Override
	public void exportObject(Remote obj) {
		throw new UnsupportedOperationException("the JNDI stand-in only narrows");
	}

	@Override
	public Remote toStub(Remote obj) {
		throw new UnsupportedOperationException("the JNDI stand-in only narrows");
	}

	@Override
	public void unexportObject(Remote obj) {
		throw new UnsupportedOperationException("the JNDI stand-in only narrows");
	}

	@Override
	public void connect(Remote target, Remote source) {
		throw new UnsupportedOperationException("the JNDI stand-in only narrows");
	}
}
