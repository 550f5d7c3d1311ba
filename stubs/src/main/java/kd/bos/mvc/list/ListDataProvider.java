// Stand-in for the Cosmic platform's kd.bos.mvc.list.ListDataProvider: only what this product's plug-ins call.
package kd.bos.mvc.list;

public class ListDataProvider {}
