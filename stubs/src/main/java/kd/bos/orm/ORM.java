// Stand-in for the Cosmic platform's kd.bos.orm.ORM: only what this product's plug-ins call.
package kd.bos.orm;

public class ORM {}
