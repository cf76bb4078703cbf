/*
 * Runs three kinds of checks on accounts-payable bills and rejects a batch by throwing one
 * KDBizException. The checks are tax against a recomputed tax, quantity and amount against source
 * bills, and unit price against the linked core bill entry. The two tolerance checks first collect
 * only the rows whose values differ. They send those rows in batches to ToleranceMatchService and
 * get back the rows that exceed tolerance, matched through a "pk" key. Helper predicates decide
 * which bills are skipped. initValidata reads a control switch that gates the price check. Each
 * public validator gathers every problem row before throwing, so one exception reports the whole
 * batch, one message per line.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.mservice.ToleranceMatchService;
import kd.fi.arapcommon.helper.ToleranceHepler;
import kd.fi.arapcommon.validator.paysecurity.AbstractBusBillPaySecurityValidator;
import kd.fi.arapcommon.validator.paysecurity.ApInvoiceExcessBusValidator;
import kd.fi.arapcommon.validator.paysecurity.BusValidatorResult;
import kd.fi.arapcommon.validator.paysecurity.FinApExcessBusValidator;

import org.apache.commons.lang.StringUtils;

/**
 * Holds only static methods and no fields. Each validator either returns normally or throws a
 * single KDBizException whose text joins all collected messages with newlines.
 */
public class BillToleranceValidator {

