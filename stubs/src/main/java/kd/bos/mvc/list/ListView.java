// Stand-in for the Cosmic platform's kd.bos.mvc.list.ListView: only what this product's plug-ins call.
package kd.bos.mvc.list;

public class ListView {}
