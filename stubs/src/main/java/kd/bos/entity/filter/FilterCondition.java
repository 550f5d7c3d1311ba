// Stand-in for the Cosmic platform's kd.bos.entity.filter.FilterCondition: only what this product's plug-ins call.
package kd.bos.entity.filter;

public class FilterCondition {}
