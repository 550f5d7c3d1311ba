// Stand-in for the Cosmic platform's kd.bos.log.api.AppLogInfo: only what this product's plug-ins call.
package kd.bos.log.api;

public class AppLogInfo {}
