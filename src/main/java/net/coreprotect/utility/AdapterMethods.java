/*
 * Caches reflective lookups of public methods and loads classes by name, turning any lookup that
 * fails into a null result instead of an exception. Each class gets its own concurrent map from a
 * lookup key to the result. A miss is stored as an empty Optional, so it is cached too and never
 * retried. The map's values cannot be null, which is why results are wrapped.
 */
package net.coreprotect.utility;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class AdapterMethods {

    /**
     * ClassValue ties each map to its Class, so lookups for one class never share entries with
     * another class.
     */
    private static final ClassValue<ConcurrentMap<List<?>, Optional<Method>>> METHODS = new ClassValue<>() {
        @Override
        protected ConcurrentMap<List<?>, Optional<Method>> computeValue(Class<?> type) {
            return new ConcurrentHashMap<>();
        }
    };

    private AdapterMethods() {
    }

    /**
     * Only public methods are found, including inherited ones, because getMethod is used. The name
     * and each parameter type must be non-null, since List.of rejects null elements.
     */
    public static Method find(Class<?> type, String name, Class<?>... parameterTypes) {
        // The key nests the parameter types in a list, while findAssignableSingleArgument uses a
        // bare Class, so the two lookups never collide for the same name.
        return METHODS.get(type).computeIfAbsent(List.of(name, List.of(parameterTypes)), ignored -> {
            try {
                return Optional.of(type.getMethod(name, parameterTypes));
            }
            catch (NoSuchMethodException missing) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    /**
     * Accepts a method whose single parameter is a supertype of argumentType. For example, a
     * String argument matches a method taking Object. If several methods match, the first one in
     * getMethods order wins.
     */
    public static Method findAssignableSingleArgument(Class<?> type, String name, Class<?> argumentType) {
        return METHODS.get(type).computeIfAbsent(List.of(name, argumentType), ignored -> {
            for (Method method : type.getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == 1 && method.getParameterTypes()[0].isAssignableFrom(argumentType)) {
                    return Optional.of(method);
                }
            }
            return Optional.empty();
        }).orElse(null);
    }

    /**
     * Returns null both when the target is null and when no such method exists, so null alone does
     * not tell the caller the method ran. Exceptions thrown by the invoked method still propagate.
     */
    public static Object invokeNoArguments(Object target, String name) throws ReflectiveOperationException {
        if (target == null) {
            return null;
        }
        Method method = find(target.getClass(), name);
        return method == null ? null : method.invoke(target);
    }

    public static Class<?> findType(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException | LinkageError missing) {
            return null;
        }
    }
}
