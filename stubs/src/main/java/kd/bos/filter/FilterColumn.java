// Stand-in for the Cosmic platform's kd.bos.filter.FilterColumn: only what this product's plug-ins call.
package kd.bos.filter;

public class FilterColumn {}
