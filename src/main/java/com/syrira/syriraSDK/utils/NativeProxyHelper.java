/*
 * Creates Java dynamic proxies for an interface named at runtime and routes each call on them to a
 * native function. The interface name and a native pointer captured at creation are passed along
 * with every call. BuildProxy returns null when the interface class cannot be loaded. The native
 * side returns no data, so proxied methods return defaults, apart from the identity-based equals
 * and hashCode.
 */
package com.syrira.syriraSDK.utils;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class NativeProxyHelper implements InvocationHandler {
  private final String interfaceName;
  /**
   * Passed back to native code unchanged with every call, and never read on the Java side.
   */
  private final long pointer;

  public NativeProxyHelper(final String interfaceName, final long pointer) {
    this.interfaceName = interfaceName;
    this.pointer = pointer;
  }

  protected static native void NativeCallback(final String interfaceName, final long pointer, final String methodName, final Object[] args);

  public static Object BuildProxy(final String interfaceName, final long pointer) {
    try {
      final Class<?> clazz = Class.forName(interfaceName);
      return Proxy.newProxyInstance(
          clazz.getClassLoader(),
          new Class[]{clazz},
          new NativeProxyHelper(interfaceName, pointer));
    } catch (final ClassNotFoundException exception) {
      return null;
    }
  }

  @Override
  public Object invoke(final Object proxy, final Method method, final Object[] args) {
    // equals and hashCode answer for the proxy itself, by identity.
    if (method.getDeclaringClass() == Object.class && method.getName().equals("equals"))
      return proxy == args[0];
    if (method.getDeclaringClass() == Object.class && method.getName().equals("hashCode"))
      return System.identityHashCode(proxy);
    NativeCallback(interfaceName, pointer, method.getName(), args);
    // The native side returns nothing, so a primitive result is its type's default value.
    final Class<?> type = method.getReturnType();
    // A one-element array of the primitive type holds that type's default, so int gives 0 and
    // boolean gives false. Void and object-typed methods, including toString, return null.
    return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
  }
}
