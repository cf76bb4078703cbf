package kd.fi.ap.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * 收票单提交操作插件。
 */
public class InvoiceSubmitOp extends AbstractOperationServicePlugIn {
}
