// Stand-in for the Cosmic platform's kd.bos.metadata.entity.commonfield.TextField: only what this product's plug-ins call.
package kd.bos.metadata.entity.commonfield;

public class TextField {}
