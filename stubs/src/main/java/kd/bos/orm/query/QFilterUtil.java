// Stand-in for the Cosmic platform's kd.bos.orm.query.QFilterUtil: only what this product's plug-ins call.
package kd.bos.orm.query;

public class QFilterUtil {}
