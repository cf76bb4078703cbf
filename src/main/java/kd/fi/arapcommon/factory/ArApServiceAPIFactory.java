/*
 * Maps service key strings to suppliers once, in a static initializer. getService calls the
 * supplier for the key, so each call returns a new service object, and the caller picks the return
 * type.
 */
package kd.fi.arapcommon.factory;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.fi.ap.business.invoice.CoordinationInvoiceService;
import kd.fi.ap.business.invoice.InvoiceAdjustDiffService;
import kd.fi.ap.business.invoice.InvoiceAssignService;
import kd.fi.ap.business.invoice.articulate.InvoiceArticulateService;
import kd.fi.ap.business.invoice.assign.AssignInvoiceService;
import kd.fi.ap.business.invoice.collect.CollectInvoiceService;
import kd.fi.ap.business.invoice.delinv.InvoiceEntryDeleteService;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;

/**
 * 应收应付服务工厂：按服务键给出注册的服务实例；未注册的键抛出异常。
 */
public class ArApServiceAPIFactory {
    /**
     * Filled only during class initialization and only read afterwards.
     */
    private static final Map<String, Supplier<Object>> SERVICES = new HashMap<>();

    static {
        SERVICES.put(ApInvoiceServiceEnum.ASSGININVOICE.getValue(), InvoiceAssignService::new);
        // The three assign services are one class, told apart by the constant passed to its
        // constructor.
        SERVICES.put(ApInvoiceServiceEnum.FINAPASSIGNINVOICE.getValue(), () -> new AssignInvoiceService(AssignInvoiceService.FINAP));
        SERVICES.put(ApInvoiceServiceEnum.INVOICEASSIGNFINAP.getValue(), () -> new AssignInvoiceService(AssignInvoiceService.INVOICE));
        SERVICES.put(ApInvoiceServiceEnum.APPLYASSIGNINVOICE.getValue(), () -> new AssignInvoiceService(AssignInvoiceService.APPLY));
        // The delete services differ only in bill entity, entry key and invoice id field. The
        // exchange application uses its newinventry entry and n_invid field.
        SERVICES.put(ApInvoiceServiceEnum.FINAPDELETEINVROW.getValue(), () -> new InvoiceEntryDeleteService("ap_finapbill", "inventry", "invid"));
        SERVICES.put(ApInvoiceServiceEnum.APPLYDELETEINVROW.getValue(), () -> new InvoiceEntryDeleteService("ap_payapply", "inventry", "invid"));
        SERVICES.put(ApInvoiceServiceEnum.REPLACEDELETEINVROW.getValue(), () -> new InvoiceEntryDeleteService("ap_replaceinvapply", "newinventry", "n_invid"));
        SERVICES.put(ApInvoiceServiceEnum.INVOICEARTICULATEFINAP.getValue(), InvoiceArticulateService::new);
        SERVICES.put(ApInvoiceServiceEnum.REPLACEINVCOLLECT.getValue(), CollectInvoiceService::new);
        SERVICES.put(ApInvoiceServiceEnum.COORDINATIONINVOICE.getValue(), CoordinationInvoiceService::new);
        SERVICES.put(ApInvoiceServiceEnum.INVOCIEADJUST.getValue(), InvoiceAdjustDiffService::new);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(String serviceKey) {
        Supplier<Object> service = SERVICES.get(serviceKey);
        if (service == null) {
            // Any key not put above, including null, fails here.
            throw new IllegalArgumentException("no service registered for " + serviceKey);
        }
        // The cast is unchecked, so a wrong target type fails with ClassCastException where the
        // caller assigns the result.
        return (T) service.get();
    }
}
