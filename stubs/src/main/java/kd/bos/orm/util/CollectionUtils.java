// Stand-in for the Cosmic platform's kd.bos.orm.util.CollectionUtils: only what this product's plug-ins call.
package kd.bos.orm.util;

public class CollectionUtils {}
