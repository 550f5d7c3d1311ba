// Stand-in for the Cosmic platform's kd.bos.db.tx.TX: only what this product's plug-ins call.
package kd.bos.db.tx;

public class TX {}
