/*
 * Deletes received invoices. It adds the source-collection and unfinished-transaction validators.
 * When the option carries an "isreffin" variable, it drops one form-level IsPush() validation
 * rule. When the transaction begins, every invoice with a serial number is released through
 * CallCloudHelper before deletion.
 */
package kd.fi.ap.opplugin;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.validator.InvoiceSrcCollectValidator;
import kd.fi.arapcommon.invcloud.CallCloudHelper;
import kd.fi.arapcommon.validator.UnFinishECValidator;

public class InvoiceDeleteOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(InvoiceDeleteOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new InvoiceSrcCollectValidator());
        e.addValidator(new UnFinishECValidator(InvoiceHelper.getInvoiceECTxBiz()));

        // Only the presence of the variable is tested; its value is never read.
        boolean autoOp = this.getOption().containsVariable("isreffin");
        if (autoOp) {
            // 自动操作时移除第一个启用的 IsPush() 表单校验
            Iterator<AbstractValidator> iterator = e.getValidators().iterator();
            while (iterator.hasNext()) {
                AbstractValidator validator = iterator.next();
                Map<String, Object> validation = validator.getValidation();
                // A rule must match all three conditions: FormValidate type, IsPush() expression
                // and enabled.
                if (validation != null && "FormValidate".equals(validation.get("ruleType"))
                        && "IsPush()".equals(validation.get("express")) && (Boolean) validation.get("enabled")) {
                    // Removing through the iterator avoids a ConcurrentModificationException. The
                    // break means at most one matching rule is removed even if several match.
                    iterator.remove();
                    break;
                }
            }
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> list = e.getFieldKeys();
        list.add("org");
        list.add("billno");
        list.add("serialno");
        list.add("isreffin");
        list.add("businesssource");
        list.add("buyertin");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        logger.info("InvoiceDeleteOp endOperationTransaction begin");
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only invoices with a non-empty serial number are released. Of three invoices where one
        // has a serial number, one id is sent.
        List<Long> needReleaseInvIds = Arrays.stream(dataEntities).filter(inv -> !ObjectUtils.isEmpty(inv.getString("serialno")))
                .map(inv -> inv.getLong("id")).collect(Collectors.toList());
        // The release call is skipped entirely when no invoice needs it.
        if (!ObjectUtils.isEmpty(needReleaseInvIds)) {
            CallCloudHelper.releaseInvoice(needReleaseInvIds);
        }
        logger.info("InvoiceDeleteOp endOperationTransaction end");
    }
}
