// Stand-in for the Cosmic platform's kd.bos.form.field.events.BasedataFuzzySearchListener: only what this product's plug-ins call.
package kd.bos.form.field.events;

public interface BasedataFuzzySearchListener {}
