// Stand-in for the Cosmic platform's kd.bos.servicehelper.org.OrgUnitServiceHelper: only what this product's plug-ins call.
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {}
