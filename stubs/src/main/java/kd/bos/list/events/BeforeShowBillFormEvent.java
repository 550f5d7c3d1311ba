// Stand-in for the Cosmic platform's kd.bos.list.events.BeforeShowBillFormEvent: only what this product's plug-ins call.
package kd.bos.list.events;

public class BeforeShowBillFormEvent {}
