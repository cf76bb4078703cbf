package kd.fi.arapcommon.excecontrol;

/**
 * 执行控制服务：按控制编号绑定，由调用方传入参数执行；校验不通过时抛出异常或返回提示。
 */
public interface IExecCtrlService<X> {

    <T> T execute(Object... param);
}
