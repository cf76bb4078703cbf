/*
 * Checks input invoices before submit. The first pass flags a zero price-tax total and a missing
 * invoice type (both the invoicetype text and the invoicetypef7 reference empty), and it collects
 * org ids. The second pass loads per-org configuration through KingdeeInvoiceCloudConfig. Where
 * identicalpartyinvcom is "0", it flags invoices whose asstactname differs from the
 * receivablessupp name.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;

public class InvoiceSubmitValidator extends AbstractValidator{
	@Override
	public void validate() {
		//整单控制
		//验证单据总金额不能为0
		ExtendedDataEntity[] datas = getDataEntities();
		Set<Long> orgIds = new HashSet<>(8);
		for (ExtendedDataEntity data : datas) {
			DynamicObject invoice = data.getDataEntity();
			orgIds.add(invoice.getLong("org.id"));
			// compareTo ignores scale, so both 0 and 0.00 count as zero.
			if(invoice.getBigDecimal("pricetaxtotal").compareTo(BigDecimal.ZERO) == 0){
				this.addErrorMessage(data, ResManager.loadKDString("整单“价税合计”不能为空。", "InvoiceSubmitValidator_0", "fi-ap-opplugin"));
			}
			DynamicObject invoicetypef7 = invoice.getDynamicObject("invoicetypef7");
			String invoicetype = invoice.getString("invoicetype");
			if (ObjectUtils.isEmpty(invoicetype) && ObjectUtils.isEmpty(invoicetypef7)) {
				this.addErrorMessage(data, InvoiceTypeHelper.getValidateInfo());
			}
		}
		// All orgs are looked up in one batched call; an org without configuration maps to null
		// and skips the name check.
		Map<Long, DynamicObject> configByOrg = KingdeeInvoiceCloudConfig.getErConfigByOrg(orgIds);
		for (ExtendedDataEntity data : datas) {
			DynamicObject invoice = data.getDataEntity();
			Long orgId = invoice.getLong("org.id");
			String invAssName = invoice.getString("asstactname");
			DynamicObject config = configByOrg.get(orgId);
			//只要设置了不允许抬头不一致就执行该控制逻辑
			if (config != null && "0".equals(config.getString("identicalpartyinvcom")) && !invAssName.equals(invoice.getString("receivablessupp.name"))) {
				// The names are compared by exact, case-sensitive string equality.
				this.addMessage(data, ResManager.loadKDString("往来户与销方名称不一致，不允许提交。", "InvoiceSubmitValidator_27", "fi-ap-opplugin"));
			}
		}
	}

}
