/*
 * Stand-in of Jawin's org.jawin.DispatchPtr, the IDispatch pointer of a COM object.
 *
 * A ProgID names the plain Java class that stands in for that COM class (progids.properties beside
 * this class); a member name is the Java method of the same name, ignoring case, that takes as many
 * arguments. get and invoke reach the same member, put(name, ...) reaches set<name>. DispatchPtr
 * arguments are handed on as the objects they point at; a result that is not a string, number,
 * boolean or array comes back as a DispatchPtr, and "no object" as an empty one (getUnknown()==0).
 */
package org.jawin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

public class DispatchPtr {

	private static Properties progIds;

	private Object target;

	public DispatchPtr(String progId) throws COMException {
		String className = progIds().getProperty(progId);
		if (className == null)
			throw new COMException("Invalid class string: " + progId);
		try {
			target = Class.forName(className.trim(), true, DispatchPtr.class.getClassLoader())
					.getConstructor().newInstance();
		} catch (InvocationTargetException e) {
			throw new COMException("Cannot create " + progId, e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new COMException("Cannot create " + progId, e);
		}
	}

	private DispatchPtr(Object target, boolean wrapped) {
		this.target = target;
	}

	private static synchronized Properties progIds() {
		if (progIds == null) {
			progIds = new Properties();
			try (InputStream in = DispatchPtr.class.getResourceAsStream("progids.properties")) {
				if (in != null)
					progIds.load(in);
			} catch (IOException e) {
				// no ProgID is registered then
			}
		}
		return progIds;
	}

	public Object get(String name) throws COMException {
		return call(name, name, new Object[0]);
	}

	public Object get(String name, Object index) throws COMException {
		return call(name, name, new Object[] { index });
	}

	public void put(String name, Object value) throws COMException {
		call(name, "set" + name, new Object[] { value });
	}

	public void put(String name, Object index, Object value) throws COMException {
		call(name, "set" + name, new Object[] { index, value });
	}

	public Object invoke(String name) throws COMException {
		return call(name, name, new Object[0]);
	}

	public Object invoke(String name, Object a1) throws COMException {
		return call(name, name, new Object[] { a1 });
	}

	public Object invoke(String name, Object a1, Object a2) throws COMException {
		return call(name, name, new Object[] { a1, a2 });
	}

	public Object invoke(String name, Object a1, Object a2, Object a3) throws COMException {
		return call(name, name, new Object[] { a1, a2, a3 });
	}

	public Object invoke(String name, Object a1, Object a2, Object a3, Object a4) throws COMException {
		return call(name, name, new Object[] { a1, a2, a3, a4 });
	}

	public Object invokeN(String name, Object[] args) throws COMException {
		return call(name, name, args == null ? new Object[0] : args.clone());
	}

	/**
	 * Jawin releases the COM reference here, but this stub only drops the target. After that,
	 * every get, put or invoke throws "Object variable not set".
	 */
	public void close() {
		target = null;
	}

	/**
	 * Jawin gives the COM interface pointer here. This stub gives the target's identity hash with
	 * the low bit set instead, so the value is nonzero while a target is held and equal for two
	 * pointers to the same Java object.
	 */
	public int getUnknown() {
		return target == null ? 0 : System.identityHashCode(target) | 1;
	}

	public int getPeer() {
		return getUnknown();
	}

	private Object call(String member, String method, Object[] args) throws COMException {
		if (target == null)
			throw new COMException("Object variable not set: " + member);
		for (int i = 0; i < args.length; i++)
			args[i] = unwrap(args[i]);
		Method m = find(method, args);
		if (m == null)
			throw new COMException("Unknown name: " + member);
		try {
			Object result = m.invoke(target, args);
			if (m.getReturnType() == void.class)
				return null;
			if (result == null)
				return isValue(m.getReturnType()) ? null : new DispatchPtr(null, true);
			return isValue(result.getClass()) || result instanceof DispatchPtr ? result : new DispatchPtr(result, true);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof COMException)
				throw (COMException) cause;
			throw new COMException(member + ": " + cause, cause);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			throw new COMException(member + ": " + e, e);
		}
	}

	private Method find(String name, Object[] args) {
		for (Method m : target.getClass().getMethods()) {
			if (!m.getName().equalsIgnoreCase(name) || m.getParameterCount() != args.length)
				continue;
			Class<?>[] types = m.getParameterTypes();
			boolean fits = true;
			for (int i = 0; i < args.length && fits; i++)
				fits = args[i] == null ? !types[i].isPrimitive() : box(types[i]).isInstance(args[i]);
			if (fits)
				return m;
		}
		return null;
	}

	private static Object unwrap(Object arg) {
		if (arg instanceof DispatchPtr)
			return ((DispatchPtr) arg).target;
		if (arg instanceof Object[]) {
			Object[] array = ((Object[]) arg).clone();
			for (int i = 0; i < array.length; i++)
				array[i] = unwrap(array[i]);
			return array;
		}
		return arg;
	}

	private static boolean isValue(Class<?> type) {
		return type.isPrimitive() || type.isArray() || type == String.class || Number.class.isAssignableFrom(type)
				|| type == Boolean.class || type == Character.class;
	}

	private static Class<?> box(Class<?> type) {
		if (!type.isPrimitive())
			return type;
		if (type == int.class)
			return Integer.class;
		if (type == boolean.class)
			return Boolean.class;
		if (type == long.class)
			return Long.class;
		if (type == double.class)
			return Double.class;
		return type;
	}
}
