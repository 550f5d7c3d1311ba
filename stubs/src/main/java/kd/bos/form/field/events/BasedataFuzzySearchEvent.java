// Stand-in for the Cosmic platform's kd.bos.form.field.events.BasedataFuzzySearchEvent: only what this product's plug-ins call.
package kd.bos.form.field.events;

public class BasedataFuzzySearchEvent {}
