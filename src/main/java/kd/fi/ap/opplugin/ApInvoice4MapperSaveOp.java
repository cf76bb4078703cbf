/*
 * Keeps two lookup records in step with the invoices being saved: a seller record (ap_seller) and
 * an invoice-to-material mapper (ap_invoicemapper), both found by the invoice org as use org and
 * the seller tax number as number. onPreparePropertys requests the header and entry fields that
 * the later steps read. beforeExecuteOperationTransaction handles sellers first and saves new ones
 * in one batch, then builds or updates mappers and saves the new ones together. The helper methods
 * update stored records in place and return null, so only records that did not exist yet come back
 * to the caller to be batched.
 */
package kd.fi.ap.opplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;

/**
 * Holds no state apart from the logger; all working data lives in local collections of one call.
 */
public class ApInvoice4MapperSaveOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(ApInvoice4MapperSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Later steps read these fields from the invoices passed in, such as org.id, sellertin and
        // the entry material, spec, unit and expense item, so each field they use is requested
        // here.
        List<String> lst = e.getFieldKeys();
        lst.add("org");
        //发票引入冗余数据
        lst.add("serialno");
        lst.add("sellertin");
        lst.add("biztype");
        lst.add("sellertin");
        lst.add("asstacttype");
        lst.add("asstactname");
        lst.add("receivablessupp");
        //分录
        lst.add("entry.e_invname");
        lst.add("entry.e_invspectype");
        lst.add("entry.e_invunit");
        lst.add("entry.spectype");          //规格型号（不带联动）
        lst.add("entry.material");          //物料（不带联动）
        lst.add("entry.measureunit");       //单位（不带联动）
        lst.add("entry.expenseitem");       //费用项目
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] invoicies = e.getDataEntities();
        // Collects only sellers that did not exist before; a stored seller is updated inside
        // buildSeller instead.
        DynamicObjectCollection sellers = new DynamicObjectCollection();
        // Collects new mappers to save together, at most one per org and seller tax number key.
        DynamicObjectCollection invoicemappers = new DynamicObjectCollection();

        // An invoice with an empty serial number is skipped and gets no seller record. Invoices of
        // the same org and seller tax number share one seller.
        Set<String> sellerKeys = new HashSet<>();
        for(DynamicObject invoice : invoicies) {
            String serialno = invoice.getString("serialno");
            // The key joins org id and tax number, so org 100 with tax number 91330 gives
            // "100|91330"; a second invoice with that key makes add return false and is skipped,
            // so only the first invoice's header decides that seller.
            if(ObjectUtils.isEmpty(serialno) || !sellerKeys.add(invoice.getString("org.id") + "|" + invoice.getString("sellertin")))
                continue;
            // buildSeller returns null when the invoice has no receivable supplier, or when a
            // seller is already stored, after updating it if needed.
            DynamicObject seller = buildSeller(invoice);
            if(!ObjectUtils.isEmpty(seller))
                sellers.add(seller);
        }

        if(sellers.size() > 0) {
            // The seller save runs before any mapper work and sits outside the try block below, so
            // anything raised here, including from OperationHelper.assertResult, is not caught by
            // that block.
            OperationHelper.assertResult(OperationServiceHelper.executeOperate("save", "ap_seller",
                    sellers.toArray(new DynamicObject[sellers.size()]),
                    OperateOption.create()));
        }

        // An exception from building or saving mappers is only logged at info level and not
        // rethrown, so the invoice operation goes on without the mapper changes.
        try {
            //更新对照表
            Map<String, DynamicObject> batchMappers = new HashMap<>();
            for (DynamicObject invoice : invoicies) {
                String serialno = invoice.getString("serialno");
                if(ObjectUtils.isEmpty(serialno))
                    continue;
                // Invoices with an empty serial number are skipped here too. Only a newly built
                // mapper comes back; an existing one is saved inside buildInvoicemapper. A second new
                // mapper of the same org and seller tax number in the batch gives its new rows to the first.
                DynamicObject invoiceMapper = buildInvoicemapper(invoice);
                if(ObjectUtils.isEmpty(invoiceMapper))
                    continue;
                // putIfAbsent returns null for the first mapper of a key, which is then queued for
                // saving; for later ones it returns the queued mapper, and their rows are merged
                // into it below.
                DynamicObject batchMapper = batchMappers.putIfAbsent(invoice.getString("org.id") + "|" + invoice.getString("sellertin"), invoiceMapper);
                if(batchMapper == null) {
                    invoicemappers.add(invoiceMapper);
                    continue;
                }
                // The merge key is name, spec and unit joined with spaces removed, so "Steel bar",
                // "10 mm", "kg" gives "Steelbar10mmkg", the same key buildInvoicemapper uses.
                Set<String> keys = new HashSet<>();
                for (DynamicObject entry : batchMapper.getDynamicObjectCollection("entry"))
                    keys.add((entry.getString("e_invname") + entry.getString("e_invspectype") + entry.getString("e_invunit")).replaceAll(" ", ""));
                for (DynamicObject entry : invoiceMapper.getDynamicObjectCollection("entry")) {
                    // A row is added to the queued mapper only when its key is not there yet, so a
                    // key already present keeps the first mapper's values.
                    if(keys.add((entry.getString("e_invname") + entry.getString("e_invspectype") + entry.getString("e_invunit")).replaceAll(" ", "")))
                        batchMapper.getDynamicObjectCollection("entry").add(entry);
                }
            }

            if(invoicemappers.size() > 0) {
                // The result of this save is not checked, unlike the seller save.
                OperationServiceHelper.executeOperate("save", "ap_invoicemapper",
                        invoicemappers.toArray(new DynamicObject[invoicemappers.size()]),
                        OperateOption.create());
            }
        } catch (Exception err) {
            logger.info("ApInvoice4MapperSaveOp save mapper error:{}", err);
        }

    }

    /**
     * Looks up the stored mapper for the invoice org and seller tax number. With none stored, it
     * returns a new unsaved mapper with one row per distinct key among entries that have a
     * material. With one stored, it adds rows for unseen keys, updates rows that match, saves the
     * mapper at once if anything changed, and returns null.
     */
    private DynamicObject buildInvoicemapper(DynamicObject invoice) {
        // The invoice org must be set, since getPkValue is called on it directly.
        QFilter qFilter = new QFilter("useorg", "=", invoice.getDynamicObject("org").getPkValue());  //使用组织
        qFilter.and(new QFilter("number", "=", invoice.get("sellertin")));    //供应商税号
        String selector = "id, createorg, org, ctrlstrategy, status, useorg, entry.seq, entry.e_invname, entry.e_invspectype, entry.e_invunit, entry.e_material, entry.e_spectype, entry.e_measureunit, entry.e_expenseitem";
        DynamicObject oldInvoicemapper = BusinessDataServiceHelper.loadSingle("ap_invoicemapper",
                selector, new QFilter[]{qFilter});

        // The new object and newEntryDt are built in every case but used only in the branch where
        // no mapper is stored.
        MainEntityType dt = EntityMetadataCache.getDataEntityType("ap_invoicemapper");
        //新建对象
        DynamicObject invoicemapper = new DynamicObject(dt);
        DynamicObjectType invoicemapperType = invoicemapper.getDataEntityType();
        EntryProp entryProp = (EntryProp)invoicemapperType.getProperty("entry");
        DynamicObjectType newEntryDt = entryProp.getDynamicCollectionItemPropertyType();
        DynamicObjectCollection invoiceEntries = invoice.getDynamicObjectCollection("entry");

        //没有配置信息，直接保存新的配置
        if(ObjectUtils.isEmpty(oldInvoicemapper)) {
            invoicemapper.set("useorg", invoice.get("org"));
            invoicemapper.set("org", invoice.get("org"));
            invoicemapper.set("createorg", invoice.get("org"));
            invoicemapper.set("number", invoice.get("sellertin"));
            invoicemapper.set("name", invoice.get("asstactname"));
            // A new mapper is created enabled and with status C.
            invoicemapper.set("enable", "1");
            invoicemapper.set("status", "C");
            invoicemapper.set("createtime", new Date());

            Map<String, Object> entryMap = new HashMap<>();
            for (DynamicObject invoiceEntry : invoiceEntries) {
                // Only entries with a material go into a new mapper; entries that have just an
                // expense item are left out here, while the update path below accepts them.
                if(ObjectUtils.isEmpty(invoiceEntry.get("material.id")))
                    continue;
                String key = invoiceEntry.getString("e_invname") + invoiceEntry.getString("e_invspectype") + invoiceEntry.getString("e_invunit");
                // Two entries named "A 1" and "A1" with the same empty spec and unit "pcs" both
                // give key "A1pcs", so the second is skipped.
                if(entryMap.containsKey(key.replaceAll(" ", "")))
                    continue;
                else
                    entryMap.put(key.replaceAll(" ", ""), invoiceEntry);
                DynamicObject invoicemapperEntry = addInvoiceMapperEntry(newEntryDt, invoiceEntry);
                invoicemapper.getDynamicObjectCollection("entry").add(invoicemapperEntry);
            }
            return invoicemapper;
        }

        // Rows added to a stored mapper use the stored object's own entry type.
        DynamicObjectType oldEntryDt = ((EntryProp) oldInvoicemapper.getDataEntityType().getProperty("entry")).getDynamicCollectionItemPropertyType();
        Map<String, DynamicObject> entryMap = new HashMap<>();
        // Stored rows are indexed by the same space-free key; if two stored rows share a key, the
        // later one wins in the map.
        for(DynamicObject entry : oldInvoicemapper.getDynamicObjectCollection("entry")) {
            entryMap.put((entry.getString("e_invname") + entry.getString("e_invspectype") + entry.getString("e_invunit")).replaceAll(" ",""), entry);
        }
        // Set when any row is added or any field is changed, and decides below whether the stored
        // mapper is saved.
        boolean change = false;
        for (DynamicObject invoiceEntry : invoiceEntries) {
            // An entry counts when it has a material or an expense item.
            if(ObjectUtils.isEmpty(invoiceEntry.get("material.id")) && ObjectUtils.isEmpty(invoiceEntry.get("expenseitem")))
                continue;
            String key = invoiceEntry.getString("e_invname") + invoiceEntry.getString("e_invspectype") + invoiceEntry.getString("e_invunit");
            //添加分录
            if (!entryMap.containsKey(key.replaceAll(" ",""))) {
                DynamicObject invoicemapperEntry = addInvoiceMapperEntry(oldEntryDt, invoiceEntry);
                oldInvoicemapper.getDynamicObjectCollection("entry").add(invoicemapperEntry);
                // Registering the new key means a later entry of this invoice with the same key is
                // not added a second time.
                entryMap.put(key.replaceAll(" ",""), invoicemapperEntry);
                change = true;
            } else {
                DynamicObjectCollection oldEntries = oldInvoicemapper.getDynamicObjectCollection("entry");
                for (DynamicObject oldEntry : oldEntries) {
                    // Stored rows with a primary key of 0 are not compared.
                    if(oldEntry.getPkValue().equals(0L))
                        continue;
                    String invname = oldEntry.getString("e_invname");
                    String invspectype = oldEntry.getString("e_invspectype");
                    String invunit = oldEntry.getString("e_invunit");
                    Long expenseitemPK = null;
                    // The expense item is read only when the stored row has no material, so a row
                    // that holds a material never gets its expense item updated below.
                    Long materialPK = oldEntry.getLong("e_material.id");
                    if(ObjectUtils.isEmpty(materialPK))
                        expenseitemPK = oldEntry.getLong("e_expenseitem.id");
                    String spectype = oldEntry.getString("e_spectype");
                    // 0 stands for no unit, so an invoice unit is compared against 0 when the
                    // stored row has none.
                    Long measureunit = 0L;
                    if(!ObjectUtils.isEmpty(oldEntry.getDynamicObject("e_measureunit")))
                        measureunit = (Long) oldEntry.getDynamicObject("e_measureunit").getPkValue();

                    //找到key一样的记录
                    if (invname.equals(invoiceEntry.get("e_invname")) && invspectype.equals(invoiceEntry.get("e_invspectype")) && invunit.equals(invoiceEntry.get("e_invunit"))) {
                        // Material and expense item are overwritten only when the stored row
                        // already holds one. Spec is overwritten whenever it differs. Unit and
                        // expense item are overwritten only when the invoice row has one that differs.
                        if(!ObjectUtils.isEmpty(materialPK) && materialPK != invoiceEntry.getLong("material.id")) {
                            oldEntry.set("e_material", invoiceEntry.getLong("material.id"));
                            change = true;
                        }
                        if(!spectype.equals(invoiceEntry.get("spectype"))) {
                            oldEntry.set("e_spectype", invoiceEntry.get("spectype"));
                            change = true;
                        }
                        if(!ObjectUtils.isEmpty(invoiceEntry.getDynamicObject("measureunit")) && measureunit.longValue() != ((Long) invoiceEntry.getDynamicObject("measureunit").getPkValue()).longValue()) {
                            oldEntry.set("e_measureunit", invoiceEntry.get("measureunit"));
                            change = true;
                        }
                        if(!ObjectUtils.isEmpty(expenseitemPK) && !ObjectUtils.isEmpty(invoiceEntry.getDynamicObject("expenseitem")) && expenseitemPK != invoiceEntry.getDynamicObject("expenseitem").getLong("id")) {
                            oldEntry.set("e_expenseitem", invoiceEntry.get("expenseitem"));
                            change = true;
                        }
                        // Only the first stored row that matches is updated.
                        break;
                    }
                }
            }
        }

        // The stored mapper is saved straight away with SaveServiceHelper, apart from the batch
        // save of new mappers, and only when some row was added or changed.
        if (change) {
            logger.info("ApInvoice4MapperSaveOp-invoice data :{}",oldInvoicemapper);
            logger.info("ApInvoice4MapperSaveOp-invoice entityinfo :{}",oldEntryDt.toPlainString());
            SaveServiceHelper.save(new DynamicObject[]{oldInvoicemapper});
        }
        // null tells the caller there is no new mapper to queue.
        return null;
    }

    /**
     * Returns null and changes nothing when the invoice has no receivable supplier. With no seller
     * stored for the org and tax number, it returns a new unsaved seller; otherwise it updates the
     * stored seller when its type, receivable supplier, business type or name differs, and returns
     * null.
     */
    private DynamicObject buildSeller(DynamicObject invoice) {
        if(ObjectUtils.isEmpty(invoice.get("receivablessupp")))
            return null;
        QFilter qf = new QFilter("useorg", "=", invoice.getDynamicObject("org").getPkValue());
        qf.and(new QFilter("number", "=", invoice.get("sellertin")));

        String select = "id, number, name, asstacttype, asstact, biztype, sellername, phone, bankname, bankacctno, address";
        // Read through the cache, unlike the mapper lookup, which uses loadSingle.
        DynamicObject oldseller = BusinessDataServiceHelper.loadSingleFromCache("ap_seller", select, new QFilter[]{qf});

        MainEntityType dt = EntityMetadataCache.getDataEntityType("ap_seller");
        // The new object is used only when no seller is stored.
        DynamicObject seller = new DynamicObject(dt);
        if(ObjectUtils.isEmpty(oldseller))
            return setSeller(seller, invoice);

        boolean change = false;
        if(!invoice.get("asstacttype").equals(oldseller.get("asstacttype")))
            change = true;
        if(invoice.getLong("receivablessupp.id") != oldseller.getLong("asstact.id"))
            change = true;
        if(!invoice.get("biztype").equals(oldseller.get("biztype")))
            change = true;
        if(!invoice.getString("asstactname").equals(oldseller.getString("name")))
            change = true;

        if(change) {
            // The stored seller itself is changed, so its other fields keep their values.
            oldseller.set("asstacttype", invoice.get("asstacttype"));
            oldseller.set("asstact", invoice.get("receivablessupp"));
            oldseller.set("name", invoice.get("asstactname"));
            oldseller.set("biztype", invoice.get("biztype"));
            // The update is written at once and is not part of the batch save in the caller.
            SaveServiceHelper.update(oldseller);
        }
        return null;
    }

    /**
     * Fills a new seller from the invoice header: number is the seller tax number, and use org,
     * org and create org all take the invoice org.
     */
    private DynamicObject setSeller(DynamicObject seller, DynamicObject invoice) {
        seller.set("useorg", invoice.get("org"));
        seller.set("org", invoice.get("org"));
        seller.set("createorg", invoice.get("org"));
        seller.set("asstacttype", invoice.get("asstacttype"));
        seller.set("asstact", invoice.get("receivablessupp"));
        seller.set("biztype", invoice.get("biztype"));
        seller.set("number", invoice.get("sellertin"));
        seller.set("name", invoice.get("asstactname"));
        seller.set("enable", "1");
        seller.set("status", "C");
        seller.set("createtime", new Date());
        return seller;
    }

    /**
     * Copies one invoice entry into a new mapper row of the given type. The name is always copied;
     * the other fields only when non-empty, with material, unit and expense item stored by their
     * id.
     */
    private DynamicObject addInvoiceMapperEntry(DynamicObjectType entryDt, DynamicObject invoiceEntry) {
        DynamicObject invoicemapperEntry = new DynamicObject(entryDt);
        //设置新的信息
        invoicemapperEntry.set("e_invname", invoiceEntry.get("e_invname"));
        if(!ObjectUtils.isEmpty(invoiceEntry.get("e_invspectype")))
            invoicemapperEntry.set("e_invspectype", invoiceEntry.get("e_invspectype"));
        if(!ObjectUtils.isEmpty(invoiceEntry.get("e_invunit")))
            invoicemapperEntry.set("e_invunit", invoiceEntry.get("e_invunit"));
        if(!ObjectUtils.isEmpty(invoiceEntry.get("material")))
            invoicemapperEntry.set("e_material", invoiceEntry.get("material.id"));
        if(!ObjectUtils.isEmpty(invoiceEntry.get("spectype")))
            invoicemapperEntry.set("e_spectype", invoiceEntry.get("spectype"));
        if(!ObjectUtils.isEmpty(invoiceEntry.get("measureunit")))
            invoicemapperEntry.set("e_measureunit", invoiceEntry.get("measureunit.id"));
        if(!ObjectUtils.isEmpty(invoiceEntry.get("expenseitem")))
            invoicemapperEntry.set("e_expenseitem", invoiceEntry.get("expenseitem.id"));
        return invoicemapperEntry;
    }
}
