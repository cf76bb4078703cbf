/*
 * Warns when a payable bill's row tax differs from the tax recomputed from amount and rate by more
 * than a configured tolerance. If no tolerance scheme exists for e_tax, the check returns at once.
 * Otherwise each eligible bill's rows become parameter maps holding tax, recomputed tax, currency,
 * precision, material, material groups, supplier or customer, org and row id. The maps from all
 * bills are matched in one ToleranceMatchService call. The row ids in the returned maps are then
 * looked up in every bill, adding one message per flagged row.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.mservice.ToleranceMatchService;
import kd.fi.arapcommon.helper.ToleranceHepler;

/**
 * <p>
 * 功能描述：应付单 提交校验 税额容差
 * </p>
 */
public class FinApTaxToleranceValidator extends AbstractValidator {
    @Override
    public void validate() {

        //如果没有税额容差方案  查询方案并判断 如果有才进行后面的操作

        if(!ToleranceHepler.haveToleranceScheme("ap_finapbill", "ap_finapbill", "e_tax", "e_tax")){
            return;
        }

        List<Map<String,Object>> toleranceParams = new ArrayList<>(16);

        // Material id to group-detail record, shared across all bills in the batch so a material
        // with a record is queried once. Materials without a record are not cached and are queried
        // again each time they occur.
        Map<Long,DynamicObject> materialGroupMap = new HashMap<>(8);

        for(ExtendedDataEntity dataEntity : this.dataEntities){
            DynamicObject bill = dataEntity.getDataEntity();

            boolean isWriteOff = bill.getBoolean("iswrittenoff");
            boolean isPremBill = bill.getBoolean("ispremium");

            boolean isTanspay = bill.getBoolean("istanspay");

            String billType = bill.getString("billtypeid.number");
            // Written-off, premium and transfer-payment bills, and bills of type ApFin_borr_BT_S,
            // contribute no rows to the tolerance match.
            if(isWriteOff || isPremBill || isTanspay || ("ApFin_borr_BT_S".equals(billType))){
                //如果是核销单、溢缴款单、转支付、借款单过滤掉
                continue;
            }

            DynamicObject currency = bill.getDynamicObject("currency");
            String asstactType = bill.getString("asstacttype");
            Long asstactId = bill.getLong("asstact.id");
            // The amount precision of the bill currency sets the scale of the recomputed tax and
            // is also passed to the matcher.
            int precision = currency.getInt("amtprecision");
            Long currencyId = currency.getLong("id");
            Long orgId = bill.getLong("org.id");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            //分录物料集合
            List<Long> materialIds = entry.stream().map(v -> v.getLong("material.id")).collect(Collectors.toList());
            //物料 物料分组的映射
            Map<Long, List<Long>> materialIdToMaterialgroup = new HashMap<>(16);
            //物料分组集合
            List<DynamicObject> materialGroups = new ArrayList<>(8);
            for(Long materialId : materialIds){
                DynamicObject group = materialGroupMap.get(materialId);
                if(group == null){
                    // queryOne returns a single group-detail record per material, or null when
                    // none exists.
                    group = QueryServiceHelper.queryOne("bd_materialgroupdetail", "material,group", new QFilter[]{
                            new QFilter("material", "=", materialId)
                    });
                    if(group != null){
                        materialGroupMap.put(materialId,group);
                    }
                }

                if(group != null){
                    materialGroups.add(group);
                }
            }

            // Groups the fetched records by their material field into lists of group ids, the form
            // passed below as bd_materialgroup.
            for(DynamicObject group : materialGroups){
                Long materialId = group.getLong("material");
                List<Long> materialGroupIds = materialIdToMaterialgroup.get(materialId);

                if(materialGroupIds == null){
                    materialGroupIds = new ArrayList<>(16);
                    materialGroupIds.add(group.getLong("group"));
                    materialIdToMaterialgroup.put(materialId,materialGroupIds);
                } else {
                    materialGroupIds.add(group.getLong("group"));
                }
            }

            //实际计算需要组成的容差参数
            for(DynamicObject row : entry){
                BigDecimal amount = row.getBigDecimal("e_amount");
                BigDecimal taxRate = row.getBigDecimal("taxrate");
                BigDecimal tax = row.getBigDecimal("e_tax");
                // Expected tax is amount × rate ÷ 100, rounded half-up to the currency precision.
                // For example, amount 333.33 at rate 13 with precision 2 gives 4333.29 ÷ 100 =
                // 43.3329, so 43.33.
                BigDecimal realTax = amount.multiply(taxRate).divide(new BigDecimal("100"),precision, RoundingMode.HALF_UP);

                // Rows whose tax equals the recomputed value under compareTo (scale ignored, so
                // 43.33 and 43.330 match) are not sent for matching.
                if(tax.compareTo(realTax) == 0){
                    //如果这条不需要校验
                    continue;
                }

                Long materialId = row.getLong("material.id");
                Map<String,Object> toleranceMap = new HashMap<>(8);
                toleranceMap.put("e_tax",tax);
                // The entered tax serves as both e_tax and the control value; the recomputed tax
                // is the value it is contrasted against.
                toleranceMap.put("controlvalue",tax);
                toleranceMap.put("contrastvalue",realTax);
                toleranceMap.put("bd_currency",currencyId);
                toleranceMap.put("bd_material",materialId);
                toleranceMap.put("precision",precision);

                // The list is null when no group-detail record was found for this material.
                List<Long> materialGroup = materialIdToMaterialgroup.get(materialId);
                toleranceMap.put("bd_materialgroup",materialGroup);

                // Any auxiliary type other than bd_supplier is treated as a customer, and the
                // unused key is put explicitly with null.
                if("bd_supplier".equals(asstactType)){
                    //供应商
                    toleranceMap.put("bd_supplier",asstactId);
                    toleranceMap.put("bd_customer",null);
                } else {
                    toleranceMap.put("bd_customer",asstactId);
                    toleranceMap.put("bd_supplier",null);
                }
                toleranceMap.put("bos_org",orgId);
                //这个主键的作用是用来下面匹配报错用的
                toleranceMap.put("pk",row.getLong("id"));

                toleranceParams.add(toleranceMap);
            }

        }

        ToleranceMatchService service = new ToleranceMatchService();

        //获得容差匹配结果
        List<Map<String, Object>> result = service.getResultByToleranceType("ap_finapbill", "ap_finapbill", "e_tax", "e_tax", toleranceParams);

        //将结果中的分录主键pk放在集合里面
        List<Long> overTaxentryIds = new ArrayList<>(16);

        for(Map<String,Object> resultMap : result){
            // The cast relies on each returned pk being the Long row id put into the parameters
            // above.
            overTaxentryIds.add((Long) resultMap.get("pk"));
        }

        //双重循环 将结果中标记的分录进行报错

        for(ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();

            String billNo = bill.getString("billno");

            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");

            for (DynamicObject row : entry) {
                Long entryId = row.getLong("id");

                // contains scans the list for each row. Each flagged row yields a message with the
                // bill number and the row's seq.
                if(overTaxentryIds.contains(entryId)){
                    addMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，税额与系统自动计算的税额差异超过容差范围，请关注是否存在税务风险。", "FinApTaxToleranceValidator_0", "fi-ap-opplugin"), billNo, row.getInt("seq")));
                }
            }
        }


    }
}
