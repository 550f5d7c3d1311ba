// Stand-in for the Cosmic platform's kd.bos.algo.Row: only what this product's plug-ins call.
package kd.bos.algo;

public class Row {}
