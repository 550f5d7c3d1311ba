// Stand-in for the Cosmic platform's kd.bos.db.DB: only what this product's plug-ins call.
package kd.bos.db;

public class DB {}
