package kd.fi.arapcommon.service.fin;

import java.math.BigDecimal;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 应付单某一分录上锁定金额的处理。
 */
public abstract class EntryDisposer {

    /**
     * 处理所需的应付单字段。
     */
    public abstract Collection<String> getSelectors();

    /**
     * 锁定了该应付单 amount 金额的单据被删除：在内存中释放这部分锁定金额，由调用方保存应付单。
     */
    public abstract void deleteDispose(DynamicObject finBill, BigDecimal amount);
}
