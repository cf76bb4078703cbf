package kd.fi.arapcommon.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * 应收应付操作插件的基类。
 */
public abstract class ArapBaseOp extends AbstractOperationServicePlugIn {
}
