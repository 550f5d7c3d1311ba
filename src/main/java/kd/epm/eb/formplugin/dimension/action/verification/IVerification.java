package kd.epm.eb.formplugin.dimension.action.verification;

/**
 * 维度成员操作前的业务校验（按维度区分），不通过时已向用户提示。
 */
public interface IVerification {

    boolean verification();
}
