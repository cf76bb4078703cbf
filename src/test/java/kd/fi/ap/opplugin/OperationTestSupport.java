/*
 * Shared helpers for the operation tests. load empties the host store and refills it from a
 * classpath JSON resource. run executes a named operation on the given primary keys with default
 * options. messages picks out a result's error messages for one key. Tests call load before run,
 * because the operations read whatever the store holds.
 */
package kd.fi.ap.opplugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Loads a JSON fixture into the host's store and runs operations the way the host does.
 */
public final class OperationTestSupport {

    private OperationTestSupport() {
    }

    public static void load(String resource) {
        // The leading slash resolves the name from the classpath root rather than from this
        // package.
        try (InputStream in = OperationTestSupport.class.getResourceAsStream("/" + resource)) {
            // available() is taken as the whole size of the resource, and the loop keeps reading
            // until that many bytes are in the array.
            byte[] bytes = new byte[in.available()];
            int read = 0;
            while (read < bytes.length) {
                read += in.read(bytes, read, bytes.length - read);
            }
            // Resetting first means nothing saved by an earlier test survives into the next
            // fixture.
            Store.reset();
            Store.load(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked, so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    public static OperationResult run(String operation, String entity, Object... pks) {
        return OperationServiceHelper.executeOperate(operation, entity, pks, OperateOption.create());
    }

    public static List<String> messages(OperationResult result, Object pk) {
        List<String> messages = new ArrayList<>();
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            // equals needs the same boxed type as the stored key: a Long 3002L matches a Long key,
            // while an Integer 3002 would not.
            if (pk.equals(info.getPkValue())) {
                messages.add(info.getMessage());
            }
        }
        return messages;
    }
}
