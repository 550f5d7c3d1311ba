// Stand-in for the Cosmic platform's kd.bos.orm.query.QFilter: only what this product's plug-ins call.
package kd.bos.orm.query;

public class QFilter {}
