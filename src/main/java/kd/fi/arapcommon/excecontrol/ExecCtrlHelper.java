/*
 * Looks up a control number and, if it is enabled, reads the bound class names from the properties
 * resource. It then instantiates each service reflectively, runs them in listed order and collects
 * their messages into one exception.
 */
package kd.fi.arapcommon.excecontrol;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 执行控制：控制编号（arap_execcontrol 的 number）启用（enable）时，执行绑定在它上面的 IExecCtrlService。
 * 绑定随应用发布，见 execcontrol.properties（控制编号 = 服务类, 服务类）。
 */
public class ExecCtrlHelper {

    /**
     * 依次执行控制编号绑定的服务，params 原样传给各服务的 execute；服务返回的提示（非空集合）合并后以
     * KDBizException 抛出。控制编号不存在或未启用时不执行。extParam 为调用方的附加参数，不使用。
     */
    public static void execCustomizeCtrlService(String ctrlNumber, Object extParam, Object... params) {
        DynamicObject ctrl = QueryServiceHelper.queryOne("arap_execcontrol", "number,enable",
            new QFilter[] {new QFilter("number", "=", ctrlNumber)});
        if (ctrl == null || !ctrl.getBoolean("enable")) {
            return;
        }
        List<String> messages = new ArrayList<>();
        // Bindings are reread on every call. An unbound number yields an empty string, whose
        // single empty piece is skipped below.
        for (String className : bindings().getProperty(ctrlNumber, "").split(",")) {
            if (className.trim().isEmpty()) {
                continue;
            }
            // A fresh instance is built on each call. Results that are not collections, including
            // null, add no messages, and a service that throws stops the rest.
            Object result = create(className.trim()).execute(params);
            if (result instanceof Collection) {
                for (Object message : (Collection<?>) result) {
                    messages.add(String.valueOf(message));
                }
            }
        }
        // All services run before any collected message is thrown, with the messages joined one
        // per line.
        if (!messages.isEmpty()) {
            throw new KDBizException(String.join("\n", messages));
        }
    }

    private static IExecCtrlService<?> create(String className) {
        try {
            return (IExecCtrlService<?>) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Properties bindings() {
        Properties bindings = new Properties();
        // A missing resource leaves the bindings empty, so enabled controls run nothing.
        try (InputStream in = ExecCtrlHelper.class.getResourceAsStream("/execcontrol.properties")) {
            if (in != null) {
                bindings.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bindings;
    }
}
