// Stand-in for the Cosmic platform's kd.bos.service.ServiceFactory: only what this product's plug-ins call.
package kd.bos.service;

public class ServiceFactory {}
