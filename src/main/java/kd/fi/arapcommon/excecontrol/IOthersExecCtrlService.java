package kd.fi.arapcommon.excecontrol;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 其他应用单据（如出纳的付款单）的执行控制服务：由执行控制配置绑定，校验传入的单据。
 */
public interface IOthersExecCtrlService {

    /**
     * 传入的单据须带的字段。
     */
    Set<String> preparePropertys();

    /**
     * 单据 id → 错误提示；为 null 或空时通过。也可抛出 KDBizException。
     */
    Map<Long, String> validate(DynamicObject[] others);
}
