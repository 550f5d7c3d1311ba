/*
 * Mutable settings for a rule-execution run, with paging, cancel-check, timeout and
 * snapshot-comparison values that carry defaults. Each value is read and written through a plain
 * getter and setter. No setter checks its argument, so zero or negative values are stored as
 * given.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

public class ExecuteRuleConfig {

    /**
     * 单次提取的组织数量
     */
    private int orgPageSize;

    /**
     * 下发的每页数量
     */
    private int pageSize = 10_000_000;

    /**
     * 进度检查取消的次数，默认3次一检查
     */
    private int checkCancelSize = 3;

    /**
     * 是否将方案转换为执行计划
     */
    private boolean caseToExecution = false;

    /** 执行规则超时中断时间：分钟 */
    private int maxExecuteTime = 30;

    /**
     * 规则执行后台作业收集结果
     */
    private boolean collectResult = false;

    /**
     * 对比数值相等后处理页大小
     */
    private int customShrekPage = 1;
    /**
     * 对比数值相等的对比页大小
     */
    private int rightCheckCart = 1000000;
    /**
     * 计算类型。1固定分页 2 、自动增减
     */
    private int shrekPageType = 2;
    /**
     * 快照对比计算分页大小
     */
    private int customShrekCartPage = 1000000;

    /**
     * orgPageSize has no initializer, so this returns 0 until setOrgPageSize is called.
     */
    public int getOrgPageSize() {
        return orgPageSize;
    }

    public void setOrgPageSize(int orgPageSize) {
        this.orgPageSize = orgPageSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * Replaces the default of 10,000,000 with no lower or upper bound applied.
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getCheckCancelSize() {
        return checkCancelSize;
    }

    /**
     * With the default of 3, cancellation is checked once every third progress step, per the
     * field's comment.
     */
    public void setCheckCancelSize(int checkCancelSize) {
        this.checkCancelSize = checkCancelSize;
    }

    public void setCaseToExecution(boolean caseToExecution) {
        this.caseToExecution = caseToExecution;
    }

    /**
     * This boolean accessor uses the get prefix rather than is, so callers and bean tools must
     * look for getCaseToExecution.
     */
    public boolean getCaseToExecution() {
        return caseToExecution;
    }

    public int getMaxExecuteTime() {
        return maxExecuteTime;
    }

    public void setMaxExecuteTime(int maxExecuteTime) {
        this.maxExecuteTime = maxExecuteTime;
    }

    public boolean isCollectResult() {
        return collectResult;
    }

    public void setCollectResult(boolean collectResult) {
        this.collectResult = collectResult;
    }

    public int getCustomShrekPage() {
        return customShrekPage;
    }

    public void setCustomShrekPage(int customShrekPage) {
        this.customShrekPage = customShrekPage;
    }

    public int getRightCheckCart() {
        return rightCheckCart;
    }

    public void setRightCheckCart(int rightCheckCart) {
        this.rightCheckCart = rightCheckCart;
    }

    public int getShrekPageType() {
        return shrekPageType;
    }

    /**
     * Any int is stored; only 1 (fixed paging) and 2 (automatic adjustment) are described on the
     * field, and 2 is the default.
     */
    public void setShrekPageType(int shrekPageType) {
        this.shrekPageType = shrekPageType;
    }

    public int getCustomShrekCartPage() {
        return customShrekCartPage;
    }

    public void setCustomShrekCartPage(int customShrekCartPage) {
        this.customShrekCartPage = customShrekCartPage;
    }
}
