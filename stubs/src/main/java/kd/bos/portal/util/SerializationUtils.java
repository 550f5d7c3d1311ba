// Stand-in for the Cosmic platform's kd.bos.portal.util.SerializationUtils: only what this product's plug-ins call.
package kd.bos.portal.util;

public class SerializationUtils {}
