// Stand-in for the Cosmic platform's kd.bos.list.query.PageRowCacheUtils: only what this product's plug-ins call.
package kd.bos.list.query;

public class PageRowCacheUtils {}
