// Stand-in for the Cosmic platform's kd.bos.license.api.LicenseCheckResult: only what this product's plug-ins call.
package kd.bos.license.api;

public class LicenseCheckResult {}
