/*
 * Runs a rule execution command on a worker thread. It copies the login IP and trace id from the
 * creating thread's request context into the worker's context before running the command.
 */
package kd.epm.eb.formplugin.ruleexec.consumer;

import kd.bos.context.RequestContext;
import kd.epm.eb.formplugin.ruleexec.command.RuleExecCommand;

public class JobRuleExecConsumer implements Runnable {

    private RuleExecCommand command;

    private String loginIP;

    private String traceId;

    public JobRuleExecConsumer(RuleExecCommand command) {
        this.command = command;
        // These are read in the constructor, which runs on the submitting thread, so the values
        // are captured before the task changes threads.
        this.loginIP = RequestContext.getOrCreate().getLoginIP();//父线程
        this.traceId = RequestContext.getOrCreate().getTraceId(); //父线程
    }

    @Override
    public void run() {
        // The values are restored before doExecute so the command sees the caller's IP and trace
        // id.
        RequestContext.getOrCreate().setLoginIP(loginIP);
        RequestContext.getOrCreate().setTraceId(traceId);
        command.doExecute();
    }

}
