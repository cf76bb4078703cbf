/*
 * Turns a failed operation result into one exception whose text joins every error message and then
 * the overall message, one per line; a successful result returns silently.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

/**
 * 操作结果的处理。
 */
public class OperationHelper {

    /**
     * 操作未成功时，以其错误与校验信息抛出异常。
     */
    public static void assertResult(OperationResult result) {
        if (result.isSuccess()) {
            return;
        }
        List<String> messages = new ArrayList<>();
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            messages.add(info.getMessage());
        }
        // The overall message goes last and is left out when null.
        if (result.getMessage() != null) {
            messages.add(result.getMessage());
        }
        throw new KDBizException(String.join("\n", messages));
    }
}
