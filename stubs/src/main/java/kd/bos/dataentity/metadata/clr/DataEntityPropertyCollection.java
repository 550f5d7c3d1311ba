// Stand-in for the Cosmic platform's kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection: only what this product's plug-ins call.
package kd.bos.dataentity.metadata.clr;

public class DataEntityPropertyCollection {}
