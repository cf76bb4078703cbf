package kd.fi.arapcommon.excecontrol;

import java.util.Set;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 执行控制校验器的基类：子类给出校验时单据须带的字段，并在 validate() 中校验。
 */
public abstract class AbstractExecControlValidator extends AbstractValidator {

    /**
     * 校验所读的单据字段；注册校验器的操作须加载这些字段。
     */
    public abstract Set<String> preparePropertys();
}
