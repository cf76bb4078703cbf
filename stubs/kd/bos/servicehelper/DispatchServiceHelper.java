/*
 * Stand-in for the host platform: calls to other applications' services. Each "cloud.app.service" is
 * routed to the class that dispatch.properties names for it (a small working replacement, or the
 * application's own service), and the method of that name and argument count is called.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String key = cloudId + "." + appId + "." + serviceName;
        Properties routes = new Properties();
        try (InputStream in = DispatchServiceHelper.class.getResourceAsStream("/dispatch.properties")) {
            if (in != null) {
                routes.load(in);
            }
            String className = routes.getProperty(key);
            if (className == null) {
                throw new IllegalStateException("no service is routed for " + key);
            }
            Object service = Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service, params);
                }
            }
            throw new IllegalStateException("service " + key + " has no method " + methodName);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
