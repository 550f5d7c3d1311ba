// Stand-in for the Cosmic platform's kd.bos.servicehelper.license.LicenseServiceHelper: only what this product's plug-ins call.
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {}
