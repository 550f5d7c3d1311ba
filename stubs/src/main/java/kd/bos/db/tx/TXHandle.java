// Stand-in for the Cosmic platform's kd.bos.db.tx.TXHandle: only what this product's plug-ins call.
package kd.bos.db.tx;

public class TXHandle {}
