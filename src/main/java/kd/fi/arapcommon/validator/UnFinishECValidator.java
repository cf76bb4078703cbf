/*
 * Refuses bills that are still named in unfinished kdtx_ecrecord records for the given business
 * keys. One query covers the whole batch.
 */
package kd.fi.arapcommon.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据有未完成的最终一致性事务（所给业务）时不允许操作。
 */
public class UnFinishECValidator extends AbstractValidator {
    /**
     * Business keys matched against bizkey in the record query.
     */
    private final Set<String> bizKeys;

    public UnFinishECValidator(Set<String> bizKeys) {
        this.bizKeys = bizKeys;
    }

    @Override
    public void validate() {
        QFilter filter = new QFilter("bizkey", "in", bizKeys);
        filter.and("status", "=", "unfinished");
        // All matching businfo texts are joined into one string so each bill needs only a
        // substring search.
        String busInfos = QueryServiceHelper.query("kdtx_ecrecord", "businfo", filter.toArray()).stream()
            .map(record -> record.getString("businfo")).reduce("", String::concat);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // A bill matches when its primary key appears with a comma on both sides, such as
            // ",123,". This keeps 123 from matching inside 1234.
            if (busInfos.contains("," + bill.getPkValue() + ",")) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据%s存在未完成的分布式事务，请稍后再试。",
                    "UnFinishECValidator_0", "fi-arapcommon"), bill.getString("billno")));
            }
        }
    }
}
