package kd.fi.ap.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * 应付单据操作插件的基类。
 */
public abstract class ApBaseBillOp extends AbstractOperationServicePlugIn {
}
