// Stand-in for the Cosmic platform's kd.bos.portal.service.VersionService: only what this product's plug-ins call.
package kd.bos.portal.service;

public class VersionService {}
