// Stand-in for the Cosmic platform's kd.bos.entity.list.QueryBuilder: only what this product's plug-ins call.
package kd.bos.entity.list;

public class QueryBuilder {}
