/*
 * Finds which core-bill lines exceed quantity or amount tolerance by turning each CoreBillInfo
 * into a parameter map for ToleranceMatchService. Supplier and material ids are first replaced by
 * master ids, and each material is given its group ids. The infos are then split by core bill
 * type, so that each type gets its own getAllResult call per measure. Pks reported as failtomatch
 * are kept only when the summed value exceeds the core value in absolute terms, and pks under any
 * other reason are kept as they are. The flagged pks are merged across types under the keys qty
 * and amt.
 */
package kd.fi.ap.validator.validatorService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.mservice.ToleranceMatchService;
import kd.fi.arapcommon.vo.CoreBillInfo;

public class PaymentSecurityToleranceValidatorService {

    /**
     * The coreBillInfoMap keys are the pks sent to the service and returned in its lists, and
     * controlBillType is passed unchanged to every getAllResult call. The result holds qty only
     * when some type had a quantity line left to check, and it holds amt whenever amounts are
     * validated and the input is not empty.
     */
    public static Map<String,List<String>> getQtyTolearnceResult(Map<String, CoreBillInfo> coreBillInfoMap, boolean isValidateQty, boolean isValidateAmt,String controlBillType) {

        List<Long> materialIds = new ArrayList<>(16);
        List<Long> supplierIds = new ArrayList<>(16);
        for(Map.Entry<String,CoreBillInfo> infoEntry : coreBillInfoMap.entrySet()){
            CoreBillInfo info = infoEntry.getValue();
            materialIds.add(info.getMaterialId());
            supplierIds.add(info.getSupplierId());
        }

        //收集供应商主数据
        Map<Long,Long> supplierMasterIds = new HashMap<>(16);
        // A supplier id not returned here gets no master id and falls back to its own id when the
        // params are built.
        DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier", "id,masterid", new QFilter[] { new QFilter("id", "in", supplierIds) });
        for( DynamicObject supplier : suppliers){
            supplierMasterIds.put(supplier.getLong("id"),supplier.getLong("masterid"));
        }

        //收集物料以及物料分组
        Map<Long,List<Long>> materialIdToMaterialgroup = new HashMap<>(16);
        Map<Long,Long> materialMasterIds = new HashMap<>(16);
        DynamicObjectCollection materials = QueryServiceHelper.query("bd_material", "id,masterid", new QFilter[] { new QFilter("id", "in", materialIds) });
        for( DynamicObject material : materials){
            materialMasterIds.put(material.getLong("id"),material.getLong("masterid"));
        }
        // A material may sit in several groups, so each material maps to the list of every group
        // row found for it; a material with no row gets no entry.
        DynamicObjectCollection materialGroups = QueryServiceHelper.query("bd_materialgroupdetail", "material,group", new QFilter[] { new QFilter("material", "in", materialIds) });
        for( DynamicObject group : materialGroups){
            Long materialId = group.getLong("material");
            List<Long> materialGroupIds = materialIdToMaterialgroup.get(materialId);
            if(materialGroupIds == null){
                materialGroupIds = new ArrayList<>(16);
                materialGroupIds.add(group.getLong("group"));
                materialIdToMaterialgroup.put(materialId,materialGroupIds);
            }else{
                materialGroupIds.add(group.getLong("group"));
            }
        }

        // The infos are split by core bill type because getAllResult takes one core bill type per
        // call; the original pk keys are kept inside each group.
        Map<String,Map<String,CoreBillInfo>> coreBillInfoGroupByCoreBillType = new HashMap<>(16);
        for(Map.Entry<String,CoreBillInfo> infoEntry : coreBillInfoMap.entrySet()){
            String coreBillType = infoEntry.getValue().getCoreBillType();
            Map<String,CoreBillInfo> splitInfo = coreBillInfoGroupByCoreBillType.get(coreBillType);
            if(splitInfo == null){
                splitInfo = new HashMap<>(16);
                splitInfo.put(infoEntry.getKey(),infoEntry.getValue());
                coreBillInfoGroupByCoreBillType.put(coreBillType,splitInfo);
            }else{
                splitInfo.put(infoEntry.getKey(),infoEntry.getValue());
            }
        }

        ToleranceMatchService service = new ToleranceMatchService();
        Map<String,List<String>> toleranceResult = new HashMap<>(16);
        //处理数量
        if(isValidateQty){
            for(Map.Entry<String,Map<String,CoreBillInfo>> typeEntry : coreBillInfoGroupByCoreBillType.entrySet()){

                List<Map<String,Object>> params = new ArrayList<>(16);

                Map<String,CoreBillInfo> coreBillInfo = typeEntry.getValue();
                for(Map.Entry<String,CoreBillInfo> coreInfoEntry : coreBillInfo.entrySet()){
                    Map<String,Object> param = new HashMap<>(16);
                    // 数量为0时不校验容差
                    BigDecimal controlValue = coreInfoEntry.getValue().getSumBaseQty();
                    // compareTo is used rather than equals, so 0 and 0.00 both count as zero
                    // whatever their scale.
                    if (controlValue.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    // 数量等于核心单据数量上限时不校验容差
                    BigDecimal contrastvalue = coreInfoEntry.getValue().getCoreBaseQtyUp();
                    // Lines already exactly at the core upper quantity are skipped; for example,
                    // 50 against an upper limit of 50.0 is left out.
                    if (controlValue.compareTo(contrastvalue) == 0) {
                        continue;
                    }
                    param.put("pk",coreInfoEntry.getKey());
                    param.put("controlvalue",coreInfoEntry.getValue().getSumBaseQty());
                    param.put("contrastvalue",coreInfoEntry.getValue().getCoreBaseQtyUp());
                    param.put("precision",coreInfoEntry.getValue().getQtyPrecision());
                    Long supplierMasterId = supplierMasterIds.get(coreInfoEntry.getValue().getSupplierId());
                    // The master id is sent when known, otherwise the raw supplier id; the
                    // material below follows the same fallback.
                    param.put("bd_supplier",supplierMasterId ==null? coreInfoEntry.getValue().getSupplierId() :supplierMasterId);
                    param.put("bd_customer",null);
                    param.put("bos_org",coreInfoEntry.getValue().getOrgId());
                    param.put("bd_currency",coreInfoEntry.getValue().getCurrencyId());
                    Long materialMasterId = materialMasterIds.get(coreInfoEntry.getValue().getMaterialId());
                    param.put("bd_material",materialMasterId ==null? coreInfoEntry.getValue().getMaterialId() :materialMasterId);
                    List<Long> materialGroupIds = materialIdToMaterialgroup.get(coreInfoEntry.getValue().getMaterialId());
                    // This value is null for a material with no group row, whereas the amount
                    // branch sends an empty list.
                    param.put("bd_materialgroup",materialGroupIds);
                    params.add(param);
                }

                //收集所有非容差的数据
                if(params.size() > 0 ){
                    // The conm_purcontract type is compared on baseqty, and every other core bill
                    // type on receivebaseqtyup.
                    String contrastitem = "conm_purcontract".equals(typeEntry.getKey())? "baseqty" : "receivebaseqtyup";
                    Map<String, Object> allResult = service.getAllResult(controlBillType, typeEntry.getKey(), "e_baseunitqty", contrastitem, params);

                    // The params are indexed by pk so the failtomatch check can recover each
                    // line's control and contrast values.
                    Map<String,Map<String,Object>> compareInfos = new HashMap<>(16);
                    for(Map<String,Object> param : params){
                        String pk = (String)param.get("pk");
                        compareInfos.put(pk,param);
                    }
                    List<String> overTolerancePks =  new ArrayList<>(16);
                    for(Map.Entry<String, Object> result : allResult.entrySet()){
                        String reason = result.getKey();
                        List<String> failToMatchPks = (List<String>)result.getValue();
                        if("failtomatch".equals(reason)){
                            for(String pk : failToMatchPks){
                                Map<String,Object> param = compareInfos.get(pk);
                                if(param== null){continue;}
                                BigDecimal controlvalue  = (BigDecimal)param.get("controlvalue");
                                BigDecimal contrastvalue = (BigDecimal)param.get("contrastvalue");
                                // A failtomatch pk counts only when the billed value is larger in
                                // size than the core value. For example, control 120 against
                                // contrast 100 is flagged and 80 against 100 is not, while -120
                                // against 100 is flagged because only magnitudes are compared. Pks
                                // not among the params are skipped.
                                if(controlvalue.abs().compareTo(contrastvalue.abs()) > 0){
                                    overTolerancePks.add(pk);
                                }
                            }
                        }else{
                            // Pks under any other reason are taken without comparing values or
                            // checking that they were sent.
                            overTolerancePks.addAll(failToMatchPks);
                        }
                    }
                    // 合并各核心单据类型的结果
                    toleranceResult.computeIfAbsent("qty", k -> new ArrayList<>(16)).addAll(overTolerancePks);
                }
            }
        }

        //处理金额
        if(isValidateAmt){
            for(Map.Entry<String,Map<String,CoreBillInfo>> typeEntry : coreBillInfoGroupByCoreBillType.entrySet()){

                List<Map<String,Object>> params = new ArrayList<>(16);

                Map<String,CoreBillInfo> coreBillInfo = typeEntry.getValue();
                for(Map.Entry<String,CoreBillInfo> coreInfoEntry : coreBillInfo.entrySet()){
                    Map<String,Object> param = new HashMap<>(16);
                    // 暂不处理需要过度支付的数据,需要支持过度付款的数据不参与核心单据的容差控制
                    if(coreInfoEntry.getValue().isAllowOverPay()){
                        continue;
                    }
                    // The pk is stored before the skip checks, but a skipped param is dropped with
                    // it, so only kept lines reach the service.
                    param.put("pk",coreInfoEntry.getKey());
                    // 金额为0时不校验容差
                    BigDecimal controlValue = coreInfoEntry.getValue().getSumAmt();
                    if (controlValue.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    // 金额等于核心单据金额时不校验容差
                    BigDecimal contrastValue = coreInfoEntry.getValue().getCoreBillAmt();
                    // An amount exactly equal to the core bill amount, compared by value, is
                    // skipped just as in the quantity branch.
                    if (controlValue.compareTo(contrastValue) == 0) {
                        continue;
                    }
                    param.put("controlvalue",coreInfoEntry.getValue().getSumAmt());
                    param.put("contrastvalue",coreInfoEntry.getValue().getCoreBillAmt());
                    param.put("precision",coreInfoEntry.getValue().getAmtPrecision());
                    Long supplierMasterId = supplierMasterIds.get(coreInfoEntry.getValue().getSupplierId());
                    param.put("bd_supplier",supplierMasterId ==null? coreInfoEntry.getValue().getSupplierId() :supplierMasterId);
                    param.put("bd_customer",null);
                    param.put("bos_org",coreInfoEntry.getValue().getOrgId());
                    param.put("bd_currency",coreInfoEntry.getValue().getCurrencyId());
                    Long materialMasterId = materialMasterIds.get(coreInfoEntry.getValue().getMaterialId());
                    param.put("bd_material",materialMasterId ==null? coreInfoEntry.getValue().getMaterialId() :materialMasterId);
                    List<Long> materialGroupIds = materialIdToMaterialgroup.get(coreInfoEntry.getValue().getMaterialId());
                    if(materialGroupIds == null){
                        param.put("bd_materialgroup",new ArrayList<>(16));
                    }else{
                        param.put("bd_materialgroup",materialGroupIds);
                    }

                    params.add(param);
                }

                //收集所有数据
                Map<String, Object> allResult = service.getAllResult(controlBillType, typeEntry.getKey(), "e_pricetaxtotal", "totalallamount", params);

                Map<String,Map<String,Object>> compareInfos = new HashMap<>(16);
                for(Map<String,Object> param : params){
                    String pk = (String)param.get("pk");
                    compareInfos.put(pk,param);
                }
                List<String> overTolerancePks =  new ArrayList<>(16);
                for(Map.Entry<String, Object> result : allResult.entrySet()){
                    String reason = result.getKey();
                    List<String> failToMatchPks = (List<String>)result.getValue();
                    if("failtomatch".equals(reason)){
                        for(String pk : failToMatchPks){
                            Map<String,Object> param = compareInfos.get(pk);
                            if(param== null){continue;}
                            BigDecimal controlvalue  = (BigDecimal)param.get("controlvalue");
                            BigDecimal contrastvalue = (BigDecimal)param.get("contrastvalue");
                            // The same magnitude rule as for quantities applies: a failtomatch pk
                            // stays only when the absolute summed amount exceeds the absolute core
                            // amount.
                            if(controlvalue.abs().compareTo(contrastvalue.abs()) > 0){
                                overTolerancePks.add(pk);
                            }
                        }
                    }else{
                        overTolerancePks.addAll(failToMatchPks);
                    }
                }
                // 合并各核心单据类型的结果
                toleranceResult.computeIfAbsent("amt", k -> new ArrayList<>(16)).addAll(overTolerancePks);
            }
        }
        return toleranceResult;
    }
}
