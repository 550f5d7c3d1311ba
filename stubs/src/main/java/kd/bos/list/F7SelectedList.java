// Stand-in for the Cosmic platform's kd.bos.list.F7SelectedList: only what this product's plug-ins call.
package kd.bos.list;

public class F7SelectedList {}
