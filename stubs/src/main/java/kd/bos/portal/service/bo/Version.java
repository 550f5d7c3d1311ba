// Stand-in for the Cosmic platform's kd.bos.portal.service.bo.Version: only what this product's plug-ins call.
package kd.bos.portal.service.bo;

public class Version {}
