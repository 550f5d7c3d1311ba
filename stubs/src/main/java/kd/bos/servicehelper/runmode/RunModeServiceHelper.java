// Stand-in for the Cosmic platform's kd.bos.servicehelper.runmode.RunModeServiceHelper: only what this product's plug-ins call.
package kd.bos.servicehelper.runmode;

public class RunModeServiceHelper {}