    /**
     * Checks, for ap_finapbill detail rows, that the recorded e_tax matches e_amount times
     * taxrate. The method returns with no checks when no tax tolerance scheme exists. Rows whose
     * tax equals the recomputed value are never sent to the tolerance service. All other rows go
     * in one batch, and rows the service returns become error messages.
     */
    public static void finApTaxValidator(DynamicObject[] dataEntities) {

        // The arguments name both sides of the comparison. Here both the bill and the field are
        // the same: ap_finapbill and e_tax.
        if(!ToleranceHepler.haveToleranceScheme("ap_finapbill","ap_finapbill","e_tax","e_tax")){
            //没有税额容差方案，则不做后续校验
            return;
        }
        //prepare tolerance params
        List<Map<String,Object>> toleranceParams = new ArrayList<>(16);
        // Caches the group row for each material id for the whole batch, so a material repeated
        // across bills is queried once. A material with no group row is not cached and is queried
        // again each time it appears.
        Map<Long,DynamicObject> materialGroupMap = new HashMap<>(8);
        for (DynamicObject bill : dataEntities) {
            boolean isWriteOff = bill.getBoolean("iswrittenoff");
            boolean isPremBill = bill.getBoolean("ispremium");
            boolean isTanspay = bill.getBoolean("istanspay");
            String billType = bill.getString("billtypeid.number");
            // Skips written-off, premium and istanspay bills and the ApFin_borr_BT_S bill type,
            // the same rule as isNeedValidator. Rows of skipped bills produce no tolerance params.
            if(isWriteOff || isPremBill || isTanspay || "ApFin_borr_BT_S".equals(billType)){
                continue;
            }
            DynamicObject currency = bill.getDynamicObject("currency");
            String asstactType = bill.getString("asstacttype");
            Long asstactId = bill.getLong("asstact.id");
            // The currency's amount precision sets the scale of the recomputed tax. It is also
            // passed to the tolerance service as "precision".
            int precision = currency.getInt("amtprecision");
            Long currencyId = currency.getLong("id");
            Long orgId = bill.getLong("org.id");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            List<Long> materialIds = entry.stream().map(v -> v.getLong("material.id")).collect(Collectors.toList());
            //get material group map
            Map<Long,List<Long>> materialIdToMaterialgroup = new HashMap<>(16);
            List<DynamicObject> materialGroups = new ArrayList<>(8);
            // queryOne returns at most one bd_materialgroupdetail row per material, so each
            // material gets at most one group id from this lookup.
            for(Long materialId:materialIds){
                DynamicObject group = materialGroupMap.get(materialId);
                if(group == null){
                    group = QueryServiceHelper.queryOne("bd_materialgroupdetail","material,group",new QFilter[]{new QFilter("material","=",materialId)});
                    if(group!=null){
                        materialGroupMap.put(materialId,group);
                    }
                }
                if(group!=null){
                    materialGroups.add(group);
                }
            }
            // Turns the fetched group rows into a map from material id to a list of group ids.
            // This map fills the bd_materialgroup param.
            for(DynamicObject group:materialGroups){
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
            //make param
            for(DynamicObject row:entry){
                BigDecimal amount = row.getBigDecimal("e_amount");
                BigDecimal taxRate = row.getBigDecimal("taxrate");
                BigDecimal tax = row.getBigDecimal("e_tax");
                // Recomputes tax as amount × rate / 100, rounded HALF_UP to the currency
                // precision. Example: amount 1000.00 and rate 13 with precision 2 give 130.00. A
                // recorded tax of 130.05 is then sent for a tolerance check.
                BigDecimal realTax = amount.multiply(taxRate).divide(new BigDecimal("100"),precision,RoundingMode.HALF_UP);
                // compareTo ignores scale, so 130.0 and 130.00 count as equal and the row is
                // skipped.
                if(tax.compareTo(realTax) == 0){
                    continue;
                }
                Long materialId = row.getLong("material.id");
                Map<String,Object> toleranceMap = new HashMap<>(8);
                // controlvalue carries the recorded tax and contrastvalue carries the recomputed
                // tax. These two values are what the tolerance service receives for comparison.
                toleranceMap.put("e_tax",tax);
                toleranceMap.put("controlvalue",tax);
                toleranceMap.put("contrastvalue",realTax);
                toleranceMap.put("bd_currency",currencyId);
                toleranceMap.put("bd_material",materialId);
                toleranceMap.put("precision",precision);
                // This is null when the material has no group row.
                List<Long> materialGroup = materialIdToMaterialgroup.get(materialId);
                toleranceMap.put("bd_materialgroup",materialGroup);
                // The counterparty id goes under the supplier or customer key according to
                // asstacttype, and the other key is set to null so both keys are always present.
                // This method passes the raw asstact id. coreBillPriceValidator passes the master
                // id instead.
                if("bd_supplier".equals(asstactType)){
                    toleranceMap.put("bd_supplier",asstactId);
                    toleranceMap.put("bd_customer",null);
                }else{
                    toleranceMap.put("bd_customer",asstactId);
                    toleranceMap.put("bd_supplier",null);
                }
                toleranceMap.put("bos_org",orgId);

                // The detail row id, a Long, is the key used to match service results back to
                // rows.
                toleranceMap.put("pk",row.getLong("id"));
                toleranceParams.add(toleranceMap);
            }
        }
        ToleranceMatchService service = new ToleranceMatchService();
        // Called even when toleranceParams is empty. The returned maps carry the "pk" of each row
        // that exceeds the tolerance.
        List<Map<String, Object>> result = service.getResultByToleranceType("ap_finapbill","ap_finapbill","e_tax","e_tax",toleranceParams);
        List<Long> overTaxentryIds = new ArrayList<>(16);
        for(Map<String,Object> resultMap:result){
            // The cast to Long relies on pk having been stored as a Long when the param was built.
            overTaxentryIds.add((Long) resultMap.get("pk"));
        }
        //return validate message
        List<String> errMessage = new ArrayList<>(16);
        // This second pass walks every bill, including skipped ones. Rows of skipped bills never
        // have ids in overTaxentryIds, so they add no message. contains on this List is a linear
        // scan for each row.
        for (DynamicObject bill : dataEntities) {
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            String billNo = bill.getString("billno");
            for(DynamicObject row:entry){
                Long entryId = row.getLong("id");
                if(overTaxentryIds.contains(entryId)){
                    errMessage.add(String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，税额与系统自动计算的税额差异超过容差范围，请关注是否存在税务风险。", "BillToleranceValidator_0", "fi-ap-opplugin", new Object[0]), billNo,row.getInt("seq")));
                }
            }
        }
        // Nothing is thrown until every bill has been checked, so one exception lists all failing
        // rows.
        if(errMessage.size()>0){
            throw new KDBizException(StringUtils.join(errMessage,"\n"));
        }
    }

    /**
     * Runs the source-bill quantity and amount check for the "submit" operation on bills that were
     * created from a source bill. Every result the validator returns is treated as a failure.
     */
    public static void busQtyAndAmtValidator(DynamicObject[] bills) {
        List<Long> billIds = new ArrayList<>(16);
        for(DynamicObject bill:bills){
            String sourceBillType = bill.getString("sourcebilltype");
            // Uses the arapcommon StringUtils for the emptiness test. Bills with no sourcebilltype
            // are left out of the ids sent to the validator.
            if(!kd.fi.arapcommon.util.StringUtils.isEmpty(sourceBillType)){
                billIds.add(bill.getLong("id"));
            }
        }
        if(billIds.size() == 0){
            //没有来源单据，不进行数量金额的校验
            return;
        }
        AbstractBusBillPaySecurityValidator validator = new FinApExcessBusValidator();
        // Only ids are passed, so the validator works from stored bills rather than from these
        // in-memory objects.
        List<BusValidatorResult> results = validator.validate(billIds,"submit");
        List<String> errMessage = new ArrayList<>(16);
        for(BusValidatorResult result:results){
            errMessage.add(result.getMessage());
        }
        if(errMessage.size()>0){
            throw new KDBizException(StringUtils.join(errMessage,"\n"));
        }
    }

    /**
     * Checks each row's unit price against the price on its linked core bill entry. The core bill
     * is a purchase order, purchase contract, sctm_scpo or pm_om_purorderbill. The first bill's
     * entity type decides the fields and switches for the whole batch: ap_busbill is handled as
     * such and any other type as ap_finapbill. The array must therefore be non-empty and of one
     * type. The method runs three passes over the bills. The first collects ids for bulk queries,
     * the second builds tolerance params, and the third writes messages.
     */
    public static void coreBillPriceValidator(DynamicObject[] bills){

        String entityName = bills[0].getDynamicObjectType().getName();
        if("ap_busbill".equals(entityName)){// ap_busbill
            // ap_busbill and ap_finapbill each have their own control switch number. A missing
            // switch record counts as off, so the method returns with no checks.
            boolean execcontrolOpen = initValidata("SZJK-PRE-0096");
            if(!execcontrolOpen){
                //未开启，不进行校验
                return;
            }
        }else{// ap_finapbill
            boolean execcontrolOpen = initValidata("SZJK-PRE-0097");
            if(!execcontrolOpen){
                //未开启，不进行校验
                return;
            }
        }
        //if don't have tolerance scheme
        boolean noBusOrderPriceTol = false;
        boolean noBusConPriceTol = false;
        boolean noBusScpoPriceTol = false;
        boolean noBusPmomPriceTol = false;
        boolean noFinOrderPriceTol = false;
        boolean noFinConPriceTol = false;
        boolean noFinScpoPriceTol = false;
        boolean noFinPmomPriceTol = false;
        // Only the four flags for the current entity are set. The other four stay false and are
        // never read for this entity.
        if("ap_busbill".equals(entityName)){
            //ap_busbill core price tol
            noBusOrderPriceTol = !ToleranceHepler.haveToleranceScheme("ap_busbill","pm_purorderbill","e_unitprice","price");
            noBusConPriceTol = !ToleranceHepler.haveToleranceScheme("ap_busbill","conm_purcontract","e_unitprice","price");
            noBusScpoPriceTol = !ToleranceHepler.haveToleranceScheme("ap_busbill","sctm_scpo","e_unitprice","price");
            noBusPmomPriceTol = !ToleranceHepler.haveToleranceScheme("ap_busbill","pm_om_purorderbill","e_unitprice","price");
        }else{
            //ap_finapbill core price tol
            noFinOrderPriceTol = !ToleranceHepler.haveToleranceScheme("ap_finapbill","pm_purorderbill","price","price");
            noFinConPriceTol = !ToleranceHepler.haveToleranceScheme("ap_finapbill","conm_purcontract","price","price");
            noFinScpoPriceTol = !ToleranceHepler.haveToleranceScheme("ap_finapbill","sctm_scpo","price","price");
            noFinPmomPriceTol = !ToleranceHepler.haveToleranceScheme("ap_finapbill","pm_om_purorderbill","price","price");
        }
        //reset entity define
        String billName = bills[0].getDataEntityType().getDisplayName().getLocaleValue();
        // The two entities name the same data differently: entry or detailentry, e_material.id or
        // material.id, e_corebilltype or corebilltype, and e_unitprice or price.
        String entryName = "ap_busbill".equals(entityName)?"entry":"detailentry";
        String materialField = "ap_busbill".equals(entityName)?"e_material.id":"material.id";

        String coreBillTypeField = "ap_busbill".equals(entityName)?"e_corebilltype":"corebilltype";
        String priceField = "ap_busbill".equals(entityName)?"e_unitprice":"price";

        // Core entry ids are split by core bill type so each core entity is queried once. Sets
        // drop duplicates when several rows point at the same core entry.
        Set<Long> purOrderEntryIds = new HashSet<>(16);
        Set<Long> conmEntryIds = new HashSet<>(16);
        Set<Long> scpoEntryIds = new HashSet<>(16);
        Set<Long> pmomEntryIds = new HashSet<>(16);
        //get supplier and material id
        Set<Long> supplierIds = new HashSet<>(16);
        Set<Long> customerIds = new HashSet<>(16);
        Set<Long> materialIds = new HashSet<>(16);

        // First pass: gathers counterparty, material and core entry ids from the bills that need
        // validation, for the bulk lookups below.
        for(DynamicObject bill:bills){
            boolean needValidate = priceNeedValidate(entityName, bill);
            if(!needValidate){
                //排除某些单，直接跳过
                continue;
            }

            String asstactType = bill.getString("asstacttype");
            if("bd_supplier".equals(asstactType)){
                supplierIds.add(bill.getLong("asstact.id"));
            }else{
                customerIds.add(bill.getLong("asstact.id"));
            }
            DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryName);

            //遍历明细分录，查询核心单据，核心单据分录，物料
            for(DynamicObject row:entry){
                Long coreBillEntryId = row.getLong("corebillentryid");
                // A corebillentryid of 0 is treated as "no core bill". Such rows are skipped, and
                // their material is not collected.
                if(coreBillEntryId == 0){
                    // 无核心单据的分录
                    continue;
                }
                materialIds.add(row.getLong(materialField));
                String coreBillType = row.getString(coreBillTypeField);
                // Rows with any other core bill type are not collected. Their price lookup later
                // returns null, so they are skipped.
                if("pm_purorderbill".equals(coreBillType)){
                    purOrderEntryIds.add(coreBillEntryId);
                }else if("conm_purcontract".equals(coreBillType)){
                    conmEntryIds.add(coreBillEntryId);
                }else if("sctm_scpo".equals(coreBillType)){
                    scpoEntryIds.add(coreBillEntryId);
                }else if("pm_om_purorderbill".equals(coreBillType)){
                    pmomEntryIds.add(coreBillEntryId);
                }
            }
        }
        // Maps supplier id to masterid. The tolerance params send master ids for counterparties
        // and materials.
        Map<Long,Long> supplierMasterIds = new HashMap<>(16);
        if(supplierIds.size()>0){
            DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier","id,masterid",new QFilter[]{new QFilter("id","in",supplierIds)});
            for(DynamicObject supplier:suppliers){
                supplierMasterIds.put(supplier.getLong("id"),supplier.getLong("masterid"));
            }
        }
        Map<Long,Long> customerMasterIds = new HashMap<>(16);
        if(customerIds.size()>0){
            DynamicObjectCollection customers = QueryServiceHelper.query("bd_customer","id,masterid",new QFilter[]{new QFilter("id","in",customerIds)});
            for(DynamicObject customer:customers){
                customerMasterIds.put(customer.getLong("id"),customer.getLong("masterid"));
            }
        }

        Map<Long,List<Long>> materialIdToMaterialgroup = new HashMap<>(16);
        Map<Long,Long> materialMasterIds = new HashMap<>(16);
        // Queried without a size guard, unlike the supplier and customer lookups.
        DynamicObjectCollection materials = QueryServiceHelper.query("bd_material","id,masterid",new QFilter[]{new QFilter("id","in",materialIds)});
        for(DynamicObject material:materials){
            materialMasterIds.put(material.getLong("id"),material.getLong("masterid"));
        }
        // One query covers all materials, and every group row is kept. A material listed in
        // several groups gets all of its group ids.
        DynamicObjectCollection materialGroups = QueryServiceHelper.query("bd_materialgroupdetail","material,group",new QFilter[]{new QFilter("material","in",materialIds)});
        for(DynamicObject group:materialGroups){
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

        //查询关联的核心单据与核心单据分录
        Map<Long,BigDecimal> coreBillEntryPriceMap = new HashMap<>(16);

        if(purOrderEntryIds.size()>0){
            // Reads only the entry id and entry price of the purchase order entries linked from
            // this batch. The three queries below do the same for the other core bill types.
            DynamicObjectCollection purBills = QueryServiceHelper.query("pm_purorderbill","billentry.id,billentry.price",new QFilter[]{new QFilter("billentry.id","in",purOrderEntryIds)});
            for(DynamicObject purBill:purBills){
                coreBillEntryPriceMap.put(purBill.getLong("billentry.id"),purBill.getBigDecimal("billentry.price"));
            }
        }
        if(conmEntryIds.size()>0){
            DynamicObjectCollection conmBills = QueryServiceHelper.query("conm_purcontract","billentry.id,billentry.price",new QFilter[]{new QFilter("billentry.id","in",conmEntryIds)});
            for(DynamicObject conmBill:conmBills){
                coreBillEntryPriceMap.put(conmBill.getLong("billentry.id"),conmBill.getBigDecimal("billentry.price"));
            }
        }
        if(scpoEntryIds.size()>0){
            DynamicObjectCollection scpoBills = QueryServiceHelper.query("sctm_scpo","billentry.id,billentry.price",new QFilter[]{new QFilter("billentry.id","in",scpoEntryIds)});
            for(DynamicObject scpoBill:scpoBills){
                coreBillEntryPriceMap.put(scpoBill.getLong("billentry.id"),scpoBill.getBigDecimal("billentry.price"));
            }
        }
        if(pmomEntryIds.size()>0){
            DynamicObjectCollection pmomBills = QueryServiceHelper.query("pm_om_purorderbill","billentry.id,billentry.price",new QFilter[]{new QFilter("billentry.id","in",pmomEntryIds)});
            for(DynamicObject pmomBill:pmomBills){
                coreBillEntryPriceMap.put(pmomBill.getLong("billentry.id"),pmomBill.getBigDecimal("billentry.price"));
            }
        }
        // There is one param list per core bill type, because each type is matched against its own
        // tolerance scheme.
        List<Map<String, Object>> purToleranceParams = new ArrayList<>(16);
        List<Map<String, Object>> conmToleranceParams = new ArrayList<>(16);
        List<Map<String, Object>> scpoToleranceParams = new ArrayList<>(16);
        List<Map<String, Object>> pmomToleranceParams = new ArrayList<>(16);
        // Second pass: repeats the first pass's skip rules, so the same bills and rows are
        // considered.
        for(DynamicObject bill:bills){
            Long billId = bill.getLong("id");
            boolean needValidate = priceNeedValidate(entityName, bill);

            if(!needValidate){
                //排除某些单，直接跳过
                continue;
            }
            // Uses the currency's price precision, not the amount precision used by the tax check.
            int precision = bill.getInt("currency.priceprecision");
            Long orgId = bill.getLong("org.id");
            String asstactType = bill.getString("asstacttype");
            Long asstactId = bill.getLong("asstact.id");
            Long currencyId = bill.getLong("currency.id");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryName);
            for(DynamicObject row:entry){
                Long coreBillEntryId = row.getLong("corebillentryid");
                String coreBillType = row.getString(coreBillTypeField);
                Long materialId = row.getLong(materialField);

                if(coreBillEntryId == 0){
                    // 无核心单据的分录,直接跳过
                    continue;
                }
                //根据核心单据分录id取核心单据单价
                BigDecimal coreBillPrice = coreBillEntryPriceMap.get(coreBillEntryId);
                // A null price means no core entry price was loaded for this id, so the row is not
                // checked.
                if(coreBillPrice == null){
                    // 未查到核心单据单价,不做校验
                    continue;
                }
                // 单据单价与核心单据单价不等时，才需要容差判断
                BigDecimal billPrice = row.getBigDecimal(priceField);
                // Rows whose price equals the core price are never sent to the service and cannot
                // be reported as over tolerance.
                if(billPrice.compareTo(coreBillPrice) == 0){
                    continue;
                }

                Map<String, Object> param = new HashMap<>(8);
                param.put("bos_org",orgId);
                if("bd_supplier".equals(asstactType)){
                    // Sends the master id. This is null if the counterparty query did not return
                    // this id.
                    param.put("bd_supplier",supplierMasterIds.get(asstactId));
                    param.put("bd_customer",null);
                }else{
                    param.put("bd_customer",customerMasterIds.get(asstactId));
                    param.put("bd_supplier",null);
                }
                param.put("bd_material",materialMasterIds.get(materialId));
                param.put("bd_materialgroup",materialIdToMaterialgroup.get(materialId));
                param.put("bd_currency",currencyId);
                param.put("controlvalue",billPrice);
                param.put("contrastvalue",coreBillPrice);
                param.put("precision",precision);
                // The key is the bill id and row seq joined by "_"; for example, bill 1001 row 3
                // gives "1001_3". It is a String, unlike the Long row ids used by the tax check.
                String pk = billId+"_"+row.getInt("seq");
                param.put("pk",pk);
                if("pm_purorderbill".equals(coreBillType)){
                    purToleranceParams.add(param);
                }else if("conm_purcontract".equals(coreBillType)){
                    conmToleranceParams.add(param);
                }else if("sctm_scpo".equals(coreBillType)){
                    scpoToleranceParams.add(param);
                }else if("pm_om_purorderbill".equals(coreBillType)){
                    pmomToleranceParams.add(param);
                }
            }
        }
        // One set collects over-tolerance keys from all four service calls. Keys are unique per
        // bill and row, so the types cannot collide.
        Set<String> overPriceToleranceIds = new HashSet<>(16);
        ToleranceMatchService service = new ToleranceMatchService();
        //校验采购订单单价容差
        if(purToleranceParams.size()>0){
            // The arguments are the bill entity, the core bill type, the bill's price field and
            // the core bill's "price" field. The service is called even when the matching
            // no-scheme flag is true. In that case the third pass ignores the results for that
            // type.
            List<Map<String, Object>> result = service.getResultByToleranceType(entityName,"pm_purorderbill",priceField,"price",purToleranceParams);
            for(Map<String,Object> map:result){
                overPriceToleranceIds.add((String) map.get("pk"));
            }
        }
        //校验采购合同单价容差
        if(conmToleranceParams.size()>0){
            List<Map<String, Object>> result = service.getResultByToleranceType(entityName,"conm_purcontract",priceField,"price",conmToleranceParams);
            for(Map<String,Object> map:result){
                overPriceToleranceIds.add((String) map.get("pk"));
            }
        }
        //校验委外采购订单单价容差
        if(scpoToleranceParams.size()>0){
            List<Map<String, Object>> result = service.getResultByToleranceType(entityName,"sctm_scpo",priceField,"price",scpoToleranceParams);
            for(Map<String,Object> map:result){
                overPriceToleranceIds.add((String) map.get("pk"));
            }
        }
        //校验简单委外订单单价容差
        if(pmomToleranceParams.size()>0){
            List<Map<String, Object>> result = service.getResultByToleranceType(entityName,"pm_om_purorderbill",priceField,"price",pmomToleranceParams);
            for(Map<String,Object> map:result){
                overPriceToleranceIds.add((String) map.get("pk"));
            }
        }
        // Localized names of the core bill types, inserted into the messages.
        Map<String,String> coreBillNameMap = new HashMap<>(8);
        coreBillNameMap.put("pm_purorderbill", ResManager.loadKDString("采购订单", "CoreBillPriceToleranceValidator_03", "fi-ap-opplugin", new Object[0]));
        coreBillNameMap.put("conm_purcontract", ResManager.loadKDString("采购合同", "CoreBillPriceToleranceValidator_04", "fi-ap-opplugin", new Object[0]));
        coreBillNameMap.put("sctm_scpo", ResManager.loadKDString("委外采购订单", "CoreBillPriceToleranceValidator_05", "fi-ap-opplugin", new Object[0]));
        coreBillNameMap.put("pm_om_purorderbill", ResManager.loadKDString("简单委外订单", "CoreBillPriceToleranceValidator_06", "fi-ap-opplugin", new Object[0]));

        List<String> errMessage = new ArrayList<>(16);
        // Third pass: rebuilds pk exactly as the second pass did, so lookups in
        // overPriceToleranceIds line up.
        for (DynamicObject bill:bills){
            Long billId = bill.getLong("id");
            boolean needValidate = priceNeedValidate(entityName, bill);
            if(!needValidate){
                //排除某些单，直接跳过
                continue;
            }
            String billNo = bill.getString("billno");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryName);
            for(DynamicObject row:entry){
                Long coreBillEntryId = row.getLong("corebillentryid");
                if(coreBillEntryId == 0){
                    // 无核心单据的分录,直接跳过
                    continue;
                }
                String pk = billId+"_"+row.getInt("seq");
                String coreBillType = row.getString(coreBillTypeField);
                BigDecimal controlPrice = row.getBigDecimal(priceField);
                //根据核心单据分录id取核心单据单价
                BigDecimal coreBillPrice = coreBillEntryPriceMap.get(coreBillEntryId);
                if(coreBillPrice == null){
                    // 未查到核心单据单价,不做校验
                    continue;
                }
                // The four core-type blocks are the same except for the flag they read. Example:
                // core price 10.00 and bill price 10.50 with no scheme gives the "price differs"
                // message. With a scheme, the row gets the "over tolerance" message only if the
                // service returned its pk.
                if("pm_purorderbill".equals(coreBillType)){
                    //校验采购订单单价容差
                    if("ap_busbill".equals(entityName)){// ap_busbill
                        if(noBusOrderPriceTol){
                            //单据单价与核心单据单价不一致
                            if(controlPrice.compareTo(coreBillPrice) != 0){
                                errMessage.add(String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，单价与%3$s对应分录单价不一致，请检查。", "BillToleranceValidator_4", "fi-ap-opplugin", new Object[0]), billNo,row.getInt("seq"),coreBillNameMap.get(coreBillType)));
                            }
                        }else{
                            // With a scheme, only rows reported by the service produce a message.
                            // Differences within tolerance pass.
                            if(overPriceToleranceIds.contains(pk)){
                                //提交差异超过容差范围
                                errMessage.add(String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按%3$s查询的单价与%4$s单价的差异超过容差范围，请检查。", "BillToleranceValidator_3", "fi-ap-opplugin", new Object[0]), billNo,row.getInt("seq"),coreBillNameMap.get(coreBillType),billName));
                            }
                        }
                    }else{// ap_finapbill
                        if(noFinOrderPriceTol){
                            //单据单价与核心单据单价不一致
                            if(controlPrice.compareTo(coreBillPrice) != 0){
                                errMessage.add(String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，单价与%3$s对应分录单价不一致，请检查。", "BillToleranceValidator_4", "fi-ap-opplugin", new Object[0]), billNo,row.getInt("seq"),coreBillNameMap.get(coreBillType)));
                            }
                        }else{
                            if(overPriceToleranceIds.contains(pk)){
                                //提交差异超过容差范围
                                errMessage.add(String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按%3$s查询的单价与%4$s单价的差异超过容差范围，请检查。", "BillToleranceValidator_3", "fi-ap-opplugin", new Object[0]), billNo,row.getInt("seq"),coreBillNameMap.get(coreBillType),billName));
                            }
                        }
                    }
                }else if("conm_purcontract".equals(coreBillType)){
                    //校验采购合同单价容差
                    if("ap_busbill".equals(entityName)){// ap_busbill
                        if(noBusConPriceTol){
                            //单据单价与核心单据单价不一致
                            if(controlPrice.compareTo(coreBillPrice) != 0){
                                errMessage.add(String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，单价与%3$s对应分录单价不一致，请检查。", "BillToleranceValidator_4", "fi-ap-opplugin", new Object[0]), billNo,row.getInt("seq"),coreBillNameMap.get(coreBillType)));
                            }
                        }else{
                            if(overPriceToleranceIds.contains(pk)){
                                //提交差异超过容差范围
                                errMessage.add(String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按%3$s查询的单价与%4$s单价的差异超过容差范围，请检查。", "BillToleranceValidator_3", "fi-ap-opplugin", new Object[0]), billNo,row.getInt("seq"),coreBillNameMap.get(coreBillType),billName));
                            }
                        }
                    }else{// ap_finapbill
                        if(noFinConPriceTol){
                            //单据单价与核心单据单价不一致
                            if(controlPrice.compareTo(coreBillPrice) != 0){
                                errMessage.add(String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，单价与%3$s对应分录单价不一致，请检查。", "BillToleranceValidator_4", "fi-ap-opplugin", new Object[0]), billNo,row.getInt("seq"),coreBillNameMap.get(coreBillType)));
                            }
                        }else{
                            if(overPriceToleranceIds.contains(pk)){
                                //提交差异超过容差范围
                                errMessage.add(String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按%3$s查询的单价与%4$s单价的差异超过容差范围，请检查。", "BillToleranceValidator_3", "fi-ap-opplugin", new Object[0]), billNo,row.getInt("seq"),coreBillNameMap.get(coreBillType),billName));
                            }
                        }
                    }
                }else if("sctm_scpo".equals(coreBillType)){
                    //校验委外采购订单单价容差
                    if("ap_busbill".equals(entityName)){// ap_busbill
                        if(noBusScpoPriceTol){
                            //单据单价与核心单据单价不一致
                            if(controlPrice.compareTo(coreBillPrice) != 0){
                                errMessage.add(String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，单价与%3$s对应分录单价不一致，请检查。", "BillToleranceValidator_4", "fi-ap-opplugin", new Object[0]), billNo,row.getInt("seq"),coreBillNameMap.get(coreBillType)));
                            }
                        }else{
                            if(overPriceToleranceIds.contains(pk)){
                                //提交差异超过容差范围
                                errMessage.add(String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按%3$s查询的单价与%4$s单价的差异超过容差范围，请检查。", "BillToleranceValidator_3", "fi-ap-opplugin", new Object[0]), billNo,row.getInt("seq"),coreBillNameMap.get(coreBillType),billName));
                            }
                        }
                    }else{// ap_finapbill
                        if(noFinScpoPriceTol){
                            //单据单价与核心单据单价不一致
                            if(controlPrice.compareTo(coreBillPrice) != 0){
                                errMessage.add(String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，单价与%3$s对应分录单价不一致，请检查。", "BillToleranceValidator_4", "fi-ap-opplugin", new Object[0]), billNo,row.getInt("seq"),coreBillNameMap.get(coreBillType)));
                            }
                        }else{
                            if(overPriceToleranceIds.contains(pk)){
                                //提交差异超过容差范围
                                errMessage.add(String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按%3$s查询的单价与%4$s单价的差异超过容差范围，请检查。", "BillToleranceValidator_3", "fi-ap-opplugin", new Object[0]), billNo,row.getInt("seq"),coreBillNameMap.get(coreBillType),billName));
                            }
                        }
                    }
                }else if("pm_om_purorderbill".equals(coreBillType)){
                    //校验简单委外订单单价容差
                    if("ap_busbill".equals(entityName)){// ap_busbill
                        if(noBusPmomPriceTol){
                            //单据单价与核心单据单价不一致
                            if(controlPrice.compareTo(coreBillPrice) != 0){
                                errMessage.add(String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，单价与%3$s对应分录单价不一致，请检查。", "BillToleranceValidator_4", "fi-ap-opplugin", new Object[0]), billNo,row.getInt("seq"),coreBillNameMap.get(coreBillType)));
                            }
                        }else{
                            if(overPriceToleranceIds.contains(pk)){
                                //提交差异超过容差范围
                                errMessage.add(String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按%3$s查询的单价与%4$s单价的差异超过容差范围，请检查。", "BillToleranceValidator_3", "fi-ap-opplugin", new Object[0]), billNo,row.getInt("seq"),coreBillNameMap.get(coreBillType),billName));
                            }
                        }
                    }else{// ap_finapbill
                        if(noFinPmomPriceTol){
                            //单据单价与核心单据单价不一致
                            if(controlPrice.compareTo(coreBillPrice) != 0){
                                errMessage.add(String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，单价与%3$s对应分录单价不一致，请检查。", "BillToleranceValidator_4", "fi-ap-opplugin", new Object[0]), billNo,row.getInt("seq"),coreBillNameMap.get(coreBillType)));
                            }
                        }else{
                            if(overPriceToleranceIds.contains(pk)){
                                //提交差异超过容差范围
                                errMessage.add(String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按%3$s查询的单价与%4$s单价的差异超过容差范围，请检查。", "BillToleranceValidator_3", "fi-ap-opplugin", new Object[0]), billNo,row.getInt("seq"),coreBillNameMap.get(coreBillType),billName));
                            }
                        }
                    }
                }
            }
        }
        // All messages from every bill and row are thrown together, one per line.
        if(errMessage.size()>0){
            throw new KDBizException(StringUtils.join(errMessage,"\n"));
        }
    }

    /**
     * Same flow as busQtyAndAmtValidator. Bills with a sourcebilltype go, by id, to
     * ApInvoiceExcessBusValidator for "submit", and every returned result becomes a message.
     */
    public static void busAmtValidator(DynamicObject[] bills) {
        List<Long> billIds = new ArrayList<>(16);
        for(DynamicObject bill:bills){
            String sourceBillType = bill.getString("sourcebilltype");
            if(!kd.fi.arapcommon.util.StringUtils.isEmpty(sourceBillType)){
                billIds.add(bill.getLong("id"));
            }
        }
        if(billIds.size() == 0){
            //没有来源单据，不进行校验
            return;
        }
        AbstractBusBillPaySecurityValidator validator = new ApInvoiceExcessBusValidator();
        // Any non-empty result list causes the method to throw.
        List<BusValidatorResult> results = validator.validate(billIds,"submit");
        List<String> errMessage = new ArrayList<>(16);
        for(BusValidatorResult result:results){
            errMessage.add(result.getMessage());
        }
        if(errMessage.size()>0){
            throw new KDBizException(StringUtils.join(errMessage,"\n"));
        }
    }

    /**
     * Returns false for written-off, premium and istanspay bills and for the ApFin_borr_BT_S bill
     * type. It returns true for all other bills.
     */
    public static boolean isNeedValidator(DynamicObject bill){
        boolean isWriteOff = bill.getBoolean("iswrittenoff");
        boolean isPremBill = bill.getBoolean("ispremium");
        boolean isTanspay = bill.getBoolean("istanspay");
        String billType = bill.getString("billtypeid.number");
        if(isWriteOff || isPremBill || isTanspay || "ApFin_borr_BT_S".equals(billType)){
            return false;
        }
        return true;
    }

    /**
     * Decides whether coreBillPriceValidator checks a bill. The answer is the same in all three
     * passes because it depends only on the bill.
     */
    public static boolean priceNeedValidate(String entityName,DynamicObject bill){
        if("ap_busbill".equals(entityName)){// ap_busbill
            // An ap_busbill is skipped when it is an adjustment, a revaluation or expense-based.
            boolean isadjust = bill.getBoolean("isadjust");
            boolean isReval = bill.getBoolean("isrevaluation");
            // Reads e_expensebillids_tag from the first entry row only. Any non-empty value marks
            // the whole bill as expense-based. The entry must have at least one row.
            String expenceBillIds = bill.getDynamicObjectCollection("entry").get(0).getString("e_expensebillids_tag");
            boolean isExpenceBill = expenceBillIds != null && !"".equals(expenceBillIds);
            return !isadjust && !isReval && !isExpenceBill;
        }else{// ap_finapbill
            boolean isWriteOff = bill.getBoolean("iswrittenoff");
            boolean isPremBill = bill.getBoolean("ispremium");
            boolean isTanspay = bill.getBoolean("istanspay");
            String billType = bill.getString("billtypeid.number");
            // Like the ap_busbill branch, this reads the tag from the first detailentry row only.
            String expenceBillIds = bill.getDynamicObjectCollection("detailentry").get(0).getString("e_expensebillids_tag");
            boolean isExpenceBill = expenceBillIds != null && !"".equals(expenceBillIds);

            // Applies the same exclusions as isNeedValidator, plus the expense-based test.
            return !isWriteOff && !isPremBill && !isTanspay && !"ApFin_borr_BT_S".equals(billType) && !isExpenceBill;
        }
    }

    /**
     * Looks up an arap_execcontrol record by number and returns its enable flag.
     */
    public static boolean initValidata(String number){
        // check execcontrol switch
        DynamicObject execcontrol = QueryServiceHelper.queryOne("arap_execcontrol","number,enable",new QFilter[]{new QFilter("number","=",number)});
        // A missing record counts as a disabled switch.
        if(execcontrol == null){
            return false;
        }
        return execcontrol.getBoolean("enable");
    }

}
