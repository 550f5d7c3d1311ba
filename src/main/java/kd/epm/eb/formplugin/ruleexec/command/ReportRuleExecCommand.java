package kd.epm.eb.formplugin.ruleexec.command;

/**
 * 报表触发的规则方案执行命令
 */
public class ReportRuleExecCommand extends RuleExecCommand {
}
