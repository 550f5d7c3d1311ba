// Stand-in for the Cosmic platform's kd.bos.algo.DataSet: only what this product's plug-ins call.
package kd.bos.algo;

public class DataSet {}
