// Stand-in for the Cosmic platform's kd.bos.workflow.engine.msg.info.MessageInfo: only what this product's plug-ins call.
package kd.bos.workflow.engine.msg.info;

public class MessageInfo {}
