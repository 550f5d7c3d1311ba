// Stand-in for the Cosmic platform's kd.bos.schedule.api.TaskInfo: only what this product's plug-ins call.
package kd.bos.schedule.api;

public class TaskInfo {}
