/*
 * Rejects payment applies whose detail rows pay a supplier marked payhold in bd_supplier. A first
 * pass gathers supplier ids from every bill so one query covers them all. A second pass reports
 * each matching row with its seq and the supplier's name.
 */
package kd.fi.ap.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应商付款保留校验：付款申请单明细的收款供应商（bd_supplier 的 payhold）处于付款保留时不允许提交、审核。
 */
public class SupplierPayHoldValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Only rows with e_asstacttype bd_supplier are collected; other counterparty types are
        // never checked.
        Set<Long> supplierIds = new HashSet<>(8);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            for (DynamicObject row : dataEntity.getDataEntity().getDynamicObjectCollection("entry")) {
                if ("bd_supplier".equals(row.getString("e_asstacttype"))) {
                    supplierIds.add(row.getLong("e_asstact.id"));
                }
            }
        }
        if (supplierIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", supplierIds);
        // Only suppliers on hold are returned, so the map holds just the ids to reject.
        filter.and("payhold", "=", Boolean.TRUE);
        Map<Long, String> holdSuppliers = new HashMap<>(8);
        for (DynamicObject supplier : QueryServiceHelper.query("bd_supplier", "id,name", filter.toArray())) {
            holdSuppliers.put(supplier.getLong("id"), supplier.getString("name"));
        }
        // No supplier on hold means nothing to report, and the second pass is skipped.
        if (holdSuppliers.isEmpty()) {
            return;
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            for (DynamicObject row : dataEntity.getDataEntity().getDynamicObjectCollection("entry")) {
                long supplierId = row.getLong("e_asstact.id");
                // The type is checked again because an id of another counterparty type could equal
                // a held supplier's id.
                if ("bd_supplier".equals(row.getString("e_asstacttype")) && holdSuppliers.containsKey(supplierId)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("明细第%1$s行：供应商“%2$s”已付款保留，不允许付款申请。",
                        "SupplierPayHoldValidator_0", "fi-ap-opplugin"), row.getString("seq"), holdSuppliers.get(supplierId)));
                }
            }
        }
    }
}
