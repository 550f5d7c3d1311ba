// Stand-in for the Cosmic platform's kd.bos.dataentity.serialization.SerializationUtils: only what this product's plug-ins call.
package kd.bos.dataentity.serialization;

public class SerializationUtils {}
