// Stand-in for the Cosmic platform's kd.bos.db.DBRoute: only what this product's plug-ins call.
package kd.bos.db;

public class DBRoute {}
