// Stand-in for the Cosmic platform's kd.bos.entity.flex.FlexEntityMetaUtils: only what this product's plug-ins call.
package kd.bos.entity.flex;

public class FlexEntityMetaUtils {}
