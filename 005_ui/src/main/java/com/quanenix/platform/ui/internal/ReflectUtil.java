package com.quanenix.platform.ui.internal;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Calls classes, constructors and methods by name. A member is chosen when each argument fits its
 * parameter: a subtype, a null for an object, or a boxed value for a primitive.
 */
public class ReflectUtil {

	/**
	 * Calls a static method, e.g. a factory such as getInstance.
	 */
	public static Object getInstance(String className, String staticMethod, Object... args) throws Exception {
		return call(find(Class.forName(className).getMethods(), staticMethod, true, args), null, args);
	}

	public static Object invoke(Object target, String method, Object... args) throws Exception {
		Class<?> type = target.getClass();
		// methods of a hidden implementation class are called through its public supertype
		while (!Modifier.isPublic(type.getModifiers())) {
			type = type.getSuperclass();
		}
		return call(find(type.getMethods(), method, false, args), target, args);
	}

	public static Object newInstance(String className, Object... args) throws Exception {
		return call(find(Class.forName(className).getConstructors(), null, false, args), null, args);
	}

	private static Executable find(Executable[] members, String name, boolean isStatic, Object[] args)
			throws NoSuchMethodException {
		for (Executable member : members) {
			if ((name == null || member.getName().equals(name))
					&& (!isStatic || Modifier.isStatic(member.getModifiers())) && fits(member.getParameterTypes(), args)) {
				return member;
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static boolean fits(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			Class<?> type = types[i];
			if (args[i] == null ? type.isPrimitive()
					: !(type.isPrimitive() ? wrapper(type) == args[i].getClass() : type.isInstance(args[i]))) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> wrapper(Class<?> primitive) {
		return java.lang.invoke.MethodType.methodType(primitive).wrap().returnType();
	}

	/**
	 * The target's own exception is thrown, not the reflection wrapper.
	 */
	private static Object call(Executable member, Object target, Object[] args) throws Exception {
		try {
			if (member instanceof Method) {
				return ((Method) member).invoke(target, args);
			}
			return ((Constructor<?>) member).newInstance(args);
		} catch (InvocationTargetException e) {
			if (e.getTargetException() instanceof Exception) {
				throw (Exception) e.getTargetException();
			}
			throw e;
		}
	}
}
