// Stand-in for the Cosmic platform's kd.bos.servicehelper.DispatchServiceHelper: calls a business service of a cloud's
// app by name. The service object is an instance of the class kd.<cloudId>.<appId>.mservice.<serviceName>Impl (made by
// its static getInstance() or its no-arg constructor); the platform's own services (cloud "bos") are the stand-in's
// service helpers, kd.bos.servicehelper[.SUB].<serviceName>Helper. The method is the public one of that name whose
// parameters take the arguments. An unknown service or method is a KDBizException saying so.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();
    private static final String[] PLATFORM_PACKAGES = {"", "org.", "user.", "workflow."};

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        Object service = findService(cloudId, appId, serviceName);
        Object[] args = params == null ? new Object[0] : params;
        Method method = findMethod(service.getClass(), methodName, args);
        if (method == null) {
            throw new KDBizException(String.format("Service %s of %s.%s has no method %s taking %d argument(s).",
                    serviceName, cloudId, appId, methodName, args.length));
        }
        try {
            method.setAccessible(true);
            return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : service, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new KDException(cause, new ErrorCode("invokeBizService", String.valueOf(cause.getMessage())));
        } catch (IllegalAccessException e) {
            throw new KDException(e, new ErrorCode("invokeBizService", e.getMessage()));
        }
    }

    private static Object findService(String cloudId, String appId, String serviceName) {
        String key = cloudId + "/" + appId + "/" + serviceName;
        Object service = SERVICES.get(key);
        if (service != null) {
            return service;
        }
        String className = "kd." + cloudId + "." + appId + ".mservice." + serviceName + "Impl";
        Class<?> cls = classFor(className);
        for (int i = 0; cls == null && "bos".equals(cloudId) && i < PLATFORM_PACKAGES.length; i++) {
            cls = classFor("kd.bos.servicehelper." + PLATFORM_PACKAGES[i] + serviceName + "Helper");
        }
        if (cls == null) {
            throw new KDBizException(String.format("Unknown service %s of %s.%s (no class %s).", serviceName, cloudId,
                    appId, className));
        }
        try {
            try {
                Method getInstance = cls.getMethod("getInstance");
                if (Modifier.isStatic(getInstance.getModifiers())) {
                    service = getInstance.invoke(null);
                }
            } catch (NoSuchMethodException e) {
                service = cls.getDeclaredConstructor().newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(String.format("Service %s of %s.%s cannot be created: %s", serviceName, cloudId,
                    appId, e));
        }
        SERVICES.put(key, service);
        return service;
    }

    private static Class<?> classFor(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    private static Method findMethod(Class<?> cls, String name, Object[] args) {
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && accepts(m.getParameterTypes(), args)) {
                return m;
            }
        }
        return null;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i].isPrimitive() ? box(types[i]) : types[i];
            if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> p) {
        if (p == int.class) {
            return Integer.class;
        }
        if (p == long.class) {
            return Long.class;
        }
        if (p == boolean.class) {
            return Boolean.class;
        }
        if (p == double.class) {
            return Double.class;
        }
        if (p == float.class) {
            return Float.class;
        }
        if (p == short.class) {
            return Short.class;
        }
        if (p == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }
}
