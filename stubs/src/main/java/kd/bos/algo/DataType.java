// Stand-in for the Cosmic platform's kd.bos.algo.DataType: only what this product's plug-ins call.
package kd.bos.algo;

public enum DataType {
    ;
}
